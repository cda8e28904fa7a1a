/*
 * Names the private Roomie_Stopwatch preferences file and the keys under which StopWatchUtil saves
 * its id, creation time, start time, total time and state. Because it is a separate file from
 * Shared's Roomie file, clearPreferences can wipe it without touching session values.
 */
package is.move.ltbl.pipi.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class StopwatchShared {
        private static final String TAG = "StopwatchShared";

        public static final String PREFERENCES_NAME = "Roomie_Stopwatch";

        // stopwatch states
        public static final String KEY_STATE = "sw_state";
        public static final String KEY_START_DATE = "sw_start_date";
        public static final String KEY_TOTAL_TIME = "sw_total_time";
        public static final String KEY_SW_CREATE_AT = "sw_at";
        public static final String KEY_SW_ID = "sw_id";

        public static SharedPreferences getPreferences(Context ctx) {
            return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
}

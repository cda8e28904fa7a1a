/*
 * Reports the throwable to Crashlytics, then writes it to the Android error log and returns the
 * result of Log.e.
 */
package is.move.ltbl.pipi.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsLog {
    public static final String NAME = "is.move.ltbl.pipi.utils.CrashlyticsLog";

    public static int e(String tag, String msg, Throwable e) {
        Crashlytics.logException(e);
        return Log.e(tag, msg, e);
    }
}

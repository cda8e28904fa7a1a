/*
 * Keeps a stopwatch whose time accumulates across pauses, with its id, creation time, start time,
 * total time and state saved in the Roomie_Stopwatch preferences file through StopwatchShared.
 * Time readings come from a GetTime source, which by default is SystemClock.elapsedRealtime, so
 * stored start times only make sense against that clock. Each pause adds the current run to
 * totalTime and zeroes the run fields, so getTotalTime returns totalTime plus the current run. The
 * constructor loads saved values. start and pause do not save anything; the caller must call
 * storePreferences. Subclasses receive the onStart and onPause callbacks.
 */
package is.move.ltbl.pipi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class StopWatchUtil {
    public static final String TAG = "Stopwatch";
    private Context context;

    private long createAt;

    /**
     * Sum of all finished runs; the current run is not included until pause.
     */
    private long totalTime;

    /**
     * Clock reading at the last start. It is 0 while paused after pause or clear.
     */
    private long startTime;

    /**
     * Only setStopTime gives it a non-zero value; start, pause and reset zero it.
     */
    private long stopTime;

    /**
     * Never filled here, only cleared. getLaps hands out this live list.
     */
    private List<Long> laps;

    private State state;

    private long pauseOffset;

    private String sid;

    private GetTime SystemTime = new GetTime() {
        @Override
        public long now() {
            return SystemClock.elapsedRealtime();
        }

    };

    private GetTime m_time;

    /**
     * The watch begins PAUSED, but loadPreferences may restore RUNNING with a stored startTime, in
     * which case counting continues from that reading.
     */
    public StopWatchUtil(Context context) {
        laps = new ArrayList<>();
        state = State.PAUSED;
        this.context = context;
        this.m_time = SystemTime;
        loadPreferences();
    }

    public void start() {
        start(true);
    }

    public void start(boolean onStart) {
        // Only a paused watch restarts. A second call while running keeps the original startTime,
        // yet still fires onStart(true) when onStart is true.
        if (state == State.PAUSED) {
            // After pause this is 0, because pause zeroed all run fields. It is non-zero only if
            // setStartTime or setStopTime were used while paused.
            pauseOffset = getElapsedTime();
            stopTime = 0L;
            startTime = this.m_time.now();
            state = State.RUNNING;
        }
        if (onStart) {
            onStart(isRunning());
        }
    }

    public void pause() {
        // Example: start at clock 1000 and pause at 4000 adds 3000 to totalTime. Start again at
        // 10000, and getTotalTime at 12000 gives 3000 + 2000 = 5000.
        totalTime += getElapsedTime();
        state = State.PAUSED;
        startTime = 0L;
        stopTime = 0L;
        pauseOffset = 0L;
        onPause();
    }

    /**
     * Leaves state, sid and stored preferences untouched. Use clear() to reset those too. A
     * running watch keeps running, counting again from now.
     */
    public void reset() {
        totalTime = 0L;
        startTime = isRunning() ? m_time.now() : 0L;
        stopTime = 0L;
        pauseOffset = 0L;
        laps.clear();
    }

    public void clear() {
        // State is set to PAUSED before reset, so reset puts startTime at 0 rather than at now.
        state = State.PAUSED;
        reset();
        clearPreferences();
    }

    public long getElapsedTime() {
        // While paused, the result comes only from the stored stopTime, startTime and offset.
        // While running, it is the clock time since start plus the offset.
        if (state == State.PAUSED) {
            return stopTime - startTime + pauseOffset;
        } else {
            return (m_time.now() - startTime) + pauseOffset;
        }
    }

    public List<Long> getLaps() {
        return laps;
    }

    public boolean isRunning() {
        return state == State.RUNNING;
    }


    public abstract void onStart(boolean isRunning);

    public abstract void onPause();

    public enum State {
        PAUSED,
        RUNNING
    }

    public interface GetTime {
        long now();
    }

    /**
     * Missing keys give an empty sid, zeros and PAUSED. stopTime, pauseOffset and laps are not
     * stored, so they keep their current values. State.valueOf throws IllegalArgumentException for
     * a stored string that is not a State name.
     */
    public void initFromPreference(SharedPreferences pref) {
        sid = pref.getString(StopwatchShared.KEY_SW_ID, "");
        createAt = pref.getLong(StopwatchShared.KEY_SW_CREATE_AT, 0L);
        startTime = pref.getLong(StopwatchShared.KEY_START_DATE, 0L);
        totalTime = pref.getLong(StopwatchShared.KEY_TOTAL_TIME, 0L);
        String state_string = pref.getString(StopwatchShared.KEY_STATE,
                State.PAUSED.toString());
        state = State.valueOf(state_string);
    }

    public void loadPreferences() {
        // Retrieve preferences
        SharedPreferences pref = StopwatchShared.getPreferences(context);
        initFromPreference(pref);
    }

    /**
     * Only stages values on the editor; storePreferences is what commits them.
     */
    public void updatePreferences(SharedPreferences.Editor edit) {
        // Update preferences
        edit.putString(StopwatchShared.KEY_SW_ID, sid);
        edit.putLong(StopwatchShared.KEY_SW_CREATE_AT, createAt);
        edit.putLong(StopwatchShared.KEY_START_DATE, startTime);
        edit.putLong(StopwatchShared.KEY_TOTAL_TIME, totalTime);
        edit.putString(StopwatchShared.KEY_STATE, state.toString());
    }

    public void storePreferences() {
        // Store preferences
        SharedPreferences pref = StopwatchShared.getPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        updatePreferences(edit);
        edit.commit();
    }

    // Clear preferences
    public void clearPreferences() {
        // Removes every key in the stopwatch file and zeroes the matching in-memory fields.
        // stopTime, pauseOffset and laps are left as they are.
        SharedPreferences.Editor edit = StopwatchShared.getPreferences(context).edit();
        edit.clear();
        sid = "";
        createAt = 0L;
        startTime = 0L;
        totalTime = 0L;
        state = State.PAUSED;
        if (!edit.commit()) {
            Log.w(TAG, "failed to clearPreferences");
        }
    }

    public String getStopwatchID() {
        return sid;
    }

    public void setStopwatchID(String sid) {
        this.sid = sid;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    /**
     * Truncates to midnight in the default time zone, then adds one day. A time of 15:30 on one
     * day returns 00:00:00.000 of the next, and Calendar.add carries across month and year ends.
     */
    public static long getNextDayAtMidnight(long milliseconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * The value must be a reading of the same GetTime clock that getElapsedTime subtracts it from.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public long getTotalTime() {
        // Includes the current run, so while running this value grows between calls.
        return totalTime + getElapsedTime();
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}

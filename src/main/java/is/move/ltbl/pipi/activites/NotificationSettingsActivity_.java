/*
 * Setting content binds settingsMenuList and sends each row click's position to
 * settingsMenuListClicked on the UI thread. refreshSettings, pauseNotifications and
 * updateNotification are overridden so each call returns at once and the parent's version runs
 * later on a BackgroundExecutor thread. The MenuItem passed to the last two is the same object the
 * caller holds, so both the background run and the UI thread can reach it. This class keeps no
 * Handler, so getting results back to the UI thread is left to the parent. A RuntimeException in
 * any background run is logged under this class's simple name and swallowed.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that binds the notification list and its row clicks, and runs the settings requests on
 * a background thread.
 */
public final class NotificationSettingsActivity_
    extends NotificationSettingsActivity
{

    /**
     * init_ has no body and runs before super.onCreate. The list is bound only by a setContentView
     * overload.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // Null if the layout has no view with this id, since there is no check before the cast.
        settingsMenuList = ((ListView) findViewById(R.id.settingsMenuList));
        {
            // The same id is looked up again as an AdapterView, and the listener is set only if
            // the view exists.
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.settingsMenuList));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only the row position is forwarded; the row id is ignored. The handler
                        // is not wrapped, so it runs during the click on the UI thread.
                        NotificationSettingsActivity_.this.settingsMenuListClicked(position);
                    }

                }
                );
            }
        }
    }

    /**
     * The layout is attached before binding, so the lookups find the list. A repeated call rebinds
     * the field and replaces the listener.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    /**
     * Under SDK level 5, back with repeat count 0 calls onBackPressed. A held key's repeats are
     * skipped, and super.onKeyDown always runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (SdkVersionHelper.getSdkInt()< 5) {
                    if (event.getRepeatCount() == 0) {
                        onBackPressed();
                    }
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static NotificationSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new NotificationSettingsActivity_.IntentBuilder_(context);
    }

    /**
     * Returns before the parent's refreshSettings starts, so callers see the old state until that
     * run finishes.
     */
    @Override
    protected void refreshSettings() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    NotificationSettingsActivity_.super.refreshSettings();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(NotificationSettingsActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * timeout and message are captured unchanged. No range check is made on timeout here, so 0 or
     * a negative value reaches the parent as it is.
     */
    @Override
    protected void pauseNotifications(final MenuItem item, final int timeout, final String message) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    NotificationSettingsActivity_.super.pauseNotifications(item, timeout, message);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(NotificationSettingsActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * The item is handed to the background run by reference, so changes made to it on the UI
     * thread afterwards can be seen by that run.
     */
    @Override
    protected void updateNotification(final MenuItem item) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    NotificationSettingsActivity_.super.updateNotification(item);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(NotificationSettingsActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Holds one Intent aimed at NotificationSettingsActivity_ and the Context that will start it.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, NotificationSettingsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces earlier flags. For example, calling flags(A) and then flags(B) leaves
         * only B set.
         */
        public NotificationSettingsActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Starting from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK to have been set
         * through flags.
         */
        public void start() {
            context_.startActivity(intent_);
        }

    }

}

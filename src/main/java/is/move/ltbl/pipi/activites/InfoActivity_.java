/*
 * Activity code reaches the parent InfoActivity only through the overrides in this subclass. A
 * setContentView overload fills albumMembersList, and until one runs the field stays null.
 * refreshViews, inviteToAlbum, resendInvitation, doLeaveAlbum and changeGroupNameTo return at
 * once, and the parent's version runs later on a BackgroundExecutor thread. notifyDataset is
 * instead queued on handler_, so the parent's list update runs on the thread that built the
 * activity. A RuntimeException thrown in any of these deferred runs is logged through
 * CrashlyticsLog and stops there, so the caller is never told of it.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

import java.util.ArrayList;

/**
 * Subclass that binds the member list and its item clicks, runs the room requests on a background
 * thread and hands the member list to the UI thread.
 */
public final class InfoActivity_
    extends InfoActivity
{

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity,
     * which for activities is the main thread. notifyDataset depends on this to get back onto the
     * UI thread.
     */
    private Handler handler_ = new Handler();

    /**
     * init_ is empty and runs before super.onCreate. Fields are bound only when a setContentView
     * overload runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * Runs inside setContentView, so the list is bound before the parent's onCreate calls
     * initView.
     */
    private void afterSetContentView_() {
        // findViewById returns null when the layout has no such id, and the field is then left
        // null. Unlike the listener block below, this cast has no null check.
        albumMembersList = ((ListView) findViewById(R.id.albumMembersList));
        {
            // The click handler passes the row position on and drops the row id.
            // albumMemberListClicked is not overridden here, so it runs on the UI thread during
            // the click itself.
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.albumMembersList));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        InfoActivity_.this.albumMemberListClicked(position);
                    }

                }
                );
            }
        }
    }

    /**
     * In each of the three overloads the layout is installed first, because findViewById in
     * afterSetContentView_ can only find views that are already attached. Calling setContentView
     * again rebinds the field and attaches a fresh listener.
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
     * Below SDK level 5, the back key calls onBackPressed only when the repeat count is 0, so
     * holding the key down triggers it once. The event still goes to super.onKeyDown in every
     * case, and from level 5 on this method adds nothing.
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

    /**
     * InfoActivity_.intent(ctx).flags(f).start() opens this subclass rather than InfoActivity,
     * which is what makes the wrappers in this class run.
     */
    public static InfoActivity_.IntentBuilder_ intent(Context context) {
        return new InfoActivity_.IntentBuilder_(context);
    }

    /**
     * Callers on any thread end up here. The parent's version runs later on handler_'s thread,
     * after this method has returned, in the order the calls were posted.
     */
    @Override
    public void notifyDataset(final ArrayList<User> newMembers) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    InfoActivity_.super.notifyDataset(newMembers);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InfoActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Returns at once, and finishOnError is captured for the background run. Because the parent's
     * refreshViews then runs off the UI thread, any view changes it makes need a way back to that
     * thread, such as notifyDataset.
     */
    @Override
    protected void refreshViews(final boolean finishOnError) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    InfoActivity_.super.refreshViews(finishOnError);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InfoActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * The runnable captures a reference to the uids array, not a copy, so changes made to the
     * array after this call can show up in the background run.
     */
    @Override
    void inviteToAlbum(final String[] uids) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    InfoActivity_.super.inviteToAlbum(uids);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InfoActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * The caller returns straight away. The parent's resendInvitation(iid) runs later on a
     * background thread, and no result comes back.
     */
    @Override
    protected void resendInvitation(final String iid) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    InfoActivity_.super.resendInvitation(iid);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InfoActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Returns before the parent's doLeaveAlbum starts, so code after this call cannot assume the
     * leave has happened.
     */
    @Override
    protected void doLeaveAlbum() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    InfoActivity_.super.doLeaveAlbum();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InfoActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * newname is passed to the background run exactly as given; nothing here checks it for null or
     * empty.
     */
    @Override
    public void changeGroupNameTo(final String newname) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    InfoActivity_.super.changeGroupNameTo(newname);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InfoActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Holds one Intent aimed at InfoActivity_, plus the Context to start it from. flags and get
     * work on that same Intent, so start sends it in whatever state it has reached.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, InfoActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags set before rather than adding to them, so calling flags
         * twice keeps only the second value.
         */
        public InfoActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Starting from a Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, set
         * through flags beforehand.
         */
        public void start() {
            context_.startActivity(intent_);
        }

    }

}

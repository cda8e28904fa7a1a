/*
 * Setting content looks up the cover image, message label and member photo strip, attaches the
 * accept and decline buttons, and then calls setupViews. The buttons call acceptInvitation and
 * declineInvitation on this object, so they land on the overrides here. A tap therefore only
 * queues the parent's request on a BackgroundExecutor thread, and loadInvitations is wrapped the
 * same way. A RuntimeException thrown by the parent in those runs is logged and dropped. This
 * class keeps no Handler, so any return to the UI thread is left to the parent.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that binds the invitation card and its accept and decline buttons, and runs the
 * invitation requests on a background thread.
 */
public final class InvitationActivity_
    extends InvitationActivity
{

    /**
     * init_ does nothing and runs before super.onCreate. View binding waits until a setContentView
     * overload runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // If the layout lacks an id, its lookup returns null and the field stays null.
        coverImage = ((ImageView) findViewById(R.id.coverImage));
        invitationMessageLabel = ((TextView) findViewById(R.id.invitationMessageLabel));
        invitationMemberPhotos = ((LinearLayout) findViewById(R.id.invitationMemberPhotos));
        {
            View view = findViewById(R.id.acceptInvitationButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // This call goes to the override below rather than straight to the parent,
                        // so the click handler returns at once and the accept request runs in the
                        // background.
                        InvitationActivity_.this.acceptInvitation();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.declineInvitationButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InvitationActivity_.this.declineInvitation();
                    }

                }
                );
            }
        }
        // Called last, so this setupViews call can use the three fields and finds both buttons
        // already wired.
        setupViews();
    }

    /**
     * The superclass installs the layout first so that afterSetContentView_ can find the new
     * views. Each call rebinds the fields and sets new listeners.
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
     * Below SDK level 5, the first back event (repeat count 0) calls onBackPressed and later
     * repeats of a held key are skipped. super.onKeyDown is called in every case.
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

    public static InvitationActivity_.IntentBuilder_ intent(Context context) {
        return new InvitationActivity_.IntentBuilder_(context);
    }

    /**
     * Returns before the parent's loadInvitations begins, and no result is handed back to this
     * caller.
     */
    @Override
    public void loadInvitations() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    InvitationActivity_.super.loadInvitations();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InvitationActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void acceptInvitation() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    InvitationActivity_.super.acceptInvitation();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InvitationActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Each tap queues its own background run of the parent's declineInvitation. This method keeps
     * no state between taps.
     */
    @Override
    public void declineInvitation() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    InvitationActivity_.super.declineInvitation();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InvitationActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Wraps one Intent aimed at InvitationActivity_ together with the Context used to start it.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, InvitationActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags overwrites earlier flags instead of combining them.
         */
        public InvitationActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Uses the stored Context. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK set through
         * flags.
         */
        public void start() {
            context_.startActivity(intent_);
        }

    }

}

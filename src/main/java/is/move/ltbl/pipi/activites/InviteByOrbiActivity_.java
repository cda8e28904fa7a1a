/*
 * Setting content looks up userIminEditText and wires userIminButton to userIminButtonClicked.
 * That handler is not overridden here, so it runs on the UI thread. progressInviteOfImin is
 * overridden to capture its string and run the parent's version on a BackgroundExecutor thread.
 * Any RuntimeException from that run is logged rather than passed on. The static intent method
 * opens this subclass, so the wrapping applies.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that binds the Orbi id form and sends the invitation on a background thread.
 */
public final class InviteByOrbiActivity_
    extends InviteByOrbiActivity
{

    /**
     * init_ is empty and runs ahead of super.onCreate. Fields are set only once setContentView is
     * called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // Left null if the layout has no view with this id.
        userIminEditText = ((EditText) findViewById(R.id.userIminEditText));
        {
            View view = findViewById(R.id.userIminButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // Runs on the UI thread, where reading the text field is allowed. Only
                        // progressInviteOfImin is moved off that thread in this class.
                        InviteByOrbiActivity_.this.userIminButtonClicked();
                    }

                }
                );
            }
        }
    }

    /**
     * Attaching the layout before afterSetContentView_ is what lets its lookups succeed.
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
     * Below SDK level 5, back with repeat count 0 calls onBackPressed. Every event still reaches
     * super.onKeyDown.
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

    public static InviteByOrbiActivity_.IntentBuilder_ intent(Context context) {
        return new InviteByOrbiActivity_.IntentBuilder_(context);
    }

    /**
     * The imin string reaches the background run unchanged. A null or empty value is not checked
     * here, and the caller gets nothing back.
     */
    @Override
    public void progressInviteOfImin(final String imin) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    InviteByOrbiActivity_.super.progressInviteOfImin(imin);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(InviteByOrbiActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * One Intent aimed at InviteByOrbiActivity_, built once in the constructor and reused by get,
     * flags and start.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, InviteByOrbiActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * Replaces, rather than adds to, any flags set earlier.
         */
        public InviteByOrbiActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}

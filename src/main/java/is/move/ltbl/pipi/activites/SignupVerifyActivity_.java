/*
 * Copies the code timeout and encrypted phone extras before the parent's onCreate runs. On each
 * setContentView it binds the code field and timeout label, wires the verify and resend buttons
 * and calls initScreen. Both button handlers are moved onto a background thread, so a tap returns
 * at once and the parent's verify or resend body runs off the UI thread. IntentBuilder_ writes the
 * two keys that init_ reads.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that reads the phone and code timeout extras before the screen is created, binds the
 * code form and runs both requests on a background thread.
 */
public final class SignupVerifyActivity_
    extends SignupVerifyActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras go in first so timeout and encryptedPhone are set before the parent's onCreate
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Without the key, timeout keeps its current value; an int stored under it is taken as
            // is, including 0 or a negative number.
            if (extras_.containsKey("timeout")) {
                timeout = extras_.getInt("timeout");
            }
            if (extras_.containsKey("encryptedPhone")) {
                encryptedPhone = extras_.getString("encryptedPhone");
            }
        }
    }

    /**
     * The two text views become fields, while the buttons are only looked up for their listeners
     * and a missing one is skipped. initScreen comes after every field is assigned.
     */
    private void afterSetContentView_() {
        authcodeText = ((TextView) findViewById(R.id.authcodeText));
        authcodeTimeout = ((TextView) findViewById(R.id.authcodeTimeout));
        {
            View view = findViewById(R.id.verifyAuthcodeButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignupVerifyActivity_.this.verifyAuthcodeButtonClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.resendAuthcodeButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignupVerifyActivity_.this.resendAuthcodeButtonClicked();
                    }

                }
                );
            }
        }
        initScreen();
    }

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // For the back key below API level 5, a first press that is not a key repeat calls
                // onBackPressed, and super still gets the event.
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

    public static SignupVerifyActivity_.IntentBuilder_ intent(Context context) {
        return new SignupVerifyActivity_.IntentBuilder_(context);
    }

    @Override
    public void verifyAuthcodeButtonClicked() {
        // Each tap starts its own run of the parent's handler, so repeated taps run it repeatedly.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    SignupVerifyActivity_.super.verifyAuthcodeButtonClicked();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(SignupVerifyActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    @Override
    public void resendAuthcodeButtonClicked() {
        // Uses the same background hand-off as verify, so the resend body never blocks the UI
        // thread.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    SignupVerifyActivity_.super.resendAuthcodeButtonClicked();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(SignupVerifyActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Chained builder over one Intent; get returns that Intent itself, so later setters still
     * change it.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SignupVerifyActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public SignupVerifyActivity_.IntentBuilder_ flags(int flags) {
            // Replaces any flags set before.
            intent_.setFlags(flags);
            return this;
        }

        public SignupVerifyActivity_.IntentBuilder_ timeout(int timeout) {
            // Stored as an int extra so init_ can read it back with getInt.
            intent_.putExtra("timeout", timeout);
            return this;
        }

        public SignupVerifyActivity_.IntentBuilder_ encryptedPhone(String encryptedPhone) {
            intent_.putExtra("encryptedPhone", encryptedPhone);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}

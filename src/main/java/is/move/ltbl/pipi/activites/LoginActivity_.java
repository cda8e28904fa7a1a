/*
 * Setting content binds the id and password text views and the country spinner, wires the login
 * button, and then calls initScreen once those fields are set. loginButtonClicked is not
 * overridden, so it runs on the UI thread. loginProcess is overridden so the parent's version runs
 * on a BackgroundExecutor thread, using both strings as they were at call time. A RuntimeException
 * from that run is logged and goes no further, so this class never hands a failure back to the
 * screen.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that binds the phone login form and the login click, and runs the login request on a
 * background thread.
 */
public final class LoginActivity_
    extends LoginActivity
{

    /**
     * The empty init_ runs before super.onCreate. Binding happens later, inside setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // Each lookup leaves its field null if the layout lacks that id.
        idText = ((TextView) findViewById(R.id.idText));
        passwordText = ((TextView) findViewById(R.id.passwordText));
        countrySpinner = ((Spinner) findViewById(R.id.countrySpinner));
        {
            View view = findViewById(R.id.loginButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // The click runs the parent's handler on the UI thread. Only loginProcess
                        // is moved to the background in this class.
                        LoginActivity_.this.loginButtonClicked();
                    }

                }
                );
            }
        }
        // initScreen comes after the lookups and the listener, so it can rely on idText,
        // passwordText and countrySpinner being looked up.
        initScreen();
    }

    /**
     * The layout is set first, then the fields are bound. A second setContentView call repeats the
     * binding and calls initScreen again.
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
     * On SDK levels under 5, a first back press (repeat count 0) calls onBackPressed, and the
     * event is passed to super.onKeyDown either way.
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

    public static LoginActivity_.IntentBuilder_ intent(Context context) {
        return new LoginActivity_.IntentBuilder_(context);
    }

    /**
     * Returns at once. Both arguments are captured as given, so the parent works with the values
     * from the moment of the call, and nothing is returned to the caller.
     */
    @Override
    protected void loginProcess(final String encrypted_phone, final String password) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    LoginActivity_.super.loginProcess(encrypted_phone, password);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(LoginActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Couples a Context with one Intent aimed at LoginActivity_. get returns that same Intent, not
     * a copy.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, LoginActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags overwrites the Intent's flags, so only the last value passed survives.
         */
        public LoginActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Starting from a Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK set through
         * flags first.
         */
        public void start() {
            context_.startActivity(intent_);
        }

    }

}

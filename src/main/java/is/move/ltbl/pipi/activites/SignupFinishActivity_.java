/*
 * Copies the encrypted phone and auth code extras into parent fields before the parent's onCreate
 * runs. Each time a content view is set, it binds the sign-up form views and click handlers and
 * then calls initScreen. doSignup is moved onto a background thread, so the parent's sign-up body
 * runs off the UI thread and the caller returns at once. IntentBuilder_ writes the same extra keys
 * that init_ reads.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

import java.io.InputStream;

/**
 * Subclass that reads the verified phone and code extras, binds the sign-up form and runs the
 * sign-up request on a background thread.
 */
public final class SignupFinishActivity_
    extends SignupFinishActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are copied first so they are already in place for anything inside super.onCreate,
        // including the binding that any setContentView call there triggers.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        Bundle extras_ = getIntent().getExtras();
        // With no extras or a missing key, the field keeps its current value.
        if (extras_!= null) {
            if (extras_.containsKey("encryptedPhone")) {
                encryptedPhone = extras_.getString("encryptedPhone");
            }
            if (extras_.containsKey("authcode")) {
                authcode = extras_.getString("authcode");
            }
        }
    }

    /**
     * Called after each setContentView overload, so setting the content twice rebinds the views
     * and reruns initScreen. A missing id leaves the field null, and an id on another view type
     * makes the cast throw.
     */
    private void afterSetContentView_() {
        newNameText = ((TextView) findViewById(R.id.newNameText));
        newPasswordText = ((TextView) findViewById(R.id.newPasswordText));
        newPasswordAgainText = ((TextView) findViewById(R.id.newPasswordAgainText));
        profileImage = ((ImageView) findViewById(R.id.profileImage));
        {
            View view = findViewById(R.id.signupFinishButton);
            // A layout without this button gets no listener rather than failing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignupFinishActivity_.this.signupFinishButtonClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.profileImage);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignupFinishActivity_.this.profileImageClicked();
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
                // Below API level 5, the first back press that is not a repeat is turned into
                // onBackPressed by hand; the event is still passed to super afterwards.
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

    public static SignupFinishActivity_.IntentBuilder_ intent(Context context) {
        return new SignupFinishActivity_.IntentBuilder_(context);
    }

    @Override
    protected void doSignup(final String name, final String password, final InputStream imageStream) {
        // Returns at once; the parent's body then runs on a background thread, so any view work in
        // it has to be posted back to the UI thread.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    SignupFinishActivity_.super.doSignup(name, password, imageStream);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(SignupFinishActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Each setter returns this and writes into one Intent, which get returns directly, so later
     * setter calls still change an Intent already handed out.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SignupFinishActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public SignupFinishActivity_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any earlier flags instead of adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public SignupFinishActivity_.IntentBuilder_ encryptedPhone(String encryptedPhone) {
            intent_.putExtra("encryptedPhone", encryptedPhone);
            return this;
        }

        public SignupFinishActivity_.IntentBuilder_ authcode(String authcode) {
            intent_.putExtra("authcode", authcode);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}

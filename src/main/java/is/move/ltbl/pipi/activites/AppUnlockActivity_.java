/*
 * Once any setContentView finishes, passwordText is bound, the unlock button is wired to
 * unlockButtonClicked and initScreen is called, in that order, so initScreen can read the field.
 * Starting the screen through IntentBuilder_ is what makes these bindings apply, since its Intent
 * names this subclass.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;

/**
 * Subclass that binds the unlock form and the unlock click as soon as the screen view is set.
 */
public final class AppUnlockActivity_
    extends AppUnlockActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // init_ precedes super.onCreate but has nothing to read here, so the parent starts with
        // default field values.
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        passwordText = ((TextView) findViewById(R.id.passwordText));
        {
            View view = findViewById(R.id.unlockButton);
            // If the layout lacks unlockButton, the listener is skipped instead of failing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AppUnlockActivity_.this.unlockButtonClicked();
                    }

                }
                );
            }
        }
        // Runs after each setContentView, so replacing the layout repeats initScreen.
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
                // Example: on SDK level 4 a first press has repeat count 0 and calls
                // onBackPressed; a held key repeating at 1, 2 and so on does not. Level 5 and
                // later skip this.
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

    public static AppUnlockActivity_.IntentBuilder_ intent(Context context) {
        return new AppUnlockActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, AppUnlockActivity_.class);
        }

        /**
         * Returns the builder's own Intent, not a copy, so later flags calls still change it.
         */
        public Intent get() {
            return intent_;
        }

        /**
         * Replaces, rather than adds to, any flags already set on intent_.
         */
        public AppUnlockActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}

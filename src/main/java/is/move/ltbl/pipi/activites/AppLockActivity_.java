/*
 * After any setContentView the two message labels and passwordText are looked up, the lock button
 * is wired to lockButtonClicked, and initScreen runs last so it sees those fields bound. The
 * static intent method returns a builder that starts this subclass rather than AppLockActivity.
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
 * Subclass that binds the PIN form and the lock click.
 */
public final class AppLockActivity_
    extends AppLockActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // init_ is empty, so the view fields stay null until some setContentView call runs.
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        lockMessageLabel = ((TextView) findViewById(R.id.lockMessageLabel));
        lockAgainMessageLabel = ((TextView) findViewById(R.id.lockAgainMessageLabel));
        passwordText = ((TextView) findViewById(R.id.passwordText));
        {
            View view = findViewById(R.id.lockButton);
            // A layout without lockButton leaves the click unwired rather than throwing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AppLockActivity_.this.lockButtonClicked();
                    }

                }
                );
            }
        }
        // Called on every setContentView, so setting a layout twice runs initScreen twice.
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
                // Only below SDK level 5 and only for the first press (repeat count 0) is
                // onBackPressed called here; the key then goes to super as for any other key.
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

    public static AppLockActivity_.IntentBuilder_ intent(Context context) {
        return new AppLockActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, AppLockActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public AppLockActivity_.IntentBuilder_ flags(int flags) {
            // setFlags overwrites earlier flags; chained calls keep only the last value.
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Starts an Activity from context_; a non-Activity context needs FLAG_ACTIVITY_NEW_TASK
         * set first.
         */
        public void start() {
            context_.startActivity(intent_);
        }

    }

}

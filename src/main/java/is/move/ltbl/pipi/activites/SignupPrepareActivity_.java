/*
 * Sets the signupprepare layout right after the parent's onCreate. That setContentView call binds
 * the web view, progress bar and refresh layout, wires the refresh tap and then calls initScreen.
 * The builder carries no extras, only optional flags.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;

/**
 * Subclass that sets the sign-in screen's layout, binds its views and the refresh click.
 */
public final class SignupPrepareActivity_
    extends SignupPrepareActivity
{


    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The layout is set after super.onCreate, so the parent's onCreate runs before any of
        // these views are bound, while initScreen, reached through this call, sees them bound.
        setContentView(R.layout.signupprepare);
    }

    /**
     * Nothing is read from the intent; this screen takes no extras.
     */
    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        webView = ((WebView) findViewById(R.id.webView));
        progress = ((ProgressBar) findViewById(R.id.progress));
        // The refresh layout is bound here as a field and looked up again below as a plain View
        // for its listener.
        refreshLayout = ((LinearLayout) findViewById(R.id.refreshLayout));
        {
            View view = findViewById(R.id.refreshLayout);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignupPrepareActivity_.this.refreshLayoutClicked();
                    }

                }
                );
            }
        }
        // initScreen runs last, once every field above is assigned, and again on each later
        // setContentView call.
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
                // Before API level 5 a single back press is mapped to onBackPressed here; later
                // levels leave it to the platform.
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

    public static SignupPrepareActivity_.IntentBuilder_ intent(Context context) {
        return new SignupPrepareActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SignupPrepareActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public SignupPrepareActivity_.IntentBuilder_ flags(int flags) {
            // Replaces earlier flags. A non-Activity context given to the builder needs
            // FLAG_ACTIVITY_NEW_TASK here for start to work.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}

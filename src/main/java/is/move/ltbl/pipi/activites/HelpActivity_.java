/*
 * Sets the help layout right after the parent's onCreate, and that setContentView binds the pager,
 * content group, progress bar, done button and indicator row, wires the done button to done and
 * finishes with setupViews. updateImages may be called from any thread: it queues the parent's
 * version on handler_, whose Looper belongs to the thread that created the activity.
 * IntentBuilder_ starts this subclass, which is what makes these bindings apply.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that sets the help tour's layout, binds its views and the done click, and posts the
 * image update to the UI thread.
 */
public final class HelpActivity_
    extends HelpActivity
{

    /**
     * Built at construction, so its Looper is the constructing thread's, normally the UI thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // The parent's onCreate runs before any of the view fields are bound; they are set only by
        // the setContentView that follows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // Each cast assumes the id has that view type in R.layout.help or any layout set later; a
        // mismatch throws ClassCastException.
        pager = ((ViewPager) findViewById(R.id.pager));
        contentViews = ((ViewGroup) findViewById(R.id.contentViews));
        progress = ((ProgressBar) findViewById(R.id.progress));
        doneButton = ((Button) findViewById(R.id.doneButton));
        indicatorLayout = ((LinearLayout) findViewById(R.id.indicatorLayout));
        {
            View view = findViewById(R.id.doneButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        HelpActivity_.this.done();
                    }

                }
                );
            }
        }
        // setupViews runs last so every field above is already bound; a second setContentView runs
        // it again.
        setupViews();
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
                // Only below SDK level 5 is the first press, repeat count 0, sent to
                // onBackPressed; super.onKeyDown handles every key regardless.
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

    public static HelpActivity_.IntentBuilder_ intent(Context context) {
        return new HelpActivity_.IntentBuilder_(context);
    }

    @Override
    void updateImages(final Bitmap[] images, final String buttonText) {
        // Returns at once; the images array and button text are captured by reference and handed
        // to the parent on the UI thread later.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    HelpActivity_.super.updateImages(images, buttonText);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(HelpActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, HelpActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public HelpActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}

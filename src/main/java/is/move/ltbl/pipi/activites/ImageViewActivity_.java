/*
 * Sets the viewer layout right after the parent's onCreate returns; that setContentView binds
 * imageView and calls initView, so initView, when called from here, finds the field bound. The
 * builder starts this subclass so that these bindings apply.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;

/**
 * Subclass that sets the viewer's layout once the image extra is read, binds the image view and
 * loads the image.
 */
public final class ImageViewActivity_
    extends ImageViewActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // The parent's onCreate runs while imageView is still null; binding comes from the
        // setContentView below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        imageView = ((ImageView) findViewById(R.id.imageView));
        // initView comes right after the lookup and reruns on every later setContentView.
        initView();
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
                // Example: on SDK level 4 a first press (repeat count 0) calls onBackPressed, held
                // repeats do not, and from level 5 only super.onKeyDown runs.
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

    public static ImageViewActivity_.IntentBuilder_ intent(Context context) {
        return new ImageViewActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, ImageViewActivity_.class);
        }

        public Intent get() {
            // Returns the builder's own Intent, so flags set afterwards still apply to it.
            return intent_;
        }

        public ImageViewActivity_.IntentBuilder_ flags(int flags) {
            // Replaces any flags already on the Intent.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}

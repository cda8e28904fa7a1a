/*
 * Before the parent's onCreate, init_ copies the output Uri extra into outputUri; the builder's
 * outputUri method writes the same key, so both must keep it in step. Each setContentView then
 * binds imageCropView and calls loadView, which therefore sees the view bound and outputUri
 * already read.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.views.widgets.ImageCropView;

/**
 * Subclass that reads the output Uri extra before the screen is created, binds the crop view and
 * loads the image.
 */
public final class ImageCropActivity_
    extends ImageCropActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        // With no extras at all getExtras returns null and outputUri keeps its initial value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("output")) {
                // The value under output is expected to be a Uri; another Parcelable type there
                // fails at this assignment.
                outputUri = extras_.getParcelable("output");
            }
        }
    }

    private void afterSetContentView_() {
        imageCropView = ((ImageCropView) findViewById(R.id.imageCropView));
        // loadView runs after the lookup, and again each time setContentView is called.
        loadView();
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
                // Below SDK level 5 the first back press (repeat count 0) calls onBackPressed;
                // either way super.onKeyDown gets the key.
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

    public static ImageCropActivity_.IntentBuilder_ intent(Context context) {
        return new ImageCropActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, ImageCropActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public ImageCropActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public ImageCropActivity_.IntentBuilder_ outputUri(Uri outputUri) {
            // Puts the Uri under output, the key init_ reads back.
            intent_.putExtra("output", outputUri);
            return this;
        }

        public void start() {
            // A non-Activity context_ needs FLAG_ACTIVITY_NEW_TASK set through flags.
            context_.startActivity(intent_);
        }

    }

}

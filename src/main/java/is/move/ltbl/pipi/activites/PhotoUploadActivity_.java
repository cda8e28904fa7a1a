/*
 * Wraps the upload screen in three ways: it binds the preview view as soon as a layout is set,
 * runs onImageReceived on the background executor, and runs updateImageViewDelayed 20 ms later on
 * the thread that created the activity. Each setContentView overload lets the parent set the
 * layout first and then binds uploadedPhotoImage, so the parent can use the field right after its
 * own setContentView call. A RuntimeException from a wrapped call is logged, not rethrown.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that binds the preview image and posts the received picture on a background thread.
 */
public final class PhotoUploadActivity_
    extends PhotoUploadActivity
{

    /**
     * new Handler() attaches to the looper of the thread that builds the activity, which is the
     * main thread. Its posts therefore run where views may be touched.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        // Null if the current layout has no uploadedPhotoImage view. This runs again after every
        // setContentView, so a new layout rebinds the field.
        uploadedPhotoImage = ((ImageView) findViewById(R.id.uploadedPhotoImage));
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
                // Platforms below version 5 do not route back to onBackPressed themselves. Repeats
                // of a held key, with a repeat count above 0, are ignored.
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

    public static PhotoUploadActivity_.IntentBuilder_ intent(Context context) {
        return new PhotoUploadActivity_.IntentBuilder_(context);
    }

    @Override
    public void onImageReceived(final Uri image) {
        // Returns before the parent's method starts. Because that method then runs off the main
        // thread, any view change it makes has to be posted back to the main thread.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoUploadActivity_.super.onImageReceived(image);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoUploadActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * The parent calls itself until the preview has a width, so each retry comes back here and
     * waits another 20 ms on the UI thread.
     */
    @Override
    public void updateImageViewDelayed() {
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoUploadActivity_.super.updateImageViewDelayed();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoUploadActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        , 20);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            // The intent targets this subclass so that the wrappers apply. flags overwrites
            // earlier flags, and get hands out the same Intent that start later launches with the
            // stored context.
            intent_ = new Intent(context, PhotoUploadActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public PhotoUploadActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}

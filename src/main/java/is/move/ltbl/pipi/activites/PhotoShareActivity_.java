/*
 * Adds a static intent builder for this subclass and makes launchAlbumList return at once, running
 * the parent's version on the background executor. onCreate runs the init_ hook before the
 * parent's onCreate. onKeyDown routes the first back press to onBackPressed on platforms below
 * version 5, then passes every key to the parent.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that reads the user's rooms on a background thread before the room list is shown.
 */
public final class PhotoShareActivity_
    extends PhotoShareActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ must run before super.onCreate so that anything it sets is ready when the parent's
        // onCreate uses it; here it sets nothing.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Platforms below version 5 do not call onBackPressed on their own. A repeat count
                // of 0 keeps a held key from firing it again.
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

    public static PhotoShareActivity_.IntentBuilder_ intent(Context context) {
        return new PhotoShareActivity_.IntentBuilder_(context);
    }

    @Override
    public void launchAlbumList(final Uri uri) {
        // The caller returns before the parent's method starts. A RuntimeException thrown on the
        // executor thread is logged there and never reaches the caller.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoShareActivity_.super.launchAlbumList(uri);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoShareActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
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
            // The intent names this subclass, so starting it gets the background wrapper. flags
            // replaces any flags already set, and get returns this same object, so later flags
            // calls still change it.
            intent_ = new Intent(context, PhotoShareActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public PhotoShareActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}

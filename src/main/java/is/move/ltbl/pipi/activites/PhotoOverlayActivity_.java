/*
 * Setting content binds ten fields, wires seven tool buttons to the parent's handlers, and then
 * calls initSurface, so the surface is set up after overlayCanvas and the toolbars have been
 * found. Image work moves between threads. showImage runs the parent's version in the background,
 * loadImageDelayed is pushed onto handler_ to run after 20 ms, and saveOverlay calls applyOverlay
 * on the calling thread before the background save. Only handler_ posts work back to the UI thread
 * in this class. A RuntimeException from any deferred run is logged and not passed on.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import is.move.ltbl.pipi.views.widgets.PhotoOverlayView;

/**
 * Subclass that binds the overlay screen's views and tool clicks, sets up the drawing surface,
 * and moves the photo and save requests onto a background thread.
 */
public final class PhotoOverlayActivity_
    extends PhotoOverlayActivity
{

    /**
     * Created with the activity, so it is tied to the main thread's Looper. loadImageDelayed
     * relies on it to run the parent's code there.
     */
    private Handler handler_ = new Handler();

    /**
     * init_ is a no-op that runs before super.onCreate. The fields and the surface wait until a
     * setContentView overload runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * setScreenView reaches setContentView(View), so the fields are bound and the surface is set
     * up once the overlay layout is in place.
     */
    private void afterSetContentView_() {
        // Any id missing from the layout leaves its field null. The casts are not guarded.
        photoImage = ((ImageView) findViewById(R.id.photoImage));
        overlayBrushColorButton = ((ImageView) findViewById(R.id.overlayBrushColorButton));
        overlayBrushErase = ((ImageView) findViewById(R.id.overlayBrushErase));
        overlayBrushWidthImage = ((ImageView) findViewById(R.id.overlayBrushWidthImage));
        overlayStickerImage = ((ImageView) findViewById(R.id.overlayStickerImage));
        overlayUndoButton = ((ImageView) findViewById(R.id.overlayUndoButton));
        overlayCanvas = ((PhotoOverlayView) findViewById(R.id.overlayCanvas));
        // These three are kept as plain View with no cast, so any view type under these ids is
        // accepted.
        overlayBrushColorButtons = findViewById(R.id.overlayBrushColorButtons);
        overlayToolbarView = findViewById(R.id.overlayToolbarView);
        overlayStickerConfirmView = findViewById(R.id.overlayStickerConfirmView);
        {
            View view = findViewById(R.id.overlayBrushColorButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoOverlayActivity_.this.toggleColorButtons();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.overlayBrushErase);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoOverlayActivity_.this.overlayBrushEraseClicked();
                    }

                }
                );
            }
        }
        {
            // The listener goes on overlayBrushWidth, not on the id stored in
            // overlayBrushWidthImage, and the tapped view itself is passed to the handler.
            View view = findViewById(R.id.overlayBrushWidth);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoOverlayActivity_.this.overlayBrushWidthClicked(view);
                    }

                }
                );
            }
        }
        {
            // Likewise, the sticker tap target is overlayStickerButton, while the
            // overlayStickerImage field holds a different view.
            View view = findViewById(R.id.overlayStickerButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoOverlayActivity_.this.overlayStickerButtonClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.overlayUndoButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoOverlayActivity_.this.overlayUndoButtonClicked();
                    }

                }
                );
            }
        }
        {
            // Cancel and apply call cancelOverlay and applyOverlay directly on the UI thread;
            // neither is wrapped in this class.
            View view = findViewById(R.id.overlayStickerCancelButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoOverlayActivity_.this.cancelOverlay();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.overlayStickerApplyButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoOverlayActivity_.this.applyOverlay();
                    }

                }
                );
            }
        }
        // initSurface comes after overlayCanvas is bound and every listener is set.
        initSurface();
    }

    /**
     * The layout is installed first so the lookups succeed. Each later call rebinds all ten fields
     * and runs initSurface again.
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
     * On SDK levels below 5, back with repeat count 0 calls onBackPressed. The event then goes to
     * super.onKeyDown in all cases.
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

    public static PhotoOverlayActivity_.IntentBuilder_ intent(Context context) {
        return new PhotoOverlayActivity_.IntentBuilder_(context);
    }

    /**
     * Returns at once while the parent's showImage runs in the background. If loadImageDelayed is
     * called from there, it lands on handler_'s thread whatever thread the call came from.
     */
    @Override
    public void showImage() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoOverlayActivity_.super.showImage();
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoOverlayActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * The parent calls itself until the photo view has a width, so each retry comes back here and
     * waits another 20 ms on the UI thread.
     */
    @Override
    public void loadImageDelayed(final ImageSourceAdapter adapter, final ImageView photoImage, final int intrinsicWidth, final int intrinsicHeight) {
        // intrinsicWidth and intrinsicHeight are captured ints, so every retry reuses the same
        // values. Only the view's measured width can change between tries.
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoOverlayActivity_.super.loadImageDelayed(adapter, photoImage, intrinsicWidth, intrinsicHeight);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoOverlayActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        , 20);
    }

    /**
     * A floating sticker is applied here on the UI thread, because that moves views; the save then
     * runs in the background with none left to apply.
     */
    @Override
    public void saveOverlay(final Bitmap bm) {
        applyOverlay();
        // The runnable holds the same Bitmap object that was passed in, so it has to stay usable,
        // not recycled, until the background save has read it.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PhotoOverlayActivity_.super.saveOverlay(bm);
                } catch (RuntimeException e) {
                    CrashlyticsLog.e(PhotoOverlayActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    /**
     * Stores the Context together with one Intent aimed at PhotoOverlayActivity_. get exposes that
     * same Intent for adding extras before start.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, PhotoOverlayActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * Overwrites any flags set earlier rather than adding to them.
         */
        public PhotoOverlayActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * A non-Activity Context needs FLAG_ACTIVITY_NEW_TASK set through flags before this call.
         */
        public void start() {
            context_.startActivity(intent_);
        }

    }

}

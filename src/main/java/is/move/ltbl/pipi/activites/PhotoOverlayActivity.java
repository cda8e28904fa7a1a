/*
 * Lets the user draw brush strokes and place stickers over one photo, then uploads the drawing as
 * a PNG for that photo. initSurface reads the photo from an intent URI of the form
 * overlay/<gid>/<pid>, wires the toolbar, asks the server for an overlay lock and loads the photo,
 * sizing the PhotoOverlayView bitmap to the displayed width. A sticker picked in StickersActivity
 * floats in a draggable ImageView, and canvas drawing is disabled until applyOverlay stamps it or
 * cancelOverlay drops it. OverlayLock keeps the server lock renewed through a Handler until
 * onDestroy releases it. Saving stamps any floating sticker, writes the canvas bitmap to a
 * temporary file and posts that file as multipart.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.views.widgets.PhotoOverlayView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoOverlayActivity extends BaseActivity {

    private static final String TAG = "PhotoOverlayActivity";

    /**
     * Second and third URI path segments; pid forms every API path used here, and both rebuild the
     * photo/<gid>/<pid> route on cancel.
     */
    String gid;
    String pid;

    ImageView photoImage;
    /**
     * Temporary file the PNG is written to and then re-read for upload; obtained once in
     * initSurface.
     */
    File overlayOutput;

    ImageView overlayBrushColorButton;
    PhotoOverlayView overlayCanvas;
    View overlayBrushColorButtons;
    ImageView overlayBrushErase;
    ImageView overlayBrushWidthImage;
    ImageView overlayStickerImage;
    View overlayToolbarView;
    View overlayStickerConfirmView;
    ImageView overlayUndoButton;

    /**
     * Sticker shown but not yet stamped; setOverlay sets it and cancelOverlay clears it, so it is
     * non-null while the confirm bar is shown and canvas drawing is off.
     */
    Bitmap floatingBitmap = null;

    private boolean eraseMode = false;
    /**
     * Values start in dp and are multiplied by display density in place by initBrushWidths; at
     * density 2 they become 6, 12 and 20 px.
     */
    private float[] brushWidths = {3, 6, 10};
    private int brushWidthIndex;
    /**
     * Index i here, in colorButtonIds and in colorButtonImageIds describes the same swatch, so all
     * three arrays must keep the same length and order.
     */
    private static int[] colors = {
        0xfff1645d,
        0xfff9a350,
        0xffffde6c,
        0xffd5e04d,
        0xff7ed0e0,
        0xff4f8abe,
        0xff8d64aa,
        0xff020202,
        0xffa6a8ab,
        0xffffffff,
    };
    private static int[] colorButtonIds = {
        R.id.overlayBrushColor1,
        R.id.overlayBrushColor2,
        R.id.overlayBrushColor3,
        R.id.overlayBrushColor4,
        R.id.overlayBrushColor5,
        R.id.overlayBrushColor6,
        R.id.overlayBrushColor7,
        R.id.overlayBrushColor8,
        R.id.overlayBrushColor9,
        R.id.overlayBrushColor10,
    };
    private static int[] colorButtonImageIds = {
        R.drawable.deco_color1,
        R.drawable.deco_color2,
        R.drawable.deco_color3,
        R.drawable.deco_color4,
        R.drawable.deco_color5,
        R.drawable.deco_color6,
        R.drawable.deco_color7,
        R.drawable.deco_color8,
        R.drawable.deco_color9,
        R.drawable.deco_color10,
    };

    /**
     * Null until initSurface creates it, which onDestroy checks before unlocking.
     */
    OverlayLock overlayLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setScreenView(R.layout.photooverlay);
    }

    /**
     * Request code for the sticker picker, matched in onActivityResult.
     */
    private static final int REQ_STICKER = 1;

    public void initSurface() {
        Uri uri = getIntent().getData();
        // For overlay/abc/42 the segments are overlay, abc and 42; any other count or first
        // segment shows the bad-access alert and stops setup.
        List<String> path = uri.getPathSegments();

        if (path.size() != 3 || !path.get(0).equals("overlay")) {
            alert(R.string.dialog_badaccess, true);
            return;
        }

        gid = path.get(1);
        pid = path.get(2);
        Log.i(TAG, TAG + ": gid=" + gid + " pid=" + pid);

        setScreenTitle(R.string.overlayphoto);

        setLeftButton(android.R.string.cancel, R.drawable.navigation_cancel).
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // confirmExit asks only when the canvas has strokes; on confirmation the photo
                    // screen is opened with CLEAR_TOP.
                    confirmExit(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(getNextIntent("photo/" + gid + "/" + pid, Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    });
                }
            });

        setRightButton(R.string.save, R.drawable.navigation_accept).
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveOverlay(overlayCanvas.getBitmap());
                }
            });

        // Drags the sticker by its FrameLayout margins. Event coordinates are relative to the
        // moving view, so each is turned into a parent coordinate by adding the current margin.
        // Example: down at margin 100 and x 20 gives initialX 120; a move with margin 100 and x 35
        // gives x 135 and a new left margin of 115.
        overlayStickerImage.setOnTouchListener(new View.OnTouchListener() {
                private int initialLeftMargin;
                private int initialTopMargin;
                private float initialX;
                private float initialY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayStickerImage.getLayoutParams();
                    boolean consumed = false;

                    switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        initialLeftMargin = params.leftMargin;
                        initialTopMargin = params.topMargin;
                        initialX = params.leftMargin + event.getX();
                        initialY = params.topMargin + event.getY();
                        consumed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        float x = params.leftMargin + event.getX();
                        float y = params.topMargin + event.getY();
                        int left = initialLeftMargin + (int) (x - initialX);
                        int top = initialTopMargin + (int) (y - initialY);

                        // Keeps the sticker inside the photo; when the sticker is wider than the
                        // photo, min gives a negative value and max pins it to 0.
                        left = Math.max(0, Math.min(left, photoImage.getWidth() - overlayStickerImage.getWidth()));
                        top = Math.max(0, Math.min(top, photoImage.getHeight() - overlayStickerImage.getHeight()));
                        
                        params.setMargins(left, top, 0, 0);
                        overlayStickerImage.setLayoutParams(params);
                        overlayStickerImage.requestLayout();
                        consumed = true;
                        break;
                    }

                    return consumed;
                }
            });

        // Widths must be scaled before setBrushWidthIndex(0) reads the first one.
        initBrushWidths();
        setBrushWidthIndex(0);
        overlayCanvas.setBrushColor(colors[0]);
        setupColorButtons();
        // Undo stays disabled until the canvas reports a snapshot it can roll back.
        overlayUndoButton.setEnabled(false);
        overlayCanvas.setOnSnapshotStateChangeListener(new PhotoOverlayView.OnSnapshotStateChangeListener() {
                @Override
                public void onSnapshotStateChange() {
                    overlayUndoButton.setEnabled(overlayCanvas.canRollbackBitmap());
                }
            });

        // The lock is requested before the photo loads; its network call runs on its own thread.
        overlayOutput = Shared.getTemporaryFile();
        overlayLock = new OverlayLock();

        overlayLock.lock();

        showImage();
    }

    /**
     * Releases the lock only if initSurface created it; unlock itself does nothing unless the lock
     * was granted.
     */
    public void onDestroy() {
        super.onDestroy();
        if (overlayLock != null) {
            overlayLock.unlock();
        }
    }

    public void onBackPressed() {
        confirmExit(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhotoOverlayActivity.super.onBackPressed();
                }
            });
    }

    protected void confirmExit(DialogInterface.OnClickListener listener) {
        // A revision above 0 counts as unsaved work. With no canvas or no revisions the listener
        // is called directly with a null dialog and 0, so listeners must not use those arguments.
        if (overlayCanvas != null && overlayCanvas.getRevision() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_unsavedoverlayconfirmation).
                setCancelable(false).
                setPositiveButton(android.R.string.yes, listener).
                setNegativeButton(android.R.string.no,
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int id) {
                                          // Choosing no only closes the dialog and keeps the
                                          // editor open.
                                          dialog.cancel();
                                      }
                                  });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            listener.onClick(null, 0);
        }
    }

    protected void showImage() {
        try {
            startProgress(R.string.dialog_readingphoto, true);
            // Reads the photo and takes the original image's url, width and height; JSON and API
            // errors go to the handlers with the true flag.
            JSONObject json = APIHelper.requestGet("/p/" + pid, new String[] {"url", "1"}, token);
            endProgress();
            Photo p = Photo.fromJSON(json, null);
            JSONObject image = p.getImage("original");
            ImageSourceAdapter adapter = new RetryingPhotoAdapter(p.getId(), image.getString("url"));
            loadImageDelayed(adapter, photoImage, image.getInt("width"), image.getInt("height"));
        } catch (JSONException e) {
            handleJSONException(e, true);
        } catch (APIException e) {
            handleAPIException(e, true);
        } finally {
            endProgress();
        }
    }

    protected void loadImageDelayed(final ImageSourceAdapter adapter, final ImageView photoImage, final int intrinsicWidth, final int intrinsicHeight) {
        int targetWidth = photoImage.getWidth();
        if (targetWidth == 0) {
            // ugly hack :(
            loadImageDelayed(adapter, photoImage, intrinsicWidth, intrinsicHeight);
        } else {
            fetchImageToImageView(adapter, photoImage, intrinsicWidth, intrinsicHeight, targetWidth);
            // Keeps the photo's aspect ratio: intrinsic 4000x3000 shown at width 1080 gives
            // 3000*1080/4000 = 810, so the drawing bitmap is 1080x810.
            int targetHeight = (int) ((double) (intrinsicHeight * targetWidth) / intrinsicWidth);
            overlayCanvas.initBitmap(targetWidth, targetHeight);
        }
    }

    public void setupColorButtons() {
        // Each listener captures its own index, sets that colour on the canvas and shows the
        // matching swatch on the colour button.
        for (int i = 0; i < colorButtonIds.length; i++) {
            final int index = i;
            View view = findViewById(colorButtonIds[index]);
            view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        overlayCanvas.setBrushColor(colors[index]);
                        overlayBrushColorButton.setImageResource(colorButtonImageIds[index]);
                    }
                });
        }
    }

    public void toggleColorButtons() {
        // Any state other than VISIBLE, including INVISIBLE, is treated as hidden and becomes
        // VISIBLE.
        overlayBrushColorButtons.setVisibility(overlayBrushColorButtons.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void overlayBrushEraseClicked() {
        // The icon shows the eraser while erase mode is on and the brush otherwise.
        eraseMode = !eraseMode;
        overlayCanvas.setEraseMode(eraseMode);
        overlayBrushErase.setImageResource(eraseMode ? R.drawable.deco_eraser_pressed : R.drawable.deco_brush_pressed);
    }

    private void initBrushWidths() {
        float scaler = getResources().getDisplayMetrics().density;
        for (int i = 0; i < brushWidths.length; i++) {
            brushWidths[i] *= scaler;
        }
    }

    public void overlayBrushWidthClicked(View view) {
        // Cycles through the widths: 0, 1, 2, then back to 0.
        setBrushWidthIndex((brushWidthIndex + 1) % brushWidths.length);
    }

    public void setBrushWidthIndex(int index) {
        brushWidthIndex = index;
        float width = brushWidths[index];
        overlayCanvas.setBrushWidth(width);
        // A fresh oval sized to the brush diameter previews the width.
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        // Rounds to the nearest pixel: 4.5 becomes 5 and 9.0 stays 9.
        int realWidth = (int) (width + 0.5);
        drawable.setIntrinsicWidth(realWidth);
        drawable.setIntrinsicHeight(realWidth);
        overlayBrushWidthImage.setImageDrawable(drawable);
    }

    public void overlayStickerButtonClicked() {
        startActivityForResult(new Intent(this, Shared.getWrappedClass(StickersActivity.class)), REQ_STICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQ_STICKER:
            // The picker is expected to return an imageJSON extra with a url; a parse failure goes
            // to handleJSONException.
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "selected sticker");
                try {
                    // The loader calls back on this (UI) thread, where the sticker is placed.
                    imageLoader.loadImage(new JSONObject(data.getStringExtra("imageJSON")).getString("url"), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setOverlay(loadedImage);
                            }
                        });
                } catch (JSONException e) {
                    handleJSONException(e);
                }
            }
            break;
        }
    }

    /**
     * Does nothing without a floating sticker; otherwise drops it without stamping, restores the
     * toolbar and re-enables drawing.
     */
    public void cancelOverlay() {
        if (floatingBitmap != null) {
            floatingBitmap = null;
            overlayStickerImage.setVisibility(View.GONE);
            overlayStickerConfirmView.setVisibility(View.GONE);
            overlayToolbarView.setVisibility(View.VISIBLE);
            overlayCanvas.setEnabled(true);
        }
    }

    public void setOverlay(Bitmap bm) {
        // Remove current overlay and setup the new one.
        cancelOverlay();
        // Before the photo is laid out its size is unknown, so the sticker is dropped rather than
        // centred.
        if (photoImage.getWidth() == 0) {
            return;
        }
        overlayStickerImage.setImageBitmap(bm);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayStickerImage.getLayoutParams();
        // Centres the sticker: photo 1080x810 and sticker 200x100 give margins 440 and 355. A
        // larger sticker gets negative margins until dragged, when the clamp applies.
        params.setMargins((photoImage.getWidth() - bm.getWidth()) / 2, (photoImage.getHeight() - bm.getHeight()) / 2, 0, 0);
        overlayStickerImage.setLayoutParams(params);
        overlayStickerImage.setVisibility(View.VISIBLE);
        overlayStickerConfirmView.setVisibility(View.VISIBLE);
        overlayToolbarView.setVisibility(View.GONE);
        overlayCanvas.setEnabled(false); // don't handle touch event for brush drawing while overlay is shown
        floatingBitmap = bm;
    }

    public void applyOverlay() {
        if (floatingBitmap != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayStickerImage.getLayoutParams();
            // Stamps at the sticker's current top-left margins, then hides the floating view
            // through cancelOverlay.
            overlayCanvas.putSticker(floatingBitmap, params.leftMargin, params.topMargin);
            cancelOverlay();
        }
    }

    public void overlayUndoButtonClicked() {
        overlayCanvas.rollbackBitmap();
    }

    /**
     * Holds the server-side overlay lock for pid and renews it at half its remaining time. self
     * serves as both the monitor for locked and the Runnable posted to the Handler. The Handler is
     * created on the constructing thread, so renewals run there and each starts a network thread.
     */
    class OverlayLock implements Runnable {

        private Handler handler;
        private OverlayLock self;
        /**
         * Set only after the lock request succeeds and cleared after unlock succeeds; guarded by
         * self because network threads write it while the UI thread reads it.
         */
        private boolean locked;

        public OverlayLock() {
            handler = new Handler();
            self = this;
            locked = false;
        }

        public void lock() {
            new Thread() {
                public void run() {
                    try {
                        startProgress(R.string.dialog_lockingoverlay, true);
                        JSONObject json = APIHelper.requestPost("/p/" + pid + "/overlay-lock", token);
                        synchronized (self) {
                            locked = true;
                        }
                        // locked_until is compared with System.currentTimeMillis; if it is 60000
                        // ms ahead the renewal runs in 30000 ms. A missing field gives -1, and no
                        // renewal is scheduled.
                        long lockedUntil = json.optLong("locked_until", -1);
                        if (lockedUntil >= 0) {
                            long delay = (lockedUntil - System.currentTimeMillis()) / 2;
                            handler.postDelayed(self, delay);
                        }
                        endProgress();
                    } catch (APIException e) {
                        endProgress();
                        handleAPIException(e, true);
                    }
                }
            }.start();
        }

        public void unlock() {
            synchronized (self) {
                // If the lock was never granted, no unlock request is sent.
                if (!locked) {
                    return;
                }
            }
            // Cancels any scheduled renewal before the release request.
            handler.removeCallbacks(self);
            new Thread() {
                public void run() {
                    try {
                        APIHelper.requestPost("/p/" + pid + "/overlay-unlock", token);
                        synchronized (self) {
                            locked = false;
                        }
                    } catch (APIException e) {
                        handleAPIException(e);
                    }
                }
            }.start();
        }

        /**
         * Renewal posted by the Handler: the same lock request as lock, rescheduling itself, but
         * without progress display or changing locked.
         */
        public void run() {
            new Thread() {
                public void run() {
                    try {
                        String endpoint = "/p/" + pid + "/overlay-lock";
                        JSONObject json = APIHelper.requestPost(endpoint, token);
                        long lockedUntil = json.optLong("locked_until", -1);
                        if (lockedUntil >= 0) {
                            long delay = (lockedUntil - System.currentTimeMillis()) / 2;
                            handler.postDelayed(self, delay);
                        }
                    } catch (APIException e) {
                        handleAPIException(e);
                    }
                }
            }.start();
        }
    }

    protected void saveOverlay(Bitmap bm) {
        // Stamps any floating sticker first so it is part of the saved bitmap.
        applyOverlay();

        try {
            startProgress(R.string.dialog_savingoverlay, false);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(overlayOutput));
            try {
                // PNG is lossless, so Android ignores the quality value; a false return shows the
                // failure alert, and the finally block still closes the stream.
                if (!bm.compress(Bitmap.CompressFormat.PNG, 90, os)) {
                    alert(R.string.dialog_failedtosaveoverlay);
                    return;
                }
            } finally {
                try {
                    os.close();
                } catch (IOException e) {
                    // The buffered PNG is only complete once flushed, so it is not uploaded.
                    alert(R.string.dialog_failedtosaveoverlay);
                    return;
                }
            }

            // The written file becomes the single image/png part named image, sent with no text
            // fields.
            InputStream data = new BufferedInputStream(new FileInputStream(overlayOutput));
            APIHelper.requestPostMultipart("/p/" + pid + "/overlay",
                                           new String[0],
                                           new String[]{"image"},
                                           new String[]{"image/png"},
                                           new InputStream[]{data},
                                           token);
            endProgress();

            // Reports success to the caller and closes the editor.
            setResult(RESULT_OK);
            finish();
        } catch (APIException e) {
            handleAPIException(e);
        } catch (FileNotFoundException e) {
            toastAlert(R.string.dialog_failedtosaveoverlay, Toast.LENGTH_LONG);
        } finally {
            endProgress();
        }
    }
}

/*
 * Captures a photo with the device camera and returns it to the caller as a square JPEG,
 * TARGET_SIZE pixels on each side. onCreate finds the front and back camera ids, reads the intent
 * extras and starts a listener that tracks device tilt in 90-degree steps. onResume opens the
 * chosen camera and attaches a preview, and onPause releases it; the camera, params and preview
 * fields are shared and are set and cleared under synchronized(this). Pressing take runs
 * autofocus, sets the JPEG rotation and captures. onPictureTaken optionally writes the raw bytes,
 * then decodes a downsampled bitmap, crops its centre square, scales and rotates it, writes the
 * JPEG and finishes with its Uri.
 */
package is.move.ltbl.pipi.activites;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.views.widgets.CameraPreview;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

public class CameraActivity extends BaseActivity
    implements Camera.PictureCallback {

  private final static String TAG = "CameraPreview";
  public final static String EXTRA_OUTPUT = "output";
  public final static String EXTRA_SAVE_ORIGINAL = "save-original";
  /**
   * Edge length in pixels of the square image that onPictureTaken writes.
   */
  private final static int TARGET_SIZE = 640;

  /**
   * -1 in either camera id means no camera with that facing was found by initCameraInformation.
   */
  private int backCameraId = 0; // fallback to the default
  private int frontCameraId = -1; // fallback to no front camera
  /**
   * Always a multiple of 90 in 0..270, kept up to date by the orientation listener.
   */
  private int deviceOrientation = 0; // fallback to the default
  private int cameraOrientation = 90; // fallback to the default
  private boolean facingFront = false;
  private boolean shouldSaveOriginal = false;
  private OrientationEventListener orientationListener;
  private File outputFile;

  protected FrameLayout cameraPreviewPane;
  protected Button cameraSwitchButton;
  protected Button cameraTakeButton;
  private Camera camera;
  private Camera.Parameters params;
  private CameraPreview preview;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);

    initCameraInformation();

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      this.shouldSaveOriginal = extras.getBoolean(EXTRA_SAVE_ORIGINAL, false);
      if (extras.containsKey(EXTRA_OUTPUT)) {
        this.outputFile = new File(extras.getString(EXTRA_OUTPUT));
      }
    }

    orientationListener = new OrientationEventListener(this) {
      @Override
      public void onOrientationChanged(int orientation) {
        // Rounds to the nearest quarter turn: 50 gives 95/90*90 = 90, and 320 gives 360 % 360 = 0;
        // an unknown orientation counts as 0.
        int roundedOrientation = orientation == ORIENTATION_UNKNOWN
                                     ? 0 : (((orientation + 45) / 90 * 90) % 360);
        Log.v(TAG, "onOrientationChanged(" + orientation +
                       "), roundedOrientation=" + roundedOrientation);
        deviceOrientation = roundedOrientation;
      }
    };
    orientationListener.enable();
  }

  protected void initViews() {
    // Uses the front camera only when no back camera exists; the switch button is shown only when
    // both exist, so cameraSwitchButton must already be bound.
    if (this.backCameraId < 0) {
      assert this.frontCameraId >= 0;
      this.facingFront = true;
    } else {
      this.facingFront = false;
      if (this.frontCameraId >= 0) {
        this.cameraSwitchButton.setVisibility(View.VISIBLE);
      }
    }
  }

  // returns (orientation, isFrontFacing)
  protected Pair<Integer, Boolean> getCameraInformation(int id) {
    // Reads Camera.CameraInfo by reflection; any Throwable, or an SDK below Gingerbread, yields
    // the default of 90 degrees, back-facing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        Class infoClass = Class.forName("android.hardware.Camera$CameraInfo");
        Field facingFrontValue = infoClass.getField("CAMERA_FACING_FRONT");
        Field orientationField = infoClass.getField("orientation");
        Field facingField = infoClass.getField("facing");
        Method method = Camera.class.getMethod("getCameraInfo", int.class, infoClass);
        Object info = infoClass.getConstructor().newInstance();
        method.invoke(null, id, info);
        int orientation = orientationField.getInt(info);
        // CAMERA_FACING_FRONT is a static field, so it is read with a null instance.
        boolean isFront = (facingField.getInt(info) == facingFrontValue.getInt(null));
        return new Pair<Integer, Boolean>(Integer.valueOf(orientation), Boolean.valueOf(isFront));
      } catch (Throwable e) {
        Log.w(TAG, "Failed to getCameraInfo, falling back to the default", e);
      }
    }
    // default
    return new Pair<Integer, Boolean>(Integer.valueOf(90), Boolean.valueOf(false));
  }

  protected void initCameraInformation() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        Method method = Camera.class.getMethod("getNumberOfCameras");
        int ncameras = (Integer)method.invoke(null);
        int backCameraId = -1;
        int frontCameraId = -1;
        // Keeps the first front and first back id; the results go into locals, so the fields
        // change only if the whole enumeration succeeds.
        for (int i = 0; i < ncameras; i++) {
          Pair<Integer, Boolean> info = getCameraInformation(i);
          if (info.second) {
            if (frontCameraId < 0) {
              frontCameraId = i;
            }
          } else {
            if (backCameraId < 0) {
              backCameraId = i;
            }
          }
        }
        this.backCameraId = backCameraId;
        this.frontCameraId = frontCameraId;
      } catch (Throwable e) {
        // fallback to the default
        Log.w(TAG, "Failed to call getNumberOfCameras, falling back to the default", e);
      }
    }
  }

  // utility method
  protected int getDisplayRotation() {
    switch (getWindowManager().getDefaultDisplay().getRotation()) {
    case Surface.ROTATION_90:
      return 90;
    case Surface.ROTATION_180:
      return 180;
    case Surface.ROTATION_270:
      return 270;
    default:
      return 0;
    }
  }

  protected int getDisplayOrientation() {
    if (this.facingFront) {
      // rotation + 360 for safety
      return (720 - this.cameraOrientation - getDisplayRotation()) % 360;
    } else {
      return (this.cameraOrientation + 360 - getDisplayRotation()) % 360;
    }
  }

  protected int getCameraRotation() {
    if (this.facingFront) {
      // Rotation to record for the JPEG: back sensor 90 with device 90 gives 180; front sensor 270
      // with device 90 gives (270 + 360 - 90) % 360 = 180.
      return (this.cameraOrientation + 360 - this.deviceOrientation) % 360;
    } else {
      return (this.cameraOrientation + this.deviceOrientation) % 360;
    }
  }

  protected void openCamera() {
    int cameraId;
    if (this.facingFront) {
      cameraId = this.frontCameraId;
    } else {
      cameraId = this.backCameraId;
    }
    try {
      synchronized (this) {
        // Returns early if a camera is already open, so a repeated call never opens a second one.
        if (this.camera != null) {
          return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          try {
            Method method = Camera.class.getMethod("open", int.class);
            this.camera = (Camera)method.invoke(null, cameraId);
          } catch (Throwable e) {
            Log.w(TAG, "Failed to Camera.open(int), falling back to the default", e);
          }
        }
        // If the id-based open failed or the SDK is too old, Camera.open() opens the default
        // camera instead.
        if (this.camera == null) {
          this.camera = Camera.open();
        }
        this.params = this.camera.getParameters();
      }
    } catch (Exception e) {
      Log.e(TAG, "failed to open camera", e);
      alert(R.string.dialog_camerafailure);
      return;
    }

    // Orientation is re-read for the id just opened, because switching facing changes it.
    Pair<Integer, Boolean> info = getCameraInformation(cameraId);
    this.cameraOrientation = info.first;
    Log.d(TAG,
          "camera orientation " + this.cameraOrientation +
              ", " + (this.facingFront ? "front" : "back") +
              " facing, display rotation " + getDisplayRotation());

    this.camera.setDisplayOrientation(getDisplayOrientation());

    Camera.Size maxsize = null;
    // Picks the supported picture size with the largest area; for example, 3264x2448 wins over
    // 1920x1080.
    for (Camera.Size size : this.params.getSupportedPictureSizes()) {
      Log.d(TAG, "picture size " + size.width + "x" + size.height);
      if (maxsize == null || maxsize.width * maxsize.height < size.width * size.height) {
        maxsize = size;
      }
    }
    this.params.setPictureSize(maxsize.width, maxsize.height);
    this.camera.setParameters(params);

    this.preview = new CameraPreview(this, this.camera);
    // Index 0 puts the preview beneath the pane's other children, so it is drawn first.
    this.cameraPreviewPane.addView(preview, 0);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Releases the camera while paused; the preview view is removed before release, and onResume
    // reopens the camera.
    if (this.camera != null) {
      this.cameraPreviewPane.removeView(preview);
      synchronized (this) {
        this.camera.release();
        this.camera = null;
        this.params = null;
        this.preview = null;
      }
    }

    if (this.orientationListener != null) {
      this.orientationListener.disable();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    openCamera();

    if (this.orientationListener != null) {
      this.orientationListener.enable();
    }
  }

  public void cameraSwitchButtonClicked() {
    // Assumes a camera is open; it is released, then the other facing is opened through
    // openCamera.
    this.cameraPreviewPane.removeView(preview);
    synchronized (this) {
      this.camera.release();
      this.camera = null;
      this.params = null;
      this.preview = null;
    }

    this.facingFront = !this.facingFront; // switch the facing
    openCamera();
  }

  public void cameraTakeButtonClicked() {
    // Disabled so that a second capture cannot start while this one is in progress.
    this.cameraTakeButton.setEnabled(false);
    this.camera.autoFocus(new Camera.AutoFocusCallback() {
      @Override
      public void onAutoFocus(boolean success, Camera camera) {
        // Rotation is set at capture time, so it uses the device tilt when focusing finished.
        params.setRotation(getCameraRotation());
        camera.setParameters(params);
        camera.takePicture(null, null, CameraActivity.this);
      }
    });
  }

  @Override
  public void onPictureTaken(byte[] data, Camera camera) {
    // determine output file
    File output = (this.outputFile != null)
                      ? this.outputFile : Shared.getPhotoFile(new Date());
    File originalOutput = null;
    // When the original is requested, the raw bytes go to the requested path and the processed
    // image goes to a temporary file, whose Uri is what the result carries.
    if (this.shouldSaveOriginal) {
      originalOutput = output;
      output = Shared.getTemporaryFile();
    }

    // write the original if requested
    if (originalOutput != null) {
      try {
        OutputStream outputStream =
            new BufferedOutputStream(
                new FileOutputStream(originalOutput));
        try {
          outputStream.write(data);
        } finally {
          outputStream.close();
        }
      } catch (IOException e) {
        Log.e(TAG, "cannot write an original file", e);
        alert(R.string.dialog_camerasavefailure);
        return;
      }
    }

    // calculate the view frame from the picture size and the display orientation
    Camera.Size size = this.params.getPictureSize();
    // Swaps to the orientation the user sees: sensor 90 with device 0 turns 3264x2448 into
    // 2448x3264.
    if (((this.cameraOrientation + this.deviceOrientation) % 180) == 90) {
      // swap width and height
      int tmp = size.width;
      size.width = size.height;
      size.height = tmp;
    }
    int viewwidth = size.width;
    int viewheight = size.height;
    int viewsize = Math.min(viewwidth, viewheight);
    // Since viewwidth and viewheight equal size, origwidth and origheight both equal viewsize,
    // giving a centre square of the shorter side, e.g. 2448.
    int origwidth = size.width * viewsize / viewwidth;
    int origheight = size.height * viewsize / viewheight;
    int targetsize = TARGET_SIZE;
    // Whole-number downsample factor toward TARGET_SIZE: 2448 / 640 = 3, with a minimum of 1.
    int samplesize = Math.max(1, Math.min(origwidth, origheight) / targetsize);
    Log.d(TAG,
          "displayRotation=" + getDisplayRotation() +
              " deviceOrientation=" + this.deviceOrientation +
              " cameraOrientation=" + this.cameraOrientation +
              " -> displayOrientation=" + getDisplayOrientation() +
              " cameraRotation=" + getCameraRotation());
    Log.d(TAG,
          "source=" + size.width + "x" + size.height +
              " preview=" + viewwidth + "x" + viewheight +
              " target=" + targetsize + "x" + targetsize +
              " samplesize=" + samplesize);

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = samplesize;
    // The decoder may use a smaller power-of-two factor than requested, so the code below measures
    // the actual bitmap.
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    if (bitmap == null) {
      alert(R.string.dialog_camerasavefailure);
      return;
    }

    Log.d(TAG,
          "expected " + (size.width / samplesize) + "x" + (size.height / samplesize) +
              " actual " + bitmap.getWidth() + "x" + bitmap.getHeight());

    int postrotation = 0;
    // The decoded bitmap keeps the sensor's layout; if its aspect differs from the expected one,
    // size is swapped back and the crop is rotated afterwards. Example: expected 2448x3264,
    // decoded 1632x1224, so size becomes 3264x2448.
    if ((size.width < size.height) ^ (bitmap.getWidth() < bitmap.getHeight())) {
      // swap width and height
      int tmp = size.width;
      size.width = size.height;
      size.height = tmp;
      postrotation = getCameraRotation();
    }

    // Factor actually used: 3264 / 1632 = 2, so the crop is 1224x1224 at (204, 0), centred on the
    // long side.
    int newsamplesize = size.width / bitmap.getWidth();
    int width = origwidth / newsamplesize;
    int height = origheight / newsamplesize;
    int left = (size.width - origwidth) / newsamplesize / 2;
    int top = (size.height - origheight) / newsamplesize / 2;

    Log.d(TAG,
          "newsamplesize=" + newsamplesize +
              " cropped=" + width + "x" + height + "@(" + left + "," + top + ")");

    Matrix matrix = new Matrix();
    // Scales the crop to TARGET_SIZE square (640 / 1224 on each axis), then rotates it about the
    // square's centre.
    matrix.setScale(1.0f * targetsize / width, 1.0f * targetsize / height);
    if (postrotation > 0) {
      matrix.postRotate(postrotation, targetsize * 0.5f, targetsize * 0.5f);
    }
    Bitmap croppedBitmap = Bitmap.createBitmap(
        bitmap, left, top, width, height, matrix, true);
    // createBitmap can return its source, so the source is recycled only when a new bitmap came
    // back.
    if (bitmap != croppedBitmap) {
      bitmap.recycle();
    }

    try {
      OutputStream outputStream =
          new BufferedOutputStream(
              new FileOutputStream(output));
      try {
        // Quality 95 on the 0 to 100 JPEG scale.
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
      } finally {
        outputStream.close();
      }
    } catch (FileNotFoundException e) {
      Log.d(TAG, "File not found: " + e.getMessage());
      alert(R.string.dialog_camerasavefailure);
      return;
    } catch (IOException e) {
      Log.d(TAG, "Error accessing file: " + e.getMessage());
      alert(R.string.dialog_camerasavefailure);
      return;
    } finally {
      // The cropped bitmap is recycled on both the success and the failure paths.
      croppedBitmap.recycle();
    }

    Intent intent = new Intent();
    // The result reuses the EXTRA_OUTPUT key and carries a file Uri for the processed image.
    intent.putExtra(EXTRA_OUTPUT, Uri.fromFile(output));
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}

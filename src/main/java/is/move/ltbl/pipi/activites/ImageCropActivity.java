/*
 * Decodes the image at the intent's data URI, reads its EXIF orientation, and hands a bitmap
 * downsampled toward screen size to ImageCropView, along with the original dimensions and
 * rotation. Confirming from the menu writes the view's cropped result as a JPEG to outputUri and
 * finishes with RESULT_OK. onCreate stores inputUri, and loadView depends on it. When the image
 * cannot be opened, closed or decoded, the activity finishes; only a failure to open the stream on
 * the first pass also shows a toast.
 */
package is.move.ltbl.pipi.activites;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.views.widgets.ImageCropView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCropActivity extends BaseActivity {
  
  Uri inputUri;
  Uri outputUri;
  ImageCropView imageCropView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inputUri = getIntent().getData();
    setContentView(R.layout.imagecrop);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    setHomeAsUp();
    setTitle(R.string.cropandresizeimage);

    getSupportMenuInflater().inflate(R.menu.menu_photo_modify, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;

    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    
    case R.id.action_select:
      confirmCrop();
      break;

    default:
      ret = super.onOptionsItemSelected(item);
    }
    
    return ret;
  }
  
  /**
   * Only the larger side of the image is compared with its own requested size. For example, a
   * 3000x4000 image against a 1080x1920 request has height > width, so the result is
   * round(4000/1920) = round(2.08) = 2. An image that fits within both limits keeps 1.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      // Calculate ratio of the larger side to the requested size
      if (width > height) {
        inSampleSize = Math.round((float)width / (float)reqWidth);
      }
      else
      {
        inSampleSize = Math.round((float)height / (float)reqHeight);
      }
    }
    return inSampleSize;
  }
  
  void loadView() {
    // Read orientation
    String srcFilename = null;
    int orientationInFile;
    int rotation = 0;
    
    // For content URIs the MediaStore DATA column is queried for a file path, because
    // ExifInterface here is built from a file name.
    if (inputUri.getScheme().equals("content")) {
      String[] proj = { MediaStore.Images.Media.DATA };
      Cursor cursor = managedQuery(inputUri, proj, null, null, null);
      cursor.moveToFirst();
      int column_index = cursor  
          .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      srcFilename = cursor.getString(column_index);
    }
    // This also covers file URIs and content rows whose DATA column is null.
    if (null == srcFilename) srcFilename = inputUri.getPath();
    try {
      ExifInterface exif = new ExifInterface(srcFilename);
      orientationInFile = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      // Orientation values other than these four, such as mirrored ones, leave the rotation at 0.
      switch(orientationInFile) {
      case ExifInterface.ORIENTATION_NORMAL:
        rotation = 0;
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotation = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotation = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotation = 270;
        break;
      }
    }
    catch(Exception e) {
      // An EXIF failure is only logged, and loading continues with rotation 0.
      e.printStackTrace();
    }
    
    // Load image
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    opts.inPurgeable = true;
    // The first pass decodes bounds only, filling outWidth and outHeight without allocating
    // pixels.
    opts.inJustDecodeBounds = true;
    InputStream is;
    try {
      is = getContentResolver().openInputStream(inputUri);
    } catch (FileNotFoundException e) {
      toastAlert(R.string.dialog_failedtoretrieveimage);
      finish();
      return;
    }
    
    // The bounds pass consumes the stream, so it is closed and reopened for the real decode.
    BitmapFactory.decodeStream(is, null, opts);
    try {
      is.close();
    } catch (IOException e) {
      finish();
      return;
    }
    
    // The full-size dimensions are saved before downsampling, so the crop view receives both the
    // smaller bitmap and the original size.
    int origWidth = opts.outWidth;
    int origHeight = opts.outHeight;

    opts.inJustDecodeBounds = false;
    
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The screen's pixel size serves as the requested size for the sample factor.
    opts.inSampleSize = calculateInSampleSize(opts, metrics.widthPixels, metrics.heightPixels);
    
    try {
      is = getContentResolver().openInputStream(inputUri);
    } catch (FileNotFoundException e) {
      finish();
      return;
    }

    Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
    try {
      is.close();
    } catch (IOException e) {
      finish();
      return;
    }

    // An undecodable image yields null and finishes the activity without a message.
    if (bm == null) {
      finish();
    }
    else {
      imageCropView.setBitmap(bm, origWidth, origHeight, rotation);
    }
  }
  
  /**
   * The cropped bitmap from the view, produced with argument 640, is written at JPEG quality 80.
   * An IOException is rethrown unchecked, so a write failure is not handled in this method.
   */
  public void confirmCrop() {
    try {
      OutputStream os = getContentResolver().openOutputStream(outputUri);
      Bitmap bm = imageCropView.createResultBitmap(640);
      bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
      os.close();
      setResult(RESULT_OK);
      finish();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
}

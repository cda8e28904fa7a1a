/*
 * Shows one image full screen. The image is described by a JSON object passed as the "image"
 * string extra. getData parses the extra during onCreate and, if it is missing or invalid, shows a
 * toast and finishes. initView loads the object's "url" into imageView and attaches a
 * PhotoViewAttacher, which adds zoom and pan, once the bitmap has loaded.
 */
package is.move.ltbl.pipi.activites;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.actionbarsherlock.view.Window;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import is.move.ltbl.pipi.R;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends BaseActivity {
  
  @SuppressWarnings("unused")
  private static final String TAG = ImageViewActivity.class.getSimpleName();
  
  PhotoViewAttacher mAttacher;
  JSONObject mImage;
  ImageView imageView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // no title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Full-screen and no-title must be set on the window before super.onCreate.
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    getData();
  }
  
  public void initView() {
    if (mImage != null) {
      setupImageView(mImage);
    }
  }
  
  public void setupImageView(JSONObject image) {
    try {
      String url = image.getString("url");
      // Only loading completion is acted on; start, failure and cancel are ignored.
      fetchImageToImageView(url, imageView, new ImageLoadingListener(){

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
            FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
            Bitmap loadedImage) {
          // A later completion refreshes the existing attacher instead of attaching a second one
          // to the same view.
          if(mAttacher != null){
            mAttacher.update();
          } else {
            mAttacher = new PhotoViewAttacher(imageView);
          }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }});
    }
    catch (JSONException e) {
      handleJSONException(e);
    }
  }
  
  public void getData() {
    String imageStr = getIntent().getStringExtra("image");
    if (imageStr != null) {
      try {
        mImage = new JSONObject(imageStr);
      }
      catch (JSONException e) {
        handleJSONException(e);
      }
    }
    
    // mImage is assigned only on a successful parse, so this catches both a missing extra and
    // invalid JSON.
    if (mImage == null) {
      toastAlert(R.string.dialog_wrongargument);
      finish();
    }
  }
}

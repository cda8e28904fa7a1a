/*
 * Posts a photo, either new to a group or as a reply to another photo, and hands the server's
 * answer back to the calling screen. onCreate reads the target from the intent's data path and the
 * image source from an extra. On first creation it then either crops an image passed as
 * EXTRA_STREAM or opens the camera or gallery picker. The base class reports back through
 * onImageReceived, onImageCancelled or onImageFailed: a received image is stored and posted at
 * once, and a cancel or failure ends the screen. The isUploadingNow flag, guarded by this object's
 * lock, is set by startUpload and cleared when postPhoto ends.
 */
package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadActivity extends BaseActivityWithCamera {
    private static final String TAG = "PhotoUploadActivity";

    final int REQ_LOCATION_AND_PLACE = 201;

    String gid;
    String pid;
    int imageSource;

    Uri imageFile = null;
    boolean isUploadingNow = false;
    ImageView uploadedPhotoImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Shared.trackScreen(app, "PhotoUploadActivity");

        // Find group id or album id
        Intent intent = getIntent();
        Uri url = intent.getData();
        // The path decides the target: "upload/{gid}" posts a new photo to group gid, and
        // "reply/{gid}/{pid}" replies to photo pid in that group. For example, path /reply/g1/p9
        // gives gid g1 and pid p9. Any other shape or segment count is refused.
        List<String> segments = url.getPathSegments();

        if (segments.size() == 2 && segments.get(0).equals("upload")) {
            this.gid = segments.get(1);
            this.pid = null;
        } else if (segments.size() == 3 && segments.get(0).equals("reply")) {
            this.gid = segments.get(1);
            this.pid = segments.get(2);
        } else {
            alert(R.string.dialog_badaccess, true);
            return;
        }

        // Only the camera or the gallery is accepted as the image source. A missing extra counts as the camera.
        imageSource = intent.getIntExtra("image-source", SOURCE_CAMERA);
        if (imageSource != SOURCE_CAMERA  &&  imageSource != SOURCE_GALLERY) {
            alert(R.string.dialog_badaccess, true);
            return;
        }

        Log.i(TAG, "PhotoUploadActivity: gid=" + gid + " pid=" + pid + " uid=" + uid);

        // Creating the view
        setContentView(R.layout.photoupload);

        // Runs only on first creation, so a recreated screen does not reopen the picker or count
        // another visit.
        if (savedInstanceState == null) {
            // This local shadows the field, which is set only when the base class calls
            // onImageReceived.
            Uri imageFile = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageFile == null) {
                reopenImageRetrieveMenu(imageSource);
            } else {
                cropImageFromUri(imageFile);
            }

            // send visit event
            Shared.getMPMetrics(this).track("visit_photo_upload", null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setHomeAsUp();
        setTitle(R.string.cropandresizeimage);
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.menu_photo_modify, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    void onImageReceived(Uri image) {
        // Posts straight away without startUpload's flag check; postPhoto still clears the flag
        // when it ends.
        imageFile = image;
        postPhoto();
    }

    protected void updateImageViewDelayed() {
        final int displayWidth = uploadedPhotoImage.getWidth();
        if (displayWidth == 0) {
            updateImageViewDelayed();
            return;
        } else {
            fetchImageToImageView(imageFile, uploadedPhotoImage, displayWidth);
        }
    }

    @Override
    void onImageCancelled() {
        super.onImageCancelled();
        finish();
    }

    @Override
    void onImageFailed(int code) {
        super.onImageFailed(code);
        finish();
    }

    public void startUpload() {
        // postPhoto runs while this lock is held, so a caller on another thread waits until the
        // upload ends. The flag is cleared inside postPhoto by re-entering the same lock, which
        // Java allows for the owning thread.
        synchronized (this) {
            if (!isUploadingNow) {
                isUploadingNow = true;
                postPhoto();
            }
        }
    }

    protected void postPhoto() {
        try {
            // With no image received there is nothing to send; the outer finally still clears the
            // flag.
            if (imageFile == null) {
                alert(R.string.dialog_failedtopostphoto);
                return;
            }

            InputStream photoStream = getImageStream(imageFile);
            // A null stream ends the attempt quietly, with no alert from this method.
            if (photoStream == null) {
                return;
            }

            try {
                startProgress(R.string.dialog_postingphoto, false);

                // For a reply, pid "p9" gives "/p/p9/reply" and the group field is sent as null.
                // For a new photo, gid "g1" gives "/p" with group "g1".
                String url = (pid != null) ? "/p/" + pid + "/reply" : "/p";

                // The three parallel arrays describe one part named "image", of type image/jpeg,
                // with photoStream as its body; token authenticates the request.
                JSONObject response = APIHelper.requestPostMultipart(
                        url,
                        new String[] {
                                "group", (pid != null ? null : gid),
                        },
                        new String[] { "image" },
                        new String[] { "image/jpeg" },
                        new InputStream[] { photoStream },
                        token);

                endProgress();

                JSONObject photo = response.getJSONObject("photo");
                // The response must hold photo.id. This local pid is the new photo's id and
                // shadows the pid field being replied to.
                String pid = photo.getString("id");

                // The caller receives gid, the new photo's id, the image Uri and the raw response
                // JSON.
                Intent intent = new Intent();
                intent.putExtra("gid", gid);
                intent.putExtra("pid", pid);
                intent.putExtra("imageFile", imageFile);
                intent.putExtra("data", response.toString());
                setResult(RESULT_OK, intent);
                finish();

            } catch (APIException ex) {
                handleAPIException(ex);

            } catch (JSONException ex) {
                handleJSONException(ex);

            } finally {
                // Closes the progress dialog even when an exception skips the endProgress call
                // above.
                endProgress();
            }

        } finally {
            synchronized (this) {
                isUploadingNow = false;
            }
        }
    }

    /**
     * Builds the intent for the next screen: "photo/g1/p9" after a reply and "album/g1" after a
     * new upload. CLEAR_TOP with SINGLE_TOP reuses an existing instance of that screen and drops
     * the screens above it, instead of stacking a new copy.
     */
    Intent getReturnIntent() {
        // If the pid is not null, go to the replied photo, otherwise to the
        // album where the photo was uploaded.
        String returnPath = (pid != null) ? "photo/" + gid + "/" + pid : "album/" + gid;
        Intent intent = getNextIntent(returnPath);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}

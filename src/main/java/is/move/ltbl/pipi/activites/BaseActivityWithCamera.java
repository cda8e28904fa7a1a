/*
 * Runs the image-acquisition flow for activities that need a picture. A menu choice starts the
 * camera or the gallery picker, and onActivityResult routes each result by request code. The
 * chosen image either goes to ImageCropActivity for a square 640x640 JPEG or goes straight to the
 * subclass's onImageReceived. The crop flag, the last source and the temporary file paths are
 * written before an activity launches and read when its result returns, so they are saved to and
 * restored from the instance state. cleanupImages deletes the recorded temporary files, at the
 * latest in onDestroy.
 */
package is.move.ltbl.pipi.activites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.Shared;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class BaseActivityWithCamera extends BaseActivityWithSidebar {

    /**
     * Request codes that tell onActivityResult which launched activity is returning.
     */
    final int REQ_CAPTURE_IMAGE = 100;
    final int REQ_PICK_IMAGE = 101;
    final int REQ_RESCALE_IMAGE = 102;

    private static final String TAG = "BaseActivityWithCamera";
    final String photoFileName = "photo.jpg";

    /**
     * Id of the managed image-source dialog built in onCreateDialog.
     */
    private static final int DIALOG_IMAGE_RETRIEVE = 12345;

    public static final int SOURCE_CAMERA = 0;
    public static final int SOURCE_GALLERY = 1;

    /**
     * SOURCE_CAMERA or SOURCE_GALLERY once a source has been launched, and -1 before that.
     * Subclasses can pass it to reopenImageRetrieveMenu.
     */
    protected int lastSource = -1;

    /**
     * When true, a picked or captured image goes through the crop step before onImageReceived.
     */
    private boolean crop;
    
    private File storedImageFile;
	private File rescaledImageFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key means no file was recorded, so the field stays null.
            String tmp = savedInstanceState.getString("storedImageFile");
        	storedImageFile = tmp == null ? null : new File(tmp);
            tmp = savedInstanceState.getString("rescaledImageFile");
            rescaledImageFile = tmp != null ? new File(tmp) : null;
        	crop = savedInstanceState.getBoolean("crop");
        	lastSource = savedInstanceState.getInt("lastSource");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

      // Save UI state changes to the savedInstanceState.
      // This bundle will be passed to onCreate if the process is
      // killed and restarted.
      super.onSaveInstanceState(savedInstanceState);
      if (storedImageFile != null) {
          savedInstanceState.putString("storedImageFile", storedImageFile.getAbsolutePath());
      }
      if (rescaledImageFile != null) {
    	  savedInstanceState.putString("rescaledImageFile", rescaledImageFile.getAbsolutePath());
      }
      savedInstanceState.putBoolean("crop", crop);
      savedInstanceState.putInt("lastSource", lastSource);
    }

    void initiateCamera() {
        final File dir = Shared.getPhotoDir();
        // Shows an error and launches nothing if the photo directory is missing and cannot be
        // created.
        if (!dir.exists() && !dir.mkdirs()) {
            alert(R.string.dialog_failedtocreatedirectory);
        } else {
            lastSource = SOURCE_CAMERA;
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // tmp file
            final Uri outputFileUri = getPhotoFileUri(photoFileName);

            // The camera writes to this fixed name, so each capture replaces the previous
            // photo.jpg. The result handler rebuilds the same Uri instead of reading the returned
            // intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(intent, REQ_CAPTURE_IMAGE);
        }
    }

    void pickImage() {
        lastSource = SOURCE_GALLERY;
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");

        startActivityForResult(intent, REQ_PICK_IMAGE);
    }

    void launchCrop(Uri u) {
    	// Each crop gets a new temporary output file. The REQ_RESCALE_IMAGE result hands it to
    	// onImageReceived, and cleanupImages deletes it.
    	rescaledImageFile = Shared.getTemporaryFile();
		Intent intent = getNextIntentFromClass(ImageCropActivity.class);
		intent.setDataAndType(u, "image/*");
		// Asks for a scaled 640 by 640 output at a 1:1 aspect, written as JPEG to the temporary
		// file.
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 640);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(rescaledImageFile));
		intent.putExtra("outputFormat", "JPEG");
		startActivityForResult(intent, REQ_RESCALE_IMAGE);
    }
    
    void onImageCancelled() {
    }
    
    void onImageFailed(int resultCode) {
    	Log.w(TAG, "onImageFailed with resultCode=" + resultCode);
        toastAlert(R.string.dialog_imagecaptureerror);
    }

    void onImagePicked(Uri u) {
    	if (crop) {
    		launchCrop(u);
    	} else {
    		onImageReceived(u);
    	}
    }
    
    /**
     * Returns null, after a toast, when the Uri cannot be opened. Callers must check for null and
     * are left holding the open stream.
     */
    protected InputStream getImageStream(Uri u) {
        InputStream istr = null;
        try {
            istr = getContentResolver().openInputStream(u);
        } catch (FileNotFoundException e) {
            toastAlert(R.string.dialog_imagesaveerror);
        }
        return istr;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The image sits at the Uri that was passed as EXTRA_OUTPUT, so data is not read
                // here.
                final Uri u = getPhotoFileUri(photoFileName);
                Log.d(TAG, "capture success, uri=" + u);
                // The capture file is recorded only when saveOriginal is off, which makes
                // cleanupImages delete it later.
                if (!saveOriginal) {
                	storedImageFile = new File(u.getPath());
                }
                onImagePicked(u);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "capture canceled");
                onImageCancelled();
            } else {
                Log.d(TAG, "capture failed");
                onImageFailed(resultCode);
            }
        } else if (requestCode == REQ_PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The gallery returns the chosen item's content Uri in the result intent.
                final Uri u = data.getData();
                Log.d(TAG, "pick success, uri=" + u);
                onImagePicked(u);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "pick canceled");
                onImageCancelled();
            } else {
                Log.d(TAG, "pick failed");
                onImageFailed(resultCode);
            }
        } else if (requestCode == REQ_RESCALE_IMAGE) {
        	if (resultCode == Activity.RESULT_OK) {
        		// After cropping, the subclass receives the temporary file written by the crop
        		// activity, not the original image.
        		onImageReceived(Uri.fromFile(rescaledImageFile));
        	} else if (resultCode == Activity.RESULT_CANCELED) {
                onImageCancelled();
            } else {
                onImageFailed(resultCode);
            }
        }
    }
    
    /**
     * Each subclass implements this to consume the final image Uri.
     */
    abstract void onImageReceived(Uri u);

    public void cleanupImages() {
    	// The fields are set to null after deletion, so a second call, such as an explicit one
    	// followed by onDestroy, does nothing.
    	if (storedImageFile != null) {
    		storedImageFile.delete();
    		storedImageFile = null;
    	}
    	if (rescaledImageFile != null) {
    		rescaledImageFile.delete();
    		rescaledImageFile = null;
    	}
    }
        
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	cleanupImages();
    }
    
    public void openImageRetrieveMenu() {
    	openImageRetrieveMenu(true);
    }
    
    public void openImageRetrieveMenu(boolean crop) {
    	this.crop = crop;
    	showDialog(DIALOG_IMAGE_RETRIEVE);
    }
    
    public void reopenImageRetrieveMenu(int source) {
    	reopenImageRetrieveMenu(source, true);
    }
    
    /**
     * Skips the menu and launches the given source directly: 0 starts the camera and 1 the
     * gallery. Any other value launches nothing.
     */
    public void reopenImageRetrieveMenu(int source, boolean crop) {
    	this.crop = crop;
    	onImageRetrieveMenu(source);
    }
    public void cropImageFromUri(Uri u) {
    	cropImageFromUri(u, true);
    }
    /**
     * Enters the flow at the picked-image step with an existing Uri, cropping first when crop is
     * true.
     */
    public void cropImageFromUri(Uri u, boolean crop) {
    	this.crop = crop;
    	onImagePicked(u);
    }
    
    protected void onImageRetrieveMenu(int which) {
		if (which == 0) {
			initiateCamera();
		}
		else if (which == 1) {
			pickImage();
		}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	// Menu position 0 starts the camera and 1 the gallery, the same numbering as SOURCE_CAMERA
    	// and SOURCE_GALLERY. Cancelling the dialog calls onImageCancelled.
    	if (id == DIALOG_IMAGE_RETRIEVE) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.imageretrievemenu);
        	builder.setItems(R.array.imageretrievemenu, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			onImageRetrieveMenu(which);
        		}
        	});
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onImageCancelled();
				}
			});
            hideSoftKeyboard();
        	dialog = builder.create();
        }
    	else {
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
    
    /**
     * Gets the Uri for the given filename in the public pictures directory.
     */
    public Uri getPhotoFileUri(String fileName) {
        // A failure to create the directory is only logged, and the Uri is returned anyway. For
        // example, "photo.jpg" maps to Pictures/BaseActivityWithCamera/photo.jpg.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BaseActivityWithCamera");

        // exist ?
        if (!mediaStorageDir.exists()) {
            // create !
            if (!mediaStorageDir.mkdirs())
                Log.d(TAG, "failed to create directory");
        }

        return Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator + fileName));
    }
}

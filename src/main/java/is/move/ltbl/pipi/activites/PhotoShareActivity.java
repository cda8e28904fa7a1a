/*
 * Handles an ACTION_SEND share that carries an image stream: it fetches the user's groups, lets
 * the user pick one in a dialog and passes the URI to the upload screen for that group. When the
 * upload returns OK with gid and pid, that photo's screen opens. The activity finishes after any
 * upload result or when the group dialog is cancelled.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Room;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoShareActivity extends BaseActivity {

    private static final String TAG = "PhotoShareActivity";

    private static final int REQ_UPLOAD_FINISHED = 400;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        Intent intent = getIntent();

        if (!Intent.ACTION_SEND.equals(intent.getAction())) {
            alert(R.string.dialog_badaccess, true);
            return;
        }

        Bundle extras = intent.getExtras();
        // The shared image must arrive as EXTRA_STREAM; without extras or without that key the
        // bad-access alert is shown.
        if (extras == null || !extras.containsKey(Intent.EXTRA_STREAM)) {
            alert(R.string.dialog_badaccess, true);
            return;
        }

        Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
        launchAlbumList(uri);
    }

    protected void launchAlbumList(final Uri uri) {
        final ArrayList<String> groupNames = new ArrayList<String>();
        final ArrayList<String> groupIds = new ArrayList<String>();

        try {
            startProgress(R.string.dialog_readingalbumlist, true);
            // Group names and ids are filled in the same order, so the dialog position which maps
            // to the id at the same index; each name is also cached by id.
            JSONObject json = APIHelper.requestGet("/u/me/groups", token);
            JSONArray groups = json.getJSONObject("list").getJSONArray("elements");
            endProgress();
            for (int i = 0, ngroups = groups.length(); i < ngroups; i++) {
                Room room = Room.fromJSON(groups.getJSONObject(i));
                app.setCachedGroupName(room.getId(), room.getName());
                groupNames.add(room.getName());
                groupIds.add(room.getId());
            }
        } catch (APIException e) {
            handleAPIException(e, true);
            return;
        } catch (JSONException e) {
            handleJSONException(e, true);
            return;
        } finally {
            endProgress();
        }

        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread.
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PhotoShareActivity.this);
                    builder.setTitle(R.string.albumlistmenu);
                    builder.setItems(groupNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getNextIntent("upload/" + groupIds.get(which));
                                // Tells the upload screen to treat the shared URI as a gallery
                                // image.
                                intent.putExtra("image-source", BaseActivityWithCamera.SOURCE_GALLERY);
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivityForResult(intent, REQ_UPLOAD_FINISHED);
                            }
                        });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                    hideSoftKeyboard();
                    // show can throw when the activity window is no longer valid; the failure is
                    // logged rather than crashing.
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                        Log.w(TAG, "cannot display AlertDialog", e);
                    }
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_UPLOAD_FINISHED) {
            if (resultCode == RESULT_OK) {
                String gid = data.getStringExtra("gid");
                String pid = data.getStringExtra("pid");
                // Opens the photo only when both ids come back; otherwise the flow simply ends.
                if (gid != null && pid != null) {
                    Intent intent = getNextIntent("photo/" + gid + "/" + pid, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            // Finishes whatever the result code, so a cancelled upload also ends the share flow.
            finish();
        }
    }
}

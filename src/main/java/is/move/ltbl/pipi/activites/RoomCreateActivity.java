/*
 * Builds up the form state in several steps. onImageReceived stores the picked cover Uri and
 * previews it. onActivityResult replaces members with the list returned under roomies and shows
 * their names. roomCreateButtonClicked opens the picture stream and passes it, with the trimmed
 * name, to createRoom. createRoom sends one request to create the room and a second for a photo
 * view of it, keeping a progress dialog open across both.
 */
package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.models.Room;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Creates a group room from a name, an optional cover picture and the roomies picked with
 * SelectMemberActivity, then opens its conversation.
 */
public class RoomCreateActivity extends BaseActivityWithCamera {
	private static final String TAG = RoomCreateActivity.class.getSimpleName();
	/**
	 * Request code that onActivityResult matches to recognize a result from SelectMemberActivity.
	 */
	static final int REQ_SELECT_MEMBER = 200;

	EditText roomNameText;
	ImageView roomCoverImage;
	TextView roomMembersLabel;
	Uri imageFile;
	/**
	 * Empty until a selection returns, so a room created before that sends no uids[] entries.
	 */
	ArrayList<User> members = new ArrayList<User>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Shared.trackScreen(app, TAG);
		setHomeAsUp();
		setTitle(R.string.createroom);
		setContentView(R.layout.room_create);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void roomCoverImageClicked() {
		openImageRetrieveMenu();
	}

	void onImageReceived(Uri file) {
		imageFile = file;
		fetchImageToImageView(file, roomCoverImage, roomCoverImage.getWidth());
	}

	public void roomMembersLabelClicked() {
		startActivityForResult(new Intent(this, SelectMemberActivity.class), REQ_SELECT_MEMBER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_SELECT_MEMBER && resultCode == RESULT_OK) {
			// Each OK result replaces the previous pick rather than adding to it. Three members
			// show as A, B, C, with separators only between names.
			members = data.getParcelableArrayListExtra("roomies");
			StringBuilder names = new StringBuilder();
			for (User member : members) {
				names.append(names.length() == 0 ? "" : ", ").append(getDisplayName(member));
			}
			roomMembersLabel.setText(names);
		}
	}

	public void roomCreateButtonClicked() {
		InputStream is = null;
		// A picked picture that cannot be read stops here; getImageStream has already alerted.
		if (imageFile != null) {
			is = getImageStream(imageFile);
			if (is == null) {
				return;
			}
		}
		createRoom(roomNameText.getText().toString().trim(), is);
	}

	/**
	 * Without a picture the room gets stock cover 2, as the 1:1 rooms do.
	 */
	protected void createRoom(String name, InputStream image) {
		// Keys and values alternate in one list. For example, name Trip with no picture and two
		// members gives name, Trip, image, 2, perm, manage, uids[], id1, uids[], id2.
		ArrayList<String> params = new ArrayList<String>();
		params.add("name");
		params.add(name);
		if (image == null) {
			params.add("image");
			params.add("2");
		}
		params.add("perm");
		params.add("manage");
		for (User member : members) {
			params.add("uids[]");
			params.add(member.getId());
		}
		try {
			startProgress(R.string.dialog_creatingroom, true);
			Room room = APIHelper.createRoom(image, params.toArray(new String[0]), token);
			Photo photo = APIHelper.createPhotoView(room.getId(), token);
			// Opens the new room at its photo view, then finishes this screen so that back does
			// not return to the form.
			startActivity(getNextIntent("photo/" + room.getId() + "/" + photo.getId() + "?from=stream"));
			finish();
		} catch (APIException e) {
			handleAPIException(e);
		} catch (JSONException e) {
			handleJSONException(e);
		} finally {
			// Placed in finally so the progress dialog closes whether the requests succeed or
			// throw.
			endProgress();
		}
	}
}

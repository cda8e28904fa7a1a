/*
 * Lists the user's albums fetched from "/u/me/groups" and, on a tap, offers a menu to rename the
 * album, upload a new album image, open its members screen, or leave it. The tapped album's id is
 * kept in gid, and the rename, leave and image-upload paths all read it later, so any menu action
 * must come after settingsMenuListClicked. Each change posts to the server and updates the
 * app-wide group-name cache. Rename and leave then reload the list through refreshGroupList, which
 * swaps the adapter's backing list on the UI thread.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Room;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumSettingsActivity extends BaseActivityWithCamera {

	/**
	 * Backing list read by the adapter. refreshGroupList replaces it with a new list rather than
	 * editing it in place.
	 */
	List<Room> rooms = new ArrayList<Room>();
	BaseAdapter settingsMenuAdapter;
	ListView settingsMenuList;
	/**
	 * Id of the album tapped last. It is set in settingsMenuListClicked and is the target of every
	 * later server call in this class.
	 */
	String gid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setTitle(R.string.albumsettings);
		setHomeAsUp();
		
		settingsMenuAdapter = new BaseAdapter() {
			@Override
			public Object getItem(int index) {
				return rooms.get(index);
			}
			
			@Override
			public int getCount() {
				return rooms.size();
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				// Reuses convertView when the list offers one. A new row is simple_list_item_1,
				// whose root is a TextView, and the cast below relies on that.
				if (convertView == null) {
					view = getLayout(android.R.layout.simple_list_item_1);
				}
				else {
					view = convertView;
				}
				((TextView) view).setText(rooms.get(position).getName());
				return view;
			}
		};

		settingsMenuList.setAdapter(settingsMenuAdapter);

		refreshGroupList();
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

	protected void refreshGroupList() {
		// Rooms are collected into a separate list so the adapter keeps its old contents until the
		// swap below. If the request fails or the JSON is bad, the method returns early and the
		// list on screen stays unchanged.
		final List<Room> newRooms = new ArrayList<Room>();		
		
		try {
			startProgress(R.string.dialog_readingalbumlist, true);

			JSONObject obj;
			obj = APIHelper.requestGet("/u/me/groups", token);
			endProgress();

			// Expects a response shaped like {"list": {"elements": [...]}}. Each element becomes a
			// Room, and its name is cached by id.
			obj = obj.getJSONObject("list");
			JSONArray arr = obj.getJSONArray("elements");
			for (int i =0; i < arr.length(); i++) {
				Room room = Room.fromJSON(arr.getJSONObject(i));
				app.setCachedGroupName(room.getId(), room.getName());
				newRooms.add(room);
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
		
		// The swap and notifyDataSetChanged run on the UI thread, where the adapter reads rooms.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rooms = newRooms;
				settingsMenuAdapter.notifyDataSetChanged();
			}
		});
	}

	public void settingsMenuListClicked(int position) {
		final Room room = rooms.get(position);
		// An album with exactly one member gets the alternate menu array. When it is left, the
		// removal wording is shown instead of the leave wording.
		final boolean soleMember = (room.getNmembers() == 1);
		gid = room.getId();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.albumsettingsmenu);
		builder.setItems(soleMember ? R.array.albumsettingsmenu1p : R.array.albumsettingsmenu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Menu positions: 0 renames, 1 picks a new album image, 2 opens the members screen
				// for gid, and 3 leaves or removes the album.
				if (which == 0) {
					changeGroupName(room.getName());
				}
				else if (which == 1) {
					openImageRetrieveMenu();
				}
				else if (which == 2) {
					startActivity(getNextIntent("roomies/" + gid));
				}
				else if (which == 3) {
					leaveAlbum(soleMember);
				}
			}
		});
		hideSoftKeyboard();
		builder.create().show();
	}
	
	protected void changeGroupName(String name) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View textEntryView = inflater.inflate(R.layout.settingsnewgroupname, (ViewGroup) findViewById(R.id.newGroupNameDialog));
		final TextView newGroupNameText = (TextView) textEntryView.findViewById(R.id.newGroupNameText);
		// Prefills the field with the current name. The cancel button's listener does nothing, so
		// cancelling just closes the dialog.
		newGroupNameText.setText(name);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(textEntryView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/* User clicked OK so rename the album */
				changeGroupNameTo(newGroupNameText.getText().toString());
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	
	public void changeGroupNameTo(String newname) {
		try {
			startProgress(R.string.dialog_changingalbumname, false);
			
			// The cached name is cleared before the request and set only after it succeeds. A
			// failed rename therefore leaves no name cached for gid rather than a stale one.
			app.setCachedGroupName(gid, null);
			APIHelper.requestPost("/g/" + gid, new String[] { "name", newname }, token);
			app.setCachedGroupName(gid, newname);
			
			endProgress();
			
			toastAlert(R.string.dialog_changedalbumname);
		} catch (APIException e) {
			handleAPIException(e);
			// Returning here skips the list reload when the server call fails.
			return;
		} finally {
			endProgress();
		}
		
		refreshGroupList();
	}
	
	public void leaveAlbum(final boolean soleMember) {
		AlertDialog dialog = commonViews.createConfirmationDialog(
				getText(soleMember ? R.string.dialog_albumremovalconfirmation : R.string.dialog_albumleaveconfirmation),
				getText(soleMember ? R.string.dialog_proceedalbumremoval : R.string.dialog_proceedalbumleave),
				getText(soleMember ? R.string.confirmalbumremoval : R.string.confirmalbumleave),
				getText(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doLeaveAlbum(soleMember);
					} 
				},
				null);
		hideSoftKeyboard();
		dialog.show();
	}
	
	protected void doLeaveAlbum(boolean soleMember) {
		try {
			startProgress(soleMember ? R.string.dialog_removingalbum : R.string.dialog_leavingalbum, false);
			app.setCachedGroupName(gid, null);
			// Leaving sets the current user's (uid) permission on the album to "none". soleMember
			// changes only the texts shown, not the request.
			APIHelper.requestPost("/g/" + gid + "/members", new String[] { "member", uid, "perm", "none" }, token);
			endProgress();
			toastAlert(soleMember ? R.string.dialog_removedalbum : R.string.dialog_leftalbum);
		} catch (APIException e) {
			handleAPIException(e);
			return;
		} finally {
			endProgress();
		}
		refreshGroupList();
	}

	@Override
	void onImageReceived(Uri u) {
		// getImageStream returns null after showing its own error toast, so nothing is sent in
		// that case.
		InputStream istr = getImageStream(u);
		if (istr != null) {
			try {
				startProgress(R.string.dialog_changingalbumimage);
				// Uploads the stream as a single multipart part named "image", typed image/jpeg,
				// with no plain fields. The list is not reloaded afterwards.
				APIHelper.requestPostMultipart("/g/" + gid, new String[] {}, new String[] { "image" }, new String[] { "image/jpeg" }, new InputStream[] { istr }, token);
				toastAlert(R.string.dialog_changedalbumimage);
				endProgress();
			} catch (APIException e) {
				handleAPIException(e);
			} finally {
				endProgress();
			}
		}
	}
}

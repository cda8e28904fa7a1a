/*
 * Shows the user's rooms in a list reloaded from the server on every resume, sorted by latest
 * activity, with an unread mark taken from stored footprints. LoadRoomsTask fetches and sorts on a
 * background thread and swaps the shared rooms list in on the UI thread, and RoomAdapter reads
 * that same field for each row. gotoChatRoom opens a room by creating a photo view for it.
 * createOneToOneRoom and createRoom both end in gotoChatRoom once the room is found or created.
 */
package is.move.ltbl.pipi.fragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.models.Room;
import is.move.ltbl.pipi.models.RoomFootPrint;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rooms home list: the user's rooms, newest activity first. Tapping a room opens its
 * conversation.
 */
public class RoomsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = RoomsFragment.class.getSimpleName();

	ListView roomList;
	RoomAdapter adapter;
	/**
	 * Replaced as a whole after each load, never edited in place. It starts empty, so the list and
	 * the 1:1 lookup see no rooms until the first load ends.
	 */
	List<Room> rooms = new ArrayList<Room>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rooms_fragment, container, false);
		roomList = (ListView) view.findViewById(R.id.roomList);
		adapter = new RoomAdapter();
		roomList.setAdapter(adapter);
		roomList.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh task runs on every resume, so returning to the screen refreshes the list.
		new LoadRoomsTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		gotoChatRoom((Room) adapter.getItem(position));
	}

	/**
	 * Reads the rooms with their members, so a 1:1 room can be found again.
	 */
	class LoadRoomsTask extends AsyncTask<Void, Void, List<Room>> {
		@Override
		protected List<Room> doInBackground(Void... params) {
			try {
				JSONObject response = APIHelper.requestGet("/u/me/groups", new String[] { "members", "1" }, activity.token);
				JSONArray elements = response.getJSONObject("list").getJSONArray("elements");
				List<Room> result = new ArrayList<Room>();
				for (int i = 0; i < elements.length(); i++) {
					JSONObject element = elements.getJSONObject(i);
					Room room = Room.fromJSON(element, element);
					activity.app.setCachedGroupName(room.getId(), room.getName());
					result.add(room);
				}
				// Newest first: with rhs at 200 and lhs at 100, Long.compare(200, 100) is
				// positive, so the room at 200 sorts ahead.
				Collections.sort(result, new Comparator<Room>() {
					@Override
					public int compare(Room lhs, Room rhs) {
						return Long.compare(rhs.getLastActivityAt(), lhs.getLastActivityAt());
					}
				});
				return result;
			} catch (APIException e) {
				// On failure the handlers run on this background thread and null is returned, so
				// onPostExecute keeps the old list.
				activity.handleAPIException(e);
			} catch (JSONException e) {
				activity.handleJSONException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Room> result) {
			if (result != null) {
				rooms = result;
				adapter.notifyDataSetChanged();
			}
		}
	}

	class RoomAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rooms.size();
		}

		@Override
		public Object getItem(int position) {
			return rooms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.roomitem, parent, false);
			}
			// The row view is inflated once and reused through convertView; every field below is
			// reset, so a recycled row shows no stale data.
			Room room = rooms.get(position);
			((TextView) view.findViewById(R.id.roomNameLabel)).setText(room.getName());
			((TextView) view.findViewById(R.id.roomMetaLabel)).setText(getString(R.string.npersons, room.getNmembers()));
			((TextView) view.findViewById(R.id.roomTimeLabel)).setText(activity.timeSince(room.getLastActivityAt()));
			// Unread when the room was active after the footprint its conversation last left, or
			// when it has none.
			Realm realm = Realm.getInstance(activity);
			// A Realm instance is opened per row and closed in finally, even if the query throws.
			try {
				RoomFootPrint footPrint = realm.where(RoomFootPrint.class).equalTo("roomId", room.getId()).findFirst();
				boolean unread = footPrint == null || room.getLastActivityAt() > footPrint.getTimestamp();
				view.findViewById(R.id.roomUnreadMark).setVisibility(unread ? View.VISIBLE : View.GONE);
			} finally {
				realm.close();
			}
			try {
				// A JSON error from the cover image only goes to the handler; the row is still
				// returned with its text set.
				activity.fetchImageToImageView(room.getCoverImage(), (ImageView) view.findViewById(R.id.roomCoverImage));
			} catch (JSONException e) {
				activity.handleJSONException(e);
			}
			return view;
		}
	}

	/**
	 * Opens the room's conversation photo. Runs off the UI thread.
	 */
	public void gotoChatRoom(Room room) {
		try {
			Photo photo = APIHelper.createPhotoView(room.getId(), activity.token);
			// For room 7 and new photo 42 the path is photo/7/42?from=stream.
			startActivity(activity.getNextIntent("photo/" + room.getId() + "/" + photo.getId() + "?from=stream"));
		} catch (APIException e) {
			activity.handleAPIException(e);
		} catch (JSONException e) {
			activity.handleJSONException(e);
		}
	}

	/**
	 * Opens the 1:1 room with the partner, creating it when none is loaded.
	 */
	public void createOneToOneRoom(User partner) {
		// Only rooms loaded so far are searched, and only those with exactly two members and a
		// member list, so before the first load a new room is always created.
		for (Room room : rooms) {
			if (room.getNmembers() == 2 && room.getMembers() != null) {
				for (User member : room.getMembers()) {
					if (partner.getId().equals(member.getId())) {
						gotoChatRoom(room);
						return;
					}
				}
			}
		}
		// With no match, a room named after the partner is created with no cover picture.
		createRoom(partner.getName(), partner, null);
	}

	/**
	 * Creates a room with the friend, with the picture as its cover when one is given, then opens
	 * it. Runs off the UI thread.
	 */
	public void createRoom(String roomName, User friend, Uri imageUri) {
		InputStream is = null;
		if (imageUri != null) {
			try {
				is = activity.getContentResolver().openInputStream(imageUri);
			} catch (FileNotFoundException e) {
				activity.toastAlert(R.string.dialog_imagesaveerror);
				return;
			}
		}
		// Flat key/value pairs: name, then image=2 only when no picture stream is sent, then
		// perm=manage and the friend's id under uids[].
		ArrayList<String> params = new ArrayList<String>();
		params.add("name");
		params.add(roomName);
		if (is == null) {
			params.add("image");
			params.add("2");
		}
		params.add("perm");
		params.add("manage");
		params.add("uids[]");
		params.add(friend.getId());
		try {
			// Started inside try so the finally always ends it, even when creation or opening
			// fails.
			activity.startProgress(R.string.dialog_creatingroom, true);
			Room room = APIHelper.createRoom(is, params.toArray(new String[0]), activity.token);
			gotoChatRoom(room);
		} catch (APIException e) {
			activity.handleAPIException(e);
		} catch (JSONException e) {
			activity.handleJSONException(e);
		} finally {
			activity.endProgress();
		}
	}
}

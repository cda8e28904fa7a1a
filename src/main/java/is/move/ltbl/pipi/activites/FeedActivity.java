/*
 * Shows the user's notification feed as a list and opens an item's path when it is tapped. setup
 * wires the refresh button, the adapter and the click handler, then does the first load. loadFeed
 * asks the server only for items newer than the first item held, and saves the newest timestamp
 * under "lastFeed". reloadData then prepends the results to mItems, which the inner adapter reads
 * directly.
 */
package is.move.ltbl.pipi.activites;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.FeedItem;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedActivity extends BaseActivity {
	private static final String TAG = "FeedActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setScreenView(R.layout.feed);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs a visit event each time the screen comes back to the foreground.
		Shared.getMPMetrics(this).track("visit_feed_list", null);
	}

	ListView mListView;
	FeedAdapter mAdapter;
	ArrayList<FeedItem> mItems = new ArrayList<FeedItem>();

	public void setup() {
		setScreenTitle(R.string.notifications);
		setBackButton();
		setRightButton(R.string.refresh, R.drawable.av_replay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFeed();
			}
		});

		mAdapter = new FeedAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header, so the clicked position indexes mItems directly.
				String path = mItems.get(position).getPath();
				if (path != null)
					startActivity(getNextIntent(path + "?from=feed"));
			}
		});

		loadFeed();
	}

	public void loadFeed() {
		// mItems keeps the newest item first, so index 0 gives the "since" bound. When the list is
		// empty, since stays null.
		String since = null;
		if (!mItems.isEmpty()) {
			FeedItem latest = mItems.get(0);
			since = "" + latest.when;
		}
		Log.d(TAG, "loadFeed: since=" + since);
		ArrayList<FeedItem> newItems = new ArrayList<FeedItem>();
		try {
			startProgress(R.string.dialog_readingfeeds, true);
			JSONObject result = APIHelper.requestGet("/u/me/feeds",
				new String[] { "merge", "inf", "since", since }, token);
			endProgress();

			JSONArray items = result.getJSONObject("list").getJSONArray("elements");
			newItems.clear();
			for (int i = 0; i < items.length(); i++)
				newItems.add(FeedItem.fromJSON(items.getJSONObject(i)));
		} catch (APIException e) {
			// On failure the method returns before touching the list or preferences. The finally
			// block still ends the progress dialog.
			handleAPIException(e, true);
			return;
		} catch (JSONException e) {
			handleJSONException(e, true);
			return;
		} finally {
			endProgress();
		}
		// The first item returned is stored as the most recent feed time.
		if (newItems.size() > 0) {
			SharedPreferences.Editor edit = Shared.getPreferences(this).edit();
			edit.putLong("lastFeed", newItems.get(0).when);
			if (!edit.commit())
				Log.w(TAG, "failed to store lastFeed");
		}
		reloadData(newItems);
	}

	public void reloadData(List<FeedItem> newItems) {
		if (!newItems.isEmpty()) {
			// New items go in front, which keeps the newest-first order that loadFeed relies on.
			mItems.addAll(0, newItems);
			mAdapter.notifyDataSetChanged();
		}
	}

	private class FeedAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FeedAdapter() {
			mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = mInflater.inflate(R.layout.feeditem, null);
			}

			FeedItem item = mItems.get(pos);

			TextView content = (TextView) v.findViewById(R.id.feed);
			TextView time = (TextView) v.findViewById(R.id.time);
			content.setText(item.getMessage(getContacts()));
			time.setText(timeSince(item.when));

			ImageView feedImage = (ImageView) v.findViewById(R.id.feedImage);
			try {
				// Shows the image of the first user in the item's who-list.
				fetchImageToImageView(item.getWhoList().get(0).getImage(),
					feedImage);
			} catch (JSONException e) {
				handleJSONException(e);
			}

			return v;
		}
	}
}

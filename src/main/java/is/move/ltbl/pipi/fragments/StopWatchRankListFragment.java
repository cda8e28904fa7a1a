/*
 * Loads one period's ranking from the server on every resume and shows rank, display name and
 * total in each row. The period comes from the fragment's arguments, set by newInstance. The
 * request runs in the background, and the rows are parsed on the UI thread into two parallel lists
 * that the adapter reads by position.
 */
package is.move.ltbl.pipi.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.views.widgets.CountingTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One period's stopwatch ranking as the server sums it: rank, name and total time per user,
 * highest first.
 */
public class StopWatchRankListFragment extends BaseFragment {

	ListView rankList;
	RankAdapter adapter;
	List<User> users = new ArrayList<User>();
	/**
	 * Kept in step with users, so totals.get(i) belongs to users.get(i).
	 */
	List<Long> totals = new ArrayList<Long>();

	/**
	 * type 0, 1 or 2: today, this week or this month.
	 */
	public static Fragment newInstance(int type) {
		StopWatchRankListFragment fragment = new StopWatchRankListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stopwatch_rank_list, container, false);
		rankList = (ListView) view.findViewById(R.id.rankList);
		adapter = new RankAdapter();
		rankList.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Needs the arguments that newInstance sets; without them getArguments() is null and this
		// throws.
		new LoadRanksTask().execute(getArguments().getInt("type"));
	}

	class LoadRanksTask extends AsyncTask<Integer, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Integer... params) {
			try {
				// The type is sent as the period parameter, so type 1 gives period=1.
				JSONObject response = APIHelper.requestGet("/stopwatch/ranks", new String[] { "period", String.valueOf(params[0]) }, activity.token);
				return response.getJSONObject("list").getJSONArray("elements");
			} catch (APIException e) {
				activity.handleAPIException(e);
			} catch (JSONException e) {
				activity.handleJSONException(e);
			}
			// Null after a handled error, which leaves the shown ranking as it was.
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray elements) {
			if (elements == null) {
				return;
			}
			try {
				// Both lists are built fresh and swapped in only when every element parses, so a
				// bad element leaves the old rows untouched and the two lists the same length.
				List<User> newUsers = new ArrayList<User>();
				List<Long> newTotals = new ArrayList<Long>();
				for (int i = 0; i < elements.length(); i++) {
					newUsers.add(User.fromJSON(elements.getJSONObject(i)));
					newTotals.add(elements.getJSONObject(i).getLong("total"));
				}
				users = newUsers;
				totals = newTotals;
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				activity.handleJSONException(e);
			}
		}
	}

	class RankAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are inflated once and reused, and all three labels are reset for each position.
			// The rank is the position plus one, so it follows the server's order and the first
			// element shows as 1.
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stopwatch_rank_item, parent, false);
			}
			((TextView) view.findViewById(R.id.rankLabel)).setText(String.valueOf(position + 1));
			((TextView) view.findViewById(R.id.rankNameLabel)).setText(activity.getDisplayName(users.get(position)));
			((CountingTextView) view.findViewById(R.id.rankTotalText)).setElapsedText(totals.get(position));
			return view;
		}
	}
}

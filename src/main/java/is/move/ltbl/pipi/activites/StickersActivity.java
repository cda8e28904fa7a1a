/*
 * Fetches the sticker list from the API with the user's token, shows each sticker image in a grid
 * and returns the tapped sticker to the calling activity as its result. setupViews creates the
 * backing list and adapter before loading, because loadStickers only appends to that list. Entries
 * missing an id or an image object are dropped while parsing.
 */
package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickersActivity extends BaseActivity {
	GridView gridView;
	private ArrayList<Sticker> stickers;

	private StickersAdapter adapter;

	public void setupViews() {
		setTitle(R.string.selectstickers);
		stickers = new ArrayList<Sticker>();
		adapter = new StickersAdapter();
		gridView.setAdapter(adapter);
		loadStickers();
	}

	public void loadStickers() {
		startProgress(R.string.dialog_readingstickerlist, true);
		try {
			JSONObject json = APIHelper.requestGet("/stickers", token);
			// The response must hold list.elements. A missing key throws JSONException and nothing
			// is added.
			JSONArray jsonstickers = json.getJSONObject("list").getJSONArray("elements");
			final ArrayList<Sticker> list = new ArrayList<Sticker>();
			for (int i = 0; i < jsonstickers.length(); i++) {
				Sticker sticker = Sticker.fromJSON(jsonstickers.getJSONObject(i));
				if (sticker != null) {
					list.add(sticker);
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// The list the adapter reads changes only here on the UI thread, and the grid
					// redraws right after.
					stickers.addAll(list);
					adapter.notifyDataSetChanged();
				}
			});
		} catch (APIException ex) {
			handleAPIException(ex);
		} catch (JSONException ex) {
			handleJSONException(ex);
		}
		// This sits outside the try, so the dialog closes after success, API errors and malformed
		// JSON alike.
		endProgress();
	}

	public void gridViewItemClicked(Sticker sticker) {
		Intent intent = new Intent();
		intent.putExtra("id", sticker.id);
		// The image goes back as JSON text, and the caller receives the id and that text together
		// with RESULT_OK.
		intent.putExtra("imageJSON", sticker.image.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	static class Sticker {
		String id;
		JSONObject image;

		static Sticker fromJSON(JSONObject json) {
			try {
				Sticker sticker = new Sticker();
				sticker.id = json.getString("id");
				sticker.image = json.getJSONObject("image");
				return sticker;
			} catch (JSONException ex) {
				return null;
			}
		}
	}

	private class StickersAdapter extends BaseAdapter {
		public int getCount() {
			return stickers.size();
		}

		public Object getItem(int pos) {
			return stickers.get(pos);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.stickersitem, parent, false);
			}
			Sticker s = (Sticker) getItem(pos);
			try {
				// The cast needs the root view of stickersitem to be an ImageView. A JSON failure
				// while fetching is ignored, and the cell is still returned.
				fetchImageToImageView(s.image, (ImageView) v);
			} catch (JSONException ex) {}
			return v;
		}
	}
}

/*
 * View utilities. They replace a view's layout params with the type its parent expects, inflate
 * layouts without a parent, make bitmap backgrounds tile, and fill a spinner with a fixed country
 * list. CountryAdapter shows each Country's toString in the platform's simple spinner layouts and
 * reuses a recycled view when one is given.
 */
package is.move.ltbl.pipi.utils;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import is.move.ltbl.pipi.views.widgets.CircleLayout;

public class ViewHelper {
	private static final String TAG = "ViewHelper";

	/**
	 * The view must already be attached, because the params type is picked from the parent. Any
	 * width or height settings from the old params are replaced, and their margins, weight or
	 * gravity are not carried over. Parents other than the three listed, or no parent at all, only
	 * log a warning.
	 */
	public static void setLayoutParams(View v, int width, int height) {
		ViewGroup.LayoutParams params;
		ViewParent parent = v.getParent();

		if (parent instanceof LinearLayout) {
			params = new LinearLayout.LayoutParams(width, height);
		} else if (parent instanceof FrameLayout) {
			params = new FrameLayout.LayoutParams(width, height);
		} else if (parent instanceof CircleLayout) {
			params = new CircleLayout.LayoutParams(width, height);
		} else {
			Log.w(TAG, "unknown layout type "
					+ parent
					+ ", setLayoutParams cannot do anything!");
			return;
		}

		v.setLayoutParams(params);
	}

	public static View inflateLayout(Context ctx, int layoutId) {
		// With a null root, the layout_ attributes on the layout's root element are not applied
		// until the view is added somewhere.
		return LayoutInflater.from(ctx).inflate(layoutId, null);
	}

	/**
	 * Only BitmapDrawable backgrounds are changed; other or missing backgrounds are left as they
	 * are.
	 */
	public static void fixBackgroundRepeat(View view) {
		Drawable bg = view.getBackground();
		if (bg != null) {
			if (bg instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg;
				bmp.mutate(); // make sure that we aren't sharing state anymore
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}

	public static void initCountrySpinner(Context ctx, Spinner spinner) {
		Country[] countries = new Country[] {
			new Country("대한민국", "KOR", "82")
		};

		spinner.setAdapter(new CountryAdapter(countries));
	}

	protected static class CountryAdapter extends BaseAdapter implements SpinnerAdapter {
		private Country[] countries;

		public CountryAdapter(Country[] countries) {
			this.countries = countries;
		}

		@Override
		public int getCount() {
			return countries.length;
		}

		@Override
		public Object getItem(int pos) {
			return countries[pos];
		}

		/**
		 * Every position returns id 0, so ids cannot tell entries apart; selection has to go by
		 * position.
		 */
		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parentView) {
			Country country = countries[pos];

			View view = convertView;
			if (convertView == null) {
				view = inflateLayout(parentView.getContext(),
						android.R.layout.simple_spinner_item);
			}

			// The cast relies on the layout root being a TextView, which holds for
			// simple_spinner_item. convertView must therefore come from this adapter.
			TextView text = (TextView) view;
			text.setText(country.toString());

			return view;
		}

		@Override
		public View getDropDownView(int pos, View convertView, ViewGroup parentView) {
			Country country = countries[pos];

			View view = convertView;
			if (convertView == null) {
				view = inflateLayout(parentView.getContext(),
						android.R.layout.simple_spinner_dropdown_item);
			}

			// Same rule as getView: the cast relies on simple_spinner_dropdown_item having a
			// TextView root.
			TextView text = (TextView) view;
			text.setText(country.toString());

			return view;
		}

		@Override
		public boolean isEnabled(int pos) {
			return true;
		}
	}
}

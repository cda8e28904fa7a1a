/*
 * Lets the user pick one of two gender values and send it to the server. newInstance packs the
 * arguments, onCreate reads them into fields through initData, and onActivityCreated binds the two
 * checkboxes. The gender field holds 0 or 1; the checkbox listeners change it, and the save menu
 * item passes it to ChangeGenderTask. That task clears the cached profile, sends the change, and
 * then closes the host activity.
 */
package is.move.ltbl.pipi.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;

public class ProfileEditGenderFragment extends BaseFragment {
	public static final String TAG = ProfileEditGenderFragment.class.getSimpleName();
	
	public static final int REQ_CHANGE_GENDER = 100;
	
	int requestCode;
	/**
	 * Always 0 or 1. It is seeded from the arguments, updated by the checkbox clicks, and read
	 * when save is pressed.
	 */
	int gender;
	String title;
	String textDesc;
	
	CheckBox maleCheckbox;
	CheckBox femaleCheckbox;
	
	TextView editDesc;
	
	public static ProfileEditGenderFragment newInstance(int requestCode,
			String title, String value, String desc) {
		ProfileEditGenderFragment fragment = new ProfileEditGenderFragment();
		Bundle args = new Bundle();
		args.putInt("requestCode", requestCode);
		args.putString("title", title);
		// A value equal to this literal maps to 0; anything else, null included, maps to 1.
		args.putInt("gender", "남".equals(value)?0:1);
		args.putString("textDesc", desc);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is never called and the save item does not appear.
		setHasOptionsMenu(true);
		// Reads getArguments(), so the fragment must be built with newInstance; otherwise args is
		// null and the first getInt throws.
		initData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.profile_gender_edit, null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_profile_edit, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		case R.id.action_save:
			// Sends the gender as it stands when save is tapped; later clicks do not affect a task
			// already started.
			new ChangeGenderTask().execute(gender);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs here, not in onCreate, because initView needs both the host activity and the
		// inflated view.
		initView();
	}
	
	public void initData() {
		Bundle args = getArguments();
		requestCode = args.getInt("requestCode");
		title = args.getString("title");
		gender = args.getInt("gender");
		textDesc = args.getString("textDesc");
	}

	private void initView() {
		getActivity().setTitle(title);

		View v = getView();

		if (v != null) {
			maleCheckbox = (CheckBox) v.findViewById(R.id.maleCheckBox);
			femaleCheckbox = (CheckBox) v.findViewById(R.id.femaleCheckBox);
			
			editDesc = (TextView) v.findViewById(R.id.editDesc);
			
			// newInstance only stores 0 or 1, so exactly one box starts checked.
			if(gender == 0){
				maleCheckbox.setChecked(true);
			} else if (gender == 1) {
				femaleCheckbox.setChecked(true);
			}
			
			editDesc.setText(textDesc);
			
			// A CheckBox flips its own state before this listener runs, so both boxes are set
			// explicitly. Tapping an already checked box re-checks it, and the pair behaves like a
			// radio group.
			maleCheckbox.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					maleCheckbox.setChecked(true);
					femaleCheckbox.setChecked(false);
					gender = 0;
				}
			});
			femaleCheckbox.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					maleCheckbox.setChecked(false);
					femaleCheckbox.setChecked(true);
					gender = 1;
				}
			});
		}
	}
	
	class ChangeGenderTask extends AsyncTask<Integer, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getParentActivity().startProgress(R.string.dialog_changinggender);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// Shadows the field with the value passed to execute.
			int gender = params[0];
			try {
				// The cache is cleared before the request, so it is dropped whether or not the
				// change succeeds.
				getParentActivity().app.setCachedProfile(null);
				APIHelper.changeMyGender(gender, getParentActivity().token);
				getParentActivity().endProgress();
			} catch (APIException e) {
				// doInBackground returns null on both paths, so onPostExecute still runs after a
				// failure.
				getParentActivity().handleAPIException(e);
			} finally {
				getParentActivity().endProgress();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes the screen on success and on failure alike.
			getParentActivity().finish();
		}
		
	}


}

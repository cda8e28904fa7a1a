package is.move.ltbl.pipi.fragments;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

import is.move.ltbl.pipi.activites.BaseActivity;

/**
 * Fragment base that keeps its host as a BaseActivity, for the session, progress and error helpers.
 */
public class BaseFragment extends SherlockFragment {
	protected BaseActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (BaseActivity) activity;
	}

	public BaseActivity getParentActivity() {
		return activity;
	}
}

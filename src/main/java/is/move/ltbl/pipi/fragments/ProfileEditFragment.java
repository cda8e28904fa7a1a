/*
 * Shows a one-line edit screen for a single profile field and saves it to the server when the save
 * menu item is picked. newInstance stores the request code and texts as arguments, initData reads
 * them back in onCreate, and initView fills the views in onActivityCreated. doSaveAction picks an
 * AsyncTask by request code; each task shows progress, clears the cached profile, calls its
 * APIHelper change method and finishes the host activity afterwards.
 */
package is.move.ltbl.pipi.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;

public class ProfileEditFragment extends BaseFragment {
	public static final String TAG = ProfileEditFragment.class.getSimpleName();
	/**
	 * The request code selects both the input type in initView and the save task in doSaveAction.
	 */
	public final static int REQ_CHANGE_NAME = 100;
    public final static int REQ_CHANGE_GRADE = 101;
    public final static int REQ_CHANGE_SCHOOL = 102;
    public final static int REQ_CHANGE_LOCATION = 104;
    public final static int REQ_CHANGE_COMMENT = 105;

    int requestCode;
    String title;
    String textLabel;
    String textDesc;
    
    /**
     * The argument keys written here must match the ones initData reads; initData expects these
     * arguments to be present.
     */
    public static ProfileEditFragment newInstance(int requestCode,String titleString,String labelString,String descString)
    {
        ProfileEditFragment f=new ProfileEditFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("title", titleString);
        args.putString("textLabel", labelString);
        args.putString("textDesc", descString);
        f.setArguments(args);
        return f;
    }
    
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Arguments are read here, before any view exists, so initView can use them.
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.profile_text_edit, null);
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
		// The home button closes the activity without saving.
		case android.R.id.home:
			getActivity().finish();
			break;

		case R.id.action_save:
			doSaveAction();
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
		// Views are looked up here because getView() returns the inflated root only after
		// onCreateView.
		initView();
	}

	EditText editLabel;
	TextView editDesc;

	private void initView() {
		getActivity().setTitle(title);
		View rootView = getView();
		if (rootView != null) {
			editLabel = (EditText) rootView.findViewById(R.id.editLabel);
			editDesc = (TextView) rootView.findViewById(R.id.editDesc);

			editLabel.setText(textLabel);
			editDesc.setText(textDesc);
            // Only the grade field switches the keyboard to numbers; other fields keep the
            // layout's input type.
            if(requestCode==REQ_CHANGE_GRADE)
            {
                editLabel.setInputType(EditorInfo.TYPE_CLASS_NUMBER);

            }
		}

	}

	/**
	 * Requires initView to have set editLabel. The text is the task's only parameter, e.g.
	 * REQ_CHANGE_GRADE with 3 runs ChangeGradeTask, which sends 3 through changeMyScore; an
	 * unknown request code saves nothing.
	 */
	protected void doSaveAction() {
		String data = editLabel.getText().toString();
		if (data != null) {
			switch (requestCode) {
			case REQ_CHANGE_NAME:
				new ChangeUserNameTask().execute(data);

				break;
            case REQ_CHANGE_GRADE:
                new ChangeGradeTask().execute(data);
                break;
            case REQ_CHANGE_LOCATION:
                new ChangeLocationTask().execute(data);
                break;
            case REQ_CHANGE_COMMENT:
                new ChangeCommentTask().execute(data);
                break;
            case REQ_CHANGE_SCHOOL:
                new ChangeSchoolTask().execute(data);
                break;
			default:
				break;
			}
		}
	}
	/**
	 * onPreExecute runs on the UI thread and shows progress, doInBackground makes the network
	 * call, and onPostExecute runs back on the UI thread and finishes the activity, even after an
	 * APIException, because that path also returns normally.
	 */
	class ChangeUserNameTask extends AsyncTask<String, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getParentActivity().startProgress(R.string.dialog_changingusername);

		}
		@Override
		protected Void doInBackground(String... params) {
			String newName = params[0];
			try {
				// The cached profile is cleared first, so it is dropped even if the change request
				// then fails.
				getParentActivity().app.setCachedProfile(null);
				APIHelper.changeMyName(newName, getParentActivity().token);
				getParentActivity().endProgress();
			} catch (APIException e) {
				getParentActivity().handleAPIException(e);
				return null;
			} finally {
				// endProgress runs here on every path, including after an APIException.
				getParentActivity().endProgress();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			getParentActivity().finish();
		}
	}
	
    /**
     * Same flow as ChangeUserNameTask, sending the value through changeMyScore with its own
     * progress message.
     */
    class ChangeGradeTask extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getParentActivity().startProgress(R.string.dialog_changinggrade);

        }
        @Override
        protected Void doInBackground(String... params) {
            String newScore = params[0];
            try {
                getParentActivity().app.setCachedProfile(null);
                APIHelper.changeMyScore(newScore, getParentActivity().token);
                getParentActivity().endProgress();
            } catch (APIException e) {
                getParentActivity().handleAPIException(e);
                return null;
            } finally {
                getParentActivity().endProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            getParentActivity().finish();
        }
    }

    /**
     * Same flow, sending the value through changeMySchool.
     */
    class ChangeSchoolTask extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getParentActivity().startProgress(R.string.dialog_changingshcool);

        }
        @Override
        protected Void doInBackground(String... params) {
            String newSchool = params[0];
            try {
                getParentActivity().app.setCachedProfile(null);
                APIHelper.changeMySchool(newSchool, getParentActivity().token);
                getParentActivity().endProgress();
            } catch (APIException e) {
                getParentActivity().handleAPIException(e);
                return null;
            } finally {
                getParentActivity().endProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            getParentActivity().finish();
        }
    }

    /**
     * Same flow, sending the value through changeMyLocation.
     */
    class ChangeLocationTask extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getParentActivity().startProgress(R.string.dialog_changinglocation);

        }
        @Override
        protected Void doInBackground(String... params) {
            String newLocation = params[0];
            try {
                getParentActivity().app.setCachedProfile(null);
                APIHelper.changeMyLocation(newLocation, getParentActivity().token);
                getParentActivity().endProgress();
            } catch (APIException e) {
                getParentActivity().handleAPIException(e);
                return null;
            } finally {
                getParentActivity().endProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            getParentActivity().finish();
        }
    }

    /**
     * Same flow, sending the comment field's value through changeMysignature.
     */
    class ChangeCommentTask extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getParentActivity().startProgress(R.string.dialog_changingcomment);

        }
        @Override
        protected Void doInBackground(String... params) {
            String newSignature = params[0];
            try {
                getParentActivity().app.setCachedProfile(null);
                APIHelper.changeMysignature(newSignature, getParentActivity().token);
                getParentActivity().endProgress();
            } catch (APIException e) {
                getParentActivity().handleAPIException(e);
                return null;
            } finally {
                getParentActivity().endProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            getParentActivity().finish();
        }
    }

	public void initData() {
		Bundle arguments = getArguments();
		// A missing requestCode reads as 0, which matches no case in doSaveAction, so saving would
		// do nothing.
		requestCode = arguments.getInt("requestCode");
		title=arguments.getString("title");
		textLabel=arguments.getString("textLabel");
		textDesc=arguments.getString("textDesc");
	}

}

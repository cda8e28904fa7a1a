/*
 * Sets the app-lock code by asking for it twice. The first valid entry is held in priorPassword
 * and the screen switches to the confirm prompt. A matching second entry is stored in lockPassword
 * and saved through storePreferences, and then the screen closes.
 */
package is.move.ltbl.pipi.activites;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;

public class AppLockActivity extends BaseActivity {

	String priorPassword;
	TextView lockMessageLabel;
	TextView lockAgainMessageLabel;
	TextView passwordText;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock);
    }
    
	public void initScreen() {
		setHomeAsUp();
		setTitle(R.string.lockapp);
		clickButtonWhenDone(passwordText, R.id.lockButton);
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

	/**
	 * Returns to the first-entry state and drops any held first entry, so a bad or mismatched code
	 * restarts the whole sequence.
	 */
	protected void reset() {
		priorPassword = null;
		passwordText.setText("");
		passwordText.requestFocus();
		lockMessageLabel.setVisibility(View.VISIBLE);
		lockAgainMessageLabel.setVisibility(View.GONE);
	}
	
	public void lockButtonClicked() {
		String password = passwordText.getText().toString();
		// Only exactly four digits pass. For example, "0427" is accepted, while "427", "04270" or
		// "04a7" fail and start over.
		if (!password.matches("^[0-9]{4}$")) {
			toastAlert(R.string.dialog_badlockpassword);
			reset();
		}
		else if (priorPassword == null) {
			priorPassword = password;
			passwordText.setText("");
			passwordText.requestFocus();
			lockMessageLabel.setVisibility(View.GONE);
			lockAgainMessageLabel.setVisibility(View.VISIBLE);
		}
		else if (!priorPassword.equals(password)) {
			toastAlert(R.string.dialog_lockpasswordmismatch);
			reset();
		}
		else {
			toastAlert(R.string.dialog_lockpasswordset);
			lockPassword = password;
			storePreferences();
			finish();
		}
	}
}

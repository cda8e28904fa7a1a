/*
 * Verifies the auth code sent to an encrypted phone number and, on success, moves on to the signup
 * finish screen carrying both values. A single CountDownTimer shows how many seconds remain for
 * the code. Resending a code clears the input and restarts the countdown with the timeout the
 * server returns.
 */
package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import org.json.JSONObject;

public class SignupVerifyActivity extends BaseActivity {
	TextView authcodeText;
	TextView authcodeTimeout;
	int timeout;
	String encryptedPhone;
	CountDownTimer timer;

	/* life cycle */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setScreenView(R.layout.signupverify);
		Shared.getMPMetrics(this).track("visit_signup_phone_verify", null);
		alert(getString(R.string.dialog_authcodenotice, timeout));
	}

	// change/update authcode timeout.
	public void countTimeout(int timeout) {
		// Cancelling the old timer keeps two countdowns from writing to the same label after a
		// resend.
		if (timer != null) {
			timer.cancel();
		}
		authcodeTimeout.setText(getString(R.string.authcodetimeout, timeout));
		// Seconds become milliseconds through a long multiply, e.g. 180 gives 180000 ms with a
		// tick every 1000 ms.
		timer = new CountDownTimer(timeout * 1000L, 1000L) {
			public void onTick(long millisUntilFinished) {
				authcodeTimeout.setText(getString(R.string.authcodetimeout, millisUntilFinished / 1000));
			}

			public void onFinish() {
				authcodeTimeout.setText(R.string.authcodetimedout);
			}
		};
		timer.start();
	}

	/* initialize view */
	public void initScreen() {
		setScreenTitle(R.string.signupverify);
		clickButtonWhenDone(authcodeText, R.id.verifyAuthcodeButton);
		countTimeout(timeout);
	}

	/* button clicks */
	public void verifyAuthcodeButtonClicked() {
		String authcode = authcodeText.getText().toString();
		try {
			startProgress(R.string.dialog_verifyingauthcode, false);
			APIHelper.requestPost("/auth/phone/verify", new String[]{"phone", encryptedPhone, "authcode", authcode});
			endProgress();
			Intent intent = getNextIntentFromClass(SignupFinishActivity.class);
			intent.putExtra("encryptedPhone", encryptedPhone);
			intent.putExtra("authcode", authcode);
			startActivity(intent);
			finish();
		} catch (APIException ex) {
			handleAPIException(ex);
		} finally {
			// Runs after success and after an API error alike, so the progress dialog is closed in
			// both cases.
			endProgress();
		}
	}

	public void resendAuthcodeButtonClicked() {
		try {
			startProgress(R.string.dialog_retrievingauthcode);
			final JSONObject result = APIHelper.requestPost("/auth/phone/prepare", new String[]{"phone", encryptedPhone});
			// Clearing the field and restarting the timer change views, so they are posted to the
			// UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					authcodeText.setText("");
					// A response without timeout yields -1, which becomes a countdown of -1000 ms.
					countTimeout(result.optInt("timeout", -1));
				}
			});
			endProgress();
		} catch (APIException ex) {
			handleAPIException(ex);
		}
	}
}

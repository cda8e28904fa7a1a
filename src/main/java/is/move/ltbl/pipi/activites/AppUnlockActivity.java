/*
 * Compares typed text with the stored lockPassword and, on a match, unlocks the app, returns
 * RESULT_OK and closes. The check runs on every text change, so the right code unlocks without
 * pressing the button. The button only adds an error toast and clears the field on a wrong code.
 * PasswordCharSequence masks the input on screen.
 */
package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.GetChars;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.ViewHelper;

public class AppUnlockActivity extends BaseActivity {

	TextView passwordText;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
        setScreenView(R.layout.appunlock);
        ViewHelper.fixBackgroundRepeat(findViewById(R.id.root));
        passwordText.addTextChangedListener(new TextWatcher() {
        	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkPassword();
			}
        	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
        });
        
        passwordText.setTransformationMethod(new TransformationMethod() {
			
			@Override
			public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {}
			
			@Override
			public CharSequence getTransformation(CharSequence source, View view) {
				return new PasswordCharSequence(source);
			}
		});
    }
    
	@Override
	public boolean isAppUnlockActivity() {
		return true;
	}

	public void initScreen() {
		setScreenTitle(R.string.unlockapp);
		setBackButton();
		clickButtonWhenDone(passwordText, R.id.unlockButton);
	}

	public void onBackPressed() {
		// Backing out sends the CLEAR_ACTIVITY_STACK broadcast before finishing, instead of only
		// returning to the previous activity.
		sendBroadcast(new Intent( CLEAR_ACTIVITY_STACK ));
		finish();
	}
	
	private boolean checkPassword() {
		String password = passwordText.getText().toString();
		// A null lockPassword counts as a match. With no code set, the first text change or a
		// button press unlocks.
		if (!(lockPassword == null || lockPassword.equals(password))) {
			return false;
		} else {
			app.unlock();
			setResult(RESULT_OK);
			finish();
			return true;
		}
	}
	
	public void unlockButtonClicked() {
		if (!checkPassword()) {
			toastAlert(R.string.dialog_wronglockpassword);
			passwordText.setText("");
			passwordText.requestFocus();
		}
	}
	
	/**
	 * Display-only view of the typed text. It keeps the source's length, so cursor and selection
	 * positions line up, but it reports the same mask character at every index.
	 */
	private static class PasswordCharSequence implements CharSequence, GetChars {

		private CharSequence source;
		public PasswordCharSequence(CharSequence source) {
			this.source = source;
		}
		@Override
		public void getChars(int start, int end, char[] dest, int destoff) {
			// Fills end-start slots starting at destoff. For example, start 2, end 5, destoff 0
			// writes dest[0] through dest[2].
			for (int i = destoff; i < end-start + destoff; i++) {
				dest[i] = 0x2022;
			}
		}
		@Override
		public char charAt(int i) {
			return 0x2022;
		}
		@Override
		public int length() {
			return source.length();
		}
		@Override
		public CharSequence subSequence(int start, int end) {
			char[] c = new char[end-start];
			getChars(start, end, c, 0);
			return new String(c);
		}
	}
}

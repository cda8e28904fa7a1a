/*
 * Gives one activity a set of shared screen helpers: a layout placed under a custom action bar,
 * and setters for the bar's title and buttons. It also shows alerts that skip a message already on
 * screen, toasts, a single reusable progress dialog, a confirmation dialog gated by a checkbox,
 * and editor-action wiring. The dialog and toast methods post their work with runOnUiThread, so
 * they can be called from worker threads. The action-bar setters look up views by id, so they only
 * work after setScreenView has installed the bar layout.
 */
package is.move.ltbl.pipi.views.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.ViewHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CommonViews {
	
	private static final String TAG = "CommonViews";
	
	/**
	 * Cancel levels for startProgress are cumulative: each level also does what the lower ones do,
	 * so finishing on cancel also interrupts the waiting thread.
	 */
	protected       final int DO_NOTHING_ON_CANCEL = 0;
	protected       final int INTERRUPT_ON_CANCEL  = 1;
	protected       final int FINISH_ON_CANCEL = 2;
	private         Activity activity;
	/**
	 * Shared by startProgress and endProgress: set when a progress dialog is first shown, reused
	 * by later calls, and cleared on end.
	 */
	private         ProgressDialog currentProgress;
	/**
	 * Holds the text of each alert on screen; synchronized because alert can add from any thread
	 * while the dialog callbacks remove on the UI thread.
	 */
	private         Set<String> alertMessagesSet = Collections.synchronizedSet(new HashSet<String>());
	
	// Constructor
	public CommonViews(Activity activity) {
		this.activity = activity;
		this.currentProgress = null;
	}
	
	public void setScreenView(int layoutId) {
		FrameLayout container = (FrameLayout) ViewHelper.inflateLayout(activity, R.layout.actionbar);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
		// Pushes the content down by 48dp, converted to pixels with rounding; e.g. a density of
		// 2.0 gives 96.5, cast to 96.
		params.topMargin = (int)(48 * this.activity.getResources().getDisplayMetrics().density + 0.5f);
		final View content = ViewHelper.inflateLayout(this.activity, layoutId);
		// Inserting at index 0 makes the content the first child of the FrameLayout, so it is
		// drawn beneath the action bar's own views.
		container.addView(content, 0, params);
		this.activity.setContentView(container);
	}
	
	// actionbar related functions 
	public void setScreenTitle(CharSequence title) {
		final TextView actionbarTitleText = (TextView) this.activity.findViewById(R.id.actionbarTitleText);
		actionbarTitleText.setText(title);
	}
	
	public void setScreenTitle(int titleId) {
		this.setScreenTitle(this.activity.getText(titleId));
	}
	/**
	 * Text buttons and image buttons are separate views in the bar; each setter makes only its own
	 * view visible and returns it so the caller can attach a click listener.
	 */
	public View setLeftButton(CharSequence text) {
		final Button actionbarLeftButton = (Button) this.activity.findViewById(R.id.actionbarLeftButton);
		actionbarLeftButton.setText(text);
		actionbarLeftButton.setVisibility(View.VISIBLE);
		return actionbarLeftButton;
	}
	public View setLeftButton(CharSequence text, int resId) {
		final ImageButton actionbarLeftImageButton = (ImageButton) this.activity.findViewById(R.id.actionbarLeftImageButton);
		actionbarLeftImageButton.setContentDescription(text);
		actionbarLeftImageButton.setImageResource(resId);
		actionbarLeftImageButton.setVisibility(View.VISIBLE);
		actionbarLeftImageButton.setAlpha(204); // 80%
		return actionbarLeftImageButton;
	}
	public View setLeftButton(int textId) {
		return this.setLeftButton(this.activity.getText(textId));
	}
	public View setLeftButton(int textId, int resId) {
		return this.setLeftButton(this.activity.getText(textId), resId);
	}
	public View setRightButton(CharSequence text) {
		final Button actionbarRightButton = (Button) this.activity.findViewById(R.id.actionbarRightButton);
		actionbarRightButton.setText(text);
		actionbarRightButton.setVisibility(View.VISIBLE);
		return actionbarRightButton;
	}
	public View setRightButton(CharSequence text, int resId) {
		final ImageButton actionbarRightImageButton = (ImageButton) this.activity.findViewById(R.id.actionbarRightImageButton);
		actionbarRightImageButton.setContentDescription(text);
		actionbarRightImageButton.setImageResource(resId);
		actionbarRightImageButton.setVisibility(View.VISIBLE);
		actionbarRightImageButton.setAlpha(204); // 80%
		return actionbarRightImageButton;
	}
	public View setRightButton(int textId) {
		return this.setRightButton(this.activity.getText(textId));
	}
	public View setRightButton(int textId, int resId) {
		return this.setRightButton(this.activity.getText(textId), resId);
	}
	/**
	 * Clicking either the up arrow or the title runs the same listener.
	 */
	public void setUpButton(View.OnClickListener listener) {
		final ImageView actionbarUpButton = (ImageView) this.activity.findViewById(R.id.actionbarUpButton);
		final TextView actionbarTitleText = (TextView) this.activity.findViewById(R.id.actionbarTitleText);
		actionbarTitleText.setOnClickListener(listener);
		actionbarUpButton.setOnClickListener(listener);
		actionbarUpButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Starts the given intent on click rather than going back; the current activity is not
	 * finished here.
	 */
	public void setBackButton(final Intent intent) {
		this.setUpButton(new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(intent);
			}
		});
	}
	public void setBackButton() {
		this.setUpButton(new View.OnClickListener() {
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}
	// alert related helper functions
	public void alert(final CharSequence msg, final DialogInterface.OnClickListener listener) {
		// A message is dropped from the set when OK is pressed, when the alert is cancelled (the back
		// key) or when it cannot be shown, so it can then be shown again.
		if (this.alertMessagesSet.add(msg.toString())) {
			// Reached only when the text was not already in the set; an identical alert requested
			// while one is open is skipped entirely, including its listener.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			builder.setMessage(msg);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					CommonViews.this.alertMessagesSet.remove(msg.toString());
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CommonViews.this.alertMessagesSet.remove(msg.toString());
					// The caller's listener runs after the message has left the set, so it may
					// raise the same alert again.
					listener.onClick(dialog, which);
				}
			});
			// runOnUiThread runs at once when already on the UI thread and otherwise posts to it,
			// so building and showing always happen on the UI thread.
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					CommonViews.this.hideSoftKeyboard();
					AlertDialog dialog = builder.create();
					// A touch outside cannot close it, so only OK or the back key end the alert
					// and clear its entry.
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOwnerActivity(activity);
					// Showing can fail when the activity's window is already gone, so it is logged
					// instead of thrown, and the message is dropped from the set.
					try { dialog.show(); } catch (Exception e) { Log.w(TAG, "alert failed", e); alertMessagesSet.remove(msg.toString()); }
				}
			});
		}
	}
	/**
	 * With finishAfterAlert true, pressing OK closes the activity; back-key cancellation does not,
	 * because only the positive button runs this listener.
	 */
	public void alert(final CharSequence msg, final boolean finishAfterAlert) {
		this.alert(msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finishAfterAlert) 
					activity.finish();
			}
		});
	}
	public void alert(final CharSequence msg) {
		this.alert(msg, false);
	}
	public void alert(final int msgId, final DialogInterface.OnClickListener listener) {
		this.alert(this.activity.getText(msgId), listener);
	}
	public void alert(final int msgId, final boolean finishAfterAlert) {
		this.alert(this.activity.getText(msgId), finishAfterAlert);
	}
	public void alert(final int msgId) {
		this.alert(this.activity.getText(msgId));
	}
	// toast related helper functions
	public void toastAlert(final CharSequence msg, final int duration) {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				// Uses the application context, so the toast does not hold on to the activity.
				Toast.makeText(activity.getApplicationContext(), msg, duration).show();
			}
		});
	}
	public void toastAlert(final int msgId, final int duration) {
		this.toastAlert(this.activity.getText(msgId), duration);
	}
	public void toastAlert(final CharSequence msg) {
		this.toastAlert(msg, Toast.LENGTH_LONG);
	}
	public void toastAlert(final int msgId) {
		this.toastAlert(this.activity.getText(msgId), Toast.LENGTH_LONG);
	}
	// progress dialog functions
	public void startProgress(final CharSequence msg, final DialogInterface.OnCancelListener onCancel) {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				CommonViews.this.hideSoftKeyboard();
				synchronized (CommonViews.this) {
					// Reuses the dialog already shown, so a second startProgress before
					// endProgress only updates its message and cancel settings.
					if (currentProgress == null)
						currentProgress = new ProgressDialog(activity);
					currentProgress.setMessage(msg);
					currentProgress.setCanceledOnTouchOutside(false);
					// A null listener makes the dialog impossible to cancel with back; otherwise
					// back cancels it and calls the listener.
					if (onCancel != null) {
						currentProgress.setCancelable(true);
						currentProgress.setOnCancelListener(onCancel);
					} else {
						currentProgress.setCancelable(false);
					}
					currentProgress.setOwnerActivity(activity);
					try { currentProgress.show(); } catch (Exception e) { Log.w(TAG, "startProgress failed", e); }
				}
			}
		});
	}
	public void startProgress(final CharSequence msg, final int cancelLevel) {
		// Captured on the calling thread before the work is posted, so cancelling interrupts the
		// thread that started the progress, not the UI thread.
		final Thread current = Thread.currentThread();
		// A listener is always passed here, so the dialog is cancelable at every level; at
		// DO_NOTHING_ON_CANCEL cancelling only closes it.
		this.startProgress(msg, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (cancelLevel >= INTERRUPT_ON_CANCEL) {
					current.interrupt();
					Log.d(TAG, "interrupting the current thread...");
				}
				if (cancelLevel >= FINISH_ON_CANCEL) {
					activity.finish();
				}
			}
		});
	}
	public void startProgress(final CharSequence msg, final boolean finishOnCancel) {
		// Without finishing, cancelling still interrupts the caller, since false maps to
		// INTERRUPT_ON_CANCEL.
		this.startProgress(msg, (finishOnCancel) ? FINISH_ON_CANCEL : INTERRUPT_ON_CANCEL);
	}
	public void startProgress(final CharSequence msg) {
		this.startProgress(msg, DO_NOTHING_ON_CANCEL);
	}
	public void startProgress(final int msgId, final DialogInterface.OnCancelListener onCancel) {
		this.startProgress(this.activity.getText(msgId), onCancel);
	}
	public void startProgress(final int msgId, final int cancelLevel) {
		this.startProgress(this.activity.getText(msgId), cancelLevel);
	}
	public void startProgress(final int msgId, final boolean finishOnCancel) {
		this.startProgress(this.activity.getText(msgId), finishOnCancel);
	}
	public void startProgress(final int msgId) {
		this.startProgress(this.activity.getText(msgId), DO_NOTHING_ON_CANCEL);
	}
	public void endProgress() {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (this) {
					// Called with no dialog started, this only clears the field; the next
					// startProgress then builds a new dialog.
					if (currentProgress != null && currentProgress.isShowing()) {
						currentProgress.dismiss();
					}
					currentProgress = null;
				}
			}
		});
	}
	/** Confirmation dialog. */
	public AlertDialog createConfirmationDialog(CharSequence message, CharSequence confirm, 
			CharSequence yes, CharSequence no, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) 
	{
		// Inflated without a parent, since the builder attaches it to the dialog.
		View view = LayoutInflater.from(this.activity).inflate(R.layout.confirmationdialog, null);
		final TextView confirmationDialogText     = (TextView) view.findViewById(R.id.confirmationDialogText);
		final CheckBox confirmationDialogCheckbox = (CheckBox) view.findViewById(R.id.confirmationDialogCheckbox);
		confirmationDialogText.setText(message);
		confirmationDialogCheckbox.setText(confirm);
		confirmationDialogCheckbox.setChecked(false);
		// use the default primary text colour for the checkbox label
		ColorStateList colors = this.activity.getResources().getColorStateList(android.R.color.primary_text_light);
		confirmationDialogCheckbox.setTextColor(colors.getDefaultColor());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setView(view);
		// A null listener becomes a no-op, so the button still closes the dialog.
		builder.setPositiveButton(yes, (positiveListener == null) ? new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		} : positiveListener);
		builder.setNegativeButton(no, (negativeListener == null) ? new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		} : negativeListener);
		
		// The caller still has to show the returned dialog.
		final AlertDialog dialog = builder.create();
		// Buttons exist only once the dialog is shown, so the gating is set up here: the positive
		// button starts disabled and then follows the checkbox state.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface showingDialog) {
				final Button confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				confirmButton.setEnabled(false);
				confirmationDialogCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						confirmButton.setEnabled(isChecked);
					}
				});
			}
		});
		return dialog;
	}
	public void hideSoftKeyboard() {
		final View focused = activity.getCurrentFocus();
		// There is nothing to hide when no view has focus.
		if (focused != null) {
			final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}
	public void clickButtonOnAction(TextView view, final int target, final int action) {
		// The target is looked up once, here, so it must already be in the activity's layout.
		final View targetView = activity.findViewById(target);
		view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Returning true consumes the matched action; any other action returns false so the
			// editor's default handling runs.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == action) {
					targetView.performClick();
					return true;
				} else {
					return false;
				}
			}
		});
	}
	public void clickButtonWhenDone(TextView view, final int target) {
		clickButtonOnAction(view, target, EditorInfo.IME_ACTION_DONE);
	}
	public void clickButtonWhenSend(TextView view, final int target) {
		clickButtonOnAction(view, target, EditorInfo.IME_ACTION_SEND);
	}
	public void focusViewOnAction(TextView view, final int target, final int action) {
		final View targetView = activity.findViewById(target);
		// A TextView keeps one editor-action listener, so this replaces any set earlier, e.g. by
		// clickButtonOnAction on the same view.
		view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == action) {
					targetView.requestFocus();
					return true;
				} else {
					return false;
				}
			}
		});
	}
	public void focusViewOnNext(final TextView view, int target) {
		focusViewOnAction(view, target, EditorInfo.IME_ACTION_NEXT);
	}
}

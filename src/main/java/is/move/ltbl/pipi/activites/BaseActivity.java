/*
 * An abstract base screen that its subclasses build on. It covers lifecycle bookkeeping,
 * preference storage, header and dialog helpers, image loading, media rescans and feed dispatch. A
 * static timestamp, updated in onResume, onPause and onStop of every instance, lets the next
 * activity's onResume tell whether the app came back from the background. When it did, the screen
 * counts a visit and relocks the app. Preference values live in public fields: they are loaded on
 * create and resume and written back on pause. ImageViews filled by fetchImageToImageView are
 * tracked weakly, cleared in onStop and reloaded in onRestart. Feed receivers are kept per kind
 * and unregistered in onDestroy.
 */
package is.move.ltbl.pipi.activites;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.realm.Realm;

import is.move.ltbl.pipi.App;
import is.move.ltbl.pipi.Manifest;
import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Contacts;
import is.move.ltbl.pipi.models.FeedItem;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.utils.ViewHelper;
import is.move.ltbl.pipi.views.widgets.CommonViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends SherlockFragmentActivity {
	/**
	 * Action broadcast by logout. Every instance whose shouldFinishItself returns true registers
	 * for it in onCreate and finishes when it arrives.
	 */
	public final String CLEAR_ACTIVITY_STACK = "is.move.ltbl.pipi.GO_KILL_YOURSELF_AS_SOON_AS_POSSIBLE";
	/**
	 * Passed to registerReceiver, so only senders that hold this permission reach the finish
	 * receiver.
	 */
	public final String CLEAR_ACTIVITY_STACK_PERMISSION = Manifest.permission.GO_KILL_YOURSELF_AS_SOON_AS_POSSIBLE;
	/**
	 * 1024 * 1024 * 5 = 5,242,880 bytes.
	 */
	public final int BITMAP_LRU_SIZE = 1024*1024*5;
	/**
	 * Request code for the unlock screen. onActivityResult finishes this activity for any result
	 * other than RESULT_OK.
	 */
	public final int REQ_APP_UNLOCKED = 10;

	public static final String TAG = "BaseActivity";

	public CommonViews commonViews;
	public ActionBar actionbar;
	public App app;
	public String defaultICC;
	public String lockPassword = null;
	public String loginType;
	public boolean saveOriginal = false;
	public String token;
	public String uid;

	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The weak keys let a view that is no longer referenced drop out of the map. The synchronized
	 * wrapper guards single calls only, so reapImageViews and summonImageViews copy the entries
	 * before they iterate.
	 */
	public Map<ImageView, ImageSourceAdapter> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, ImageSourceAdapter>());

	/**
	 * Both thresholds are 1000 ms. A gap longer than a second between one activity's last
	 * lifecycle step and the next onResume counts as a return from the background.
	 */
	public static final int BACKGROUND_TIME_THRES = 1 * 1000;
	public static final int APP_LOCK_TIME_THRES = 1 * 1000;
	/**
	 * Static, so all instances share it. The initial -1 makes the first onResume after process
	 * start see a huge gap, which tracks a visit and locks the app.
	 */
	public static long lastLifecycleActivityAt = -1;
	public boolean isRestarting = false;
	public boolean hasResult = false;
	public BroadcastReceiver finishReceiver;

	final static SimpleDateFormat DEFAULT_SDF = new SimpleDateFormat("yyyy-MM-dd, h:mm a");
	final static SimpleDateFormat MEDIUM_SDF = new SimpleDateFormat("yyyy/MM/dd");
	final static SimpleDateFormat TODAY_SDF = new SimpleDateFormat("HH:mm");
	final static SimpleDateFormat WEEK_SDF = new SimpleDateFormat("MM/dd");
	static {
		// weekKey yields UTC-midnight values, so formatting them in GMT prints the intended
		// calendar day whatever the device zone. The other formats use the default zone.
		WEEK_SDF.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public void checkForAppLock() {
		// The unlock screen itself returns true from isAppUnlockActivity, so it never launches
		// another copy of itself.
		boolean appIsLocked = !isAppUnlockActivity() && isAppLocked();
		if (!appIsLocked) {
			return;
		}
		// REORDER_TO_FRONT brings an existing unlock screen forward instead of stacking a new one.
		Intent next = getNextIntentFromClass(AppUnlockActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(next, REQ_APP_UNLOCKED);
	}

	/**
	 * Android delivers the result before onResume. Setting hasResult makes that onResume skip the
	 * background check, so coming back from the unlock screen, or from any other result, does not
	 * relock the app at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		hasResult = true;
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_APP_UNLOCKED:
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;
		}
	}

	/**
	 * loadPreferences must run before checkForAppLock, because isAppLocked reads lockPassword.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (App)this.getApplication();
		commonViews = new CommonViews(this);
		actionbar = getSupportActionBar();

		super.onCreate(savedInstanceState);
		loadPreferences();
		if (shouldFinishItself()) {
			finishReceiver = new BroadcastReceiver() {
				public void onReceive(Context c, Intent i) {
					finish();
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(CLEAR_ACTIVITY_STACK);
			registerReceiver(finishReceiver, filter, CLEAR_ACTIVITY_STACK_PERMISSION, null);
		} else {
			finishReceiver = null;
		}
		// Set so that the first onResume after creation runs the background check.
		isRestarting = true;

		Intent i = getIntent();
		if (i != null && i.getBooleanExtra("from_push", false)) {
			Shared.getMPMetrics(this).track("visit_app_by_push", null);
		}

		checkForAppLock();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Reloads the images that reapImageViews cleared in onStop.
		summonImageViews();
		isRestarting = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Example: activity A pauses at t, and B, started from A, resumes at t+300 ms. The diff of 300
	 * is under both thresholds, so nothing happens. If the user returns to A at t+60000, A's
	 * onRestart set isRestarting, the diff exceeds 1000, and a visit is tracked and the app is
	 * locked.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume because another activity may have changed the stored values in
		// its own onPause.
		loadPreferences();
		if (isRestarting && ! hasResult) {
			long now = System.currentTimeMillis();
			long diff = now - lastLifecycleActivityAt;
			if (diff > BACKGROUND_TIME_THRES) {
				Log.d(TAG, "Enter foreground");
				Shared.getMPMetrics(this).track("visit_app", null);
			}
			if (diff > APP_LOCK_TIME_THRES) {
				app.lock();
				checkForAppLock();
			}
		}
		isRestarting = false;
		hasResult = false;
		lastLifecycleActivityAt = System.currentTimeMillis();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs before the next activity resumes, so that activity's loadPreferences sees these
		// field values.
		storePreferences();
		lastLifecycleActivityAt = System.currentTimeMillis();
	}

	@Override
	public void onStop() {
		super.onStop();
		endProgress();
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.resume();
		// The tracked views stay in imageViews, so summonImageViews can reload them after
		// onRestart.
		reapImageViews();
		lastLifecycleActivityAt = System.currentTimeMillis();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
		}
		// Unregisters the receivers added by setFeedReceiver. The map itself is not cleared.
		for (BroadcastReceiver r : feedBroadcastReceivers.values()) {
			unregisterReceiver(r);
		}
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		for (ImageView imageView : imageViews.keySet()) {
			// A null URI makes the loader drop any pending load for the view and reset it.
			imageLoader.displayImage(null, imageView);
		}
		Shared.getMPMetrics(this).flushAll();
	}

	/**
	 * Subclasses return false to survive the stack-clearing broadcast that logout sends.
	 */
	public boolean shouldFinishItself() {
		return true;
	}

	public boolean isAppLocked() {
		// The lock only applies once a password is stored. Whether the app is currently locked is
		// kept by the App object, which onResume sets through app.lock().
		return lockPassword != null && app.isLocked();
	}
	public boolean isAppUnlockActivity() {
		return false;
	}

	/**
	 * Missing keys leave the fields null, or false for saveOriginal. The API base is changed only
	 * when one was stored, so otherwise APIHelper keeps its current value.
	 */
	public void initFromPreferences(SharedPreferences pref) {
		uid = pref.getString("uid", null);
		token = pref.getString("token", null);
		defaultICC = pref.getString("defaultICC", null);
		loginType = pref.getString("loginType", null);
		lockPassword = pref.getString("lockPassword", null);
		saveOriginal = pref.getBoolean("saveOriginal", false);

		String apiBase = pref.getString("apiBase", null);
		if (apiBase != null) {
			APIHelper.setAPIBase(apiBase);
		}
	}

	/**
	 * Mirrors initFromPreferences. Null fields and a false saveOriginal remove their keys rather
	 * than store them, which reads back the same through the defaults. The API base is stored only
	 * when it differs from the one hard-coded URL compared here.
	 */
	public void updatePreferences(SharedPreferences.Editor edit) {
		if (uid != null) {
			edit.putString("uid", uid);
		} else {
			edit.remove("uid");
		}
		if (token != null) {
			edit.putString("token", token);
		} else {
			edit.remove("token");
		}
		if (defaultICC != null) {
			edit.putString("defaultICC", defaultICC);
		} else {
			edit.remove("defaultICC");
		}
		if (loginType != null) {
			edit.putString("loginType", loginType);
		} else {
			edit.remove("loginType");
		}
		if (lockPassword != null) {
			edit.putString("lockPassword", lockPassword);
		} else {
			edit.remove("lockPassword");
		}
		if (saveOriginal) {
			edit.putBoolean("saveOriginal", saveOriginal);
		} else {
			edit.remove("saveOriginal");
		}

		String apiBase = APIHelper.getAPIBase();
		if (apiBase.equals("http://test.service.example:5000/v1")) {
			edit.remove("apiBase");
		} else {
			edit.putString("apiBase", apiBase);
		}
	}

	public void loadPreferences() {
		initFromPreferences(Shared.getPreferences(this));
	}
	
	public void storePreferences() {
		SharedPreferences.Editor edit = Shared.getPreferences(this).edit();
		updatePreferences(edit);
		// commit writes at once and returns false on failure. The failure is only logged and the
		// fields keep their values.
		if (!edit.commit()) {
			Log.w(TAG, "failed to storePreferences");
		}
	}

	public void clearPreferences() {
		SharedPreferences oldPrefs = Shared.getPreferences(this);
		// Read before clear, since clear wipes it. Only this flag and a non-default API base
		// survive the reset.
		boolean hadCreate = oldPrefs.getBoolean("hadCreateHelperActivity", false);
		SharedPreferences.Editor edit = oldPrefs.edit();
		edit.clear();

		String apiBase = APIHelper.getAPIBase();
		if (!apiBase.equals("http://test.service.example:5000/v1")) {
			edit.putString("apiBase", apiBase);
		}
		if (hadCreate) {
			edit.putBoolean("hadCreateHelperActivity", hadCreate);
		}

		if (!edit.commit()) {
			Log.w(TAG, "failed to clearPreferences");
		}

		// Nulled so that the next storePreferences in onPause removes these keys instead of
		// writing the old values back.
		uid = null;
		token = null;
		defaultICC = null;
		loginType = null;
		lockPassword = null;
		
		Session fbSession = Session.getActiveSession();
		if (fbSession != null && !fbSession.isClosed()) {
			// Closes the active Facebook session and clears its cached token, so the next login
			// starts fresh.
			fbSession.closeAndClearTokenInformation();
		}
	}
	
	public void setScreenView(int layoutId) {
		commonViews.setScreenView(layoutId);
	}

	/*** HEADER VIEWS ***/
	public void setScreenTitle(CharSequence title) {
		// The header, dialog and keyboard methods below pass straight through to the CommonViews
		// instance created in onCreate.
		commonViews.setScreenTitle(title);
	}
	public void setScreenTitle(int titleId) {
		commonViews.setScreenTitle(titleId);
	}

	public View setLeftButton(CharSequence label) {
		return commonViews.setLeftButton(label);
	}
	public View setLeftButton(CharSequence label, int resId) {
		return commonViews.setLeftButton(label, resId);
	}
	public View setLeftButton(int label) {
		return commonViews.setLeftButton(label);
	}
	public View setLeftButton(int label, int resId) {
		return commonViews.setLeftButton(label, resId);
	}

	public View setRightButton(CharSequence label) {
		return commonViews.setRightButton(label);
	}
	public View setRightButton(CharSequence label, int resId) {
		return commonViews.setRightButton(label, resId);
	}
	public View setRightButton(int label) {
		return commonViews.setRightButton(label);
	}
	public View setRightButton(int label, int resId) {
		return commonViews.setRightButton(label, resId);
	}

	public void setUpButton(View.OnClickListener listener) {
		commonViews.setUpButton(listener);
	}
	public void setBackButton(Intent backIntent) {
		commonViews.setBackButton(backIntent);
	}
	public void setBackButton() {
		commonViews.setBackButton();
	}
	public void setHomeAsUp() {
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		// The back arrow is set as the logo, so the home area doubles as an up button.
		actionbar.setLogo(R.drawable.actionbar_back_white);
	}
	@Override
	public void setTitle(CharSequence title) {
		// A fresh title view is inflated on each call and replaces the action bar's custom view.
		TextView titleView = (TextView)ViewHelper.inflateLayout(this, R.layout.actionbar_title);
		
		titleView.setText(title);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(titleView);
	}
	@Override
	public void setTitle(int title) {
		setTitle(getString(title));
	}

	/*** DIALOGS ***/
	public void alert(CharSequence msg, DialogInterface.OnClickListener listener) {
		commonViews.alert(msg, listener);
	}
	public void alert(CharSequence msg, boolean finishAfterwards) {
		commonViews.alert(msg, finishAfterwards);
	}
	public void alert(CharSequence msg) {
		commonViews.alert(msg);
	}
	public void alert(int msg, DialogInterface.OnClickListener listener) {
		commonViews.alert(msg, listener);
	}
	public void alert(int msg, boolean finishAfterwards) {
		commonViews.alert(msg, finishAfterwards);
	}
	public void alert(int msg) {
		commonViews.alert(msg);
	}
	public void toastAlert(CharSequence msg, int duration) {
		commonViews.toastAlert(msg, duration);
	}
	public void toastAlert(int msg, int duration) {
		commonViews.toastAlert(msg, duration);
	}
	public void toastAlert(CharSequence msg) {
		commonViews.toastAlert(msg);
	}
	public void toastAlert(int msg) {
		commonViews.toastAlert(msg);
	}
	public void startProgress(CharSequence msg, DialogInterface.OnCancelListener listener) {
		commonViews.startProgress(msg, listener);
	}
	public void startProgress(CharSequence msg, final int cancelNavigation) {
		commonViews.startProgress(msg, cancelNavigation);
	}
	public void startProgress(CharSequence msg, boolean cancelable) {
		commonViews.startProgress(msg, cancelable);
	}
	public void startProgress(CharSequence msg) {
		commonViews.startProgress(msg);
	}
	public void startProgress(int msg, DialogInterface.OnCancelListener listener) {
		commonViews.startProgress(msg, listener);
	}
	public void startProgress(int msg, final int cancelNavigation) {
		commonViews.startProgress(msg, cancelNavigation);
	}
	public void startProgress(int msg, boolean cancelable) {
		commonViews.startProgress(msg, cancelable);
	}
	public void startProgress(int msg) {
		commonViews.startProgress(msg);
	}
	public void endProgress() {
		commonViews.endProgress();
	}
	public void hideSoftKeyboard() {
		commonViews.hideSoftKeyboard();
	}

	/*** Generic helpers ***/
	public void clickButtonOnAction(TextView view, int actionId, int buttonId) {
		commonViews.clickButtonOnAction(view, actionId, buttonId);
	}
	public void clickButtonWhenDone(TextView view, int buttonId) {
		commonViews.clickButtonWhenDone(view, buttonId);
	}
	public void clickButtonWhenSend(TextView view, int buttonId) {
		commonViews.clickButtonWhenSend(view, buttonId);
	}
	public void focusViewOnAction(TextView view, int actionId, int viewId) {
		commonViews.focusViewOnAction(view, actionId, viewId);
	}
	public void focusViewOnNext(TextView view, int viewId) {
		commonViews.focusViewOnNext(view, viewId);
	}
	
	/*** DATE TIME ***/
	public String readableDateTime(long dt) {
		// Uses the default time zone, with a 12-hour clock and AM/PM marker.
		return DEFAULT_SDF.format(dt);
	}
	public String timeSince(long dt) {
		// Items from today show only the 24-hour time. Anything else shows year, month and day.
		if (DateUtils.isToday(dt)) {
			return TODAY_SDF.format(dt);
		} else {
			return MEDIUM_SDF.format(dt);
		}
	}

	
	/*** WEEK TIME ***/
	static final long DAY = 1000 * 60 * 60 * 24;
	static final long WEEK = DAY * 7;
	/**
	 * Takes the local calendar day of now and converts it to UTC midnight. It then subtracts the
	 * offset from the Sunday that starts its week; epoch day 0 was a Thursday, so day 3 is a
	 * Sunday. Example: a day that is epoch day 9, a Saturday, gives (9-3)*DAY % WEEK = 6 days, and
	 * the key becomes day 3. Day 10, a Sunday, gives 0 and keeps day 10.
	 */
	public long weekKey(Date now) {
		long res = Date.UTC(now.getYear(), now.getMonth(), now.getDate(),
				0, 0, 0);
		res -= (res - DAY * 3L) % WEEK;
		return res;
	}
	public String weekString(long key) {
		String first = WEEK_SDF.format(new Date(key));
		String last = WEEK_SDF.format(new Date(key + DAY * 6));
		String w;
		if (first.equals(last)) {
			w = first;
		} else {
			w = first + " - " + last;
		}
		// Counts whole weeks back from the current week. A key 14 days earlier gives 2 and appends
		// timerel_2week. Future weeks, which give negative values, and weeks 5 or more back get no
		// label.
		long relWeek = (weekKey(new Date()) - key) / WEEK;

		if (0 <= relWeek && relWeek < 5) {
			int[] relWeekIds = { R.string.timerel_0week, R.string.timerel_1week,
					R.string.timerel_2week, R.string.timerel_3week, R.string.timerel_4week };
			int relWeekId = relWeekIds[(int)relWeek];
			w += " (" + getString(relWeekId) + ")";
		}
		return w;
	}

	/*** USER ***/

	public void logout() {
		// Order matters. Stored credentials and the local Realm file go first, then the disk cache
		// is cleared on a background thread. The sign-up screen is started before the broadcast
		// finishes every registered activity, this one included when shouldFinishItself is true.
		clearPreferences();
		Realm.deleteRealmFile(this);
		Thread thread = new Thread() {
			public void run() {
				ImageLoader il = ImageLoader.getInstance();
				il.clearDiscCache();
				Shared.getCacheDir(false).delete();
			}
		};
		thread.start();
		app.clearCaches();

		Intent next = getNextIntentFromClass(SignupPrepareActivity.class);
		Intent killAll = new Intent(CLEAR_ACTIVITY_STACK);
		startActivity(next);
		sendBroadcast(killAll);
	}

	/*** ERROR HANDLERS ***/
	public void handleJSONException(JSONException jsone, boolean finishAfterAlert) {
		// Turns a parse failure into an invalid-response API error, so it gets the same alert or
		// toast path.
		endProgress();
		jsone.printStackTrace();
		handleAPIException(new APIException("invalid-response", "Invalid response: " + jsone.getMessage()), finishAfterAlert);
	}
	public void handleJSONException(JSONException jsone) {
		handleJSONException(jsone, false);
	}

	public void handleAPIException(APIException apie, boolean finishOnDismiss) {
		endProgress();

		String error = apie.getError();
		// A user cancellation ends any progress dialog and shows nothing.
		if ("user-canceled".equals(error)) {
			return;
		}

		if (error.equals("invalid-token")) {
			// An expired session is reported in a dialog whose button logs the user out.
			alert(R.string.dialog_sessionexpired, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
			});
		} else {
			Log.e(TAG, "API Exception: " + apie, apie);
			String msg;
			// Transport errors get a generic localized message. Any other error shows the
			// exception's own message.
			if ("bad-response".equals(error) || "connection-failure".equals(error)) {
				msg = getString(R.string.dialog_connectionfailure);
			} else {
				msg = apie.getMessage();
			}
			// When finishing is requested, a modal alert finishes the screen on dismiss. Otherwise
			// a toast is shown and the screen stays.
			if (finishOnDismiss) {
				alert(msg, finishOnDismiss);
			} else {
				toastAlert(msg);
			}
		}
	}
	public void handleAPIException(APIException apie) {
		handleAPIException(apie, false);
	}


	/*** INTENTS ***/
	public Intent getNextIntent(String primitiveForm) {
		// Builds an ACTION_VIEW intent on a content URI under the app's authority. The target
		// activity is chosen by intent filters matching that data path.
		Intent res = new Intent(Intent.ACTION_VIEW);
		res.setData(Uri.parse("content://is.move.ltbl.pipi/" + primitiveForm));
		return res;
	}

	public Intent getNextIntent(String primitiveForm, int flags) {
		Intent res = getNextIntent(primitiveForm);
		// setFlags replaces every existing flag instead of adding to them.
		res.setFlags(flags);
		return res;
	}

	public Intent getNextIntentFromClass(Class<? extends Activity> cls) {
		// The intent targets the class that Shared.getWrappedClass returns for cls, not
		// necessarily cls itself.
		return new Intent(this, Shared.getWrappedClass(cls));
	}

	public Intent getNextIntentFromClass(Class<? extends Activity> cls, int flags) {
		Intent intent = getNextIntentFromClass(cls);
		intent.setFlags(flags);
		return intent;
	}

	/*** TELEPHONE MANAGER METHODS ***/
	public String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// Comes from the SIM through TelephonyManager and may be null or empty when the carrier
		// does not provide it.
		return tm.getLine1Number();
	}

	/*** CONTACTS ***/
	public Contacts getContacts() {
		return app.getContacts();
	}

	public String getDisplayName(User u) {
		// uid must be set, that is, a user must be logged in. The own user shows their profile
		// name, others a name resolved against the device contacts.
		if (uid.equals(u.getId())) {
			return u.getName();
		} else {
			return u.getDisplayName(getContacts());
		}
	}

	/*** LAYOUT INFLATER ***/
	public View getLayout(int layoutId) {
		return ViewHelper.inflateLayout(this, layoutId);
	}

	/*** IMAGES ***/
	public interface ImageSourceAdapter {
		/**
		 * getUrl feeds the image loader. retry, called off the UI thread after an IO failure,
		 * either updates the source or throws IOException to stop retrying.
		 */
		public String getUrl();
		public void retry() throws IOException;
		public boolean shouldCache();
	}
	public class ImageUrlAdapter implements ImageSourceAdapter {
		public String url;
		public ImageUrlAdapter(String url) {
			this.url = url;
		}
		public String getUrl() {
			return url;
		}
		public boolean shouldCache() {
			return true;
		}
		public void retry() throws IOException {
			// A plain URL cannot be refreshed, so the default listener gives up after the first IO
			// failure.
			throw new FileNotFoundException();
		}
	}
	public class ImageUriAdapter implements ImageSourceAdapter {
		public Uri uri;
		public boolean shouldCache;
		public ImageUriAdapter(Uri uri, boolean shouldCache) {
			this.uri = uri;
			this.shouldCache = shouldCache;
		}
		public ImageUriAdapter(Uri uri) {
			this(uri, false);
		}
		public String getUrl() {
			return uri.toString();
		}
		public boolean shouldCache() {
			return shouldCache;
		}
		public void retry() throws IOException {
			// Local URIs cannot be refreshed either, so failures are final.
			throw new FileNotFoundException();
		}
	}
	public class RetryingPhotoAdapter implements ImageSourceAdapter {
		public String pid;
		public String url;
		public RetryingPhotoAdapter(String pid, String url) {
			this.pid = pid;
			this.url = url;
		}
		public String getUrl() {
			return url;
		}
		public boolean shouldCache() {
			return true;
		}
		/**
		 * Fetches fresh photo info with the current token and takes the original image URL.
		 * Getting the same URL back throws, which ends the retry loop; without that, each failed
		 * reload would trigger another request. The URL field is changed on the background thread
		 * and read on the UI thread by the reload.
		 */
		public void retry() throws IOException {
			try {
				JSONObject photoInfo = APIHelper.requestGet("/p/" + pid, new String[] {"url", "1"}, token);
				String newUrl = photoInfo.getJSONObject("photo").getJSONObject("images").getJSONObject("original").getString("url");
				Log.d(TAG, "old="+url);
				Log.d(TAG, "new="+newUrl);
				if (newUrl.equals(url)) {
					throw new FileNotFoundException();
				}
				url = newUrl;
			} catch (JSONException e) {
				throw new APIException("invalid-response", "invalid JSON");
			}
		}
	}

	public InputStream getInputStreamFromUri(Uri uri) throws FileNotFoundException {
		InputStream stream = null;
		// A null URI yields a null stream instead of an exception.
		if (uri != null) {
			ContentResolver resolver = getContentResolver();
			stream = resolver.openInputStream(uri);
		}

		return stream;
	}

	public void fetchImageToImageView(final ImageSourceAdapter adapter, ImageView toView, ImageLoadingListener listener) {
		assert toView != null;

		Shared.getCacheDir();

		// Shows the square placeholder while loading, caches in memory and on disk, and subsamples
		// by powers of two to limit bitmap size.
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.squareblank)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(false)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.displayer(new SimpleBitmapDisplayer())
			.build();
		// The default listener reloads only on IO errors, and only from the fresh URL that the
		// adapter's retry finds off the UI thread; when retry throws, the view is left as it is. A
		// caller-supplied listener replaces this retry.
		if (listener == null) {
			listener = new ImageLoadingListener() {
				public void onLoadingStarted(String imageUri, View view) {
				}
				public void onLoadingFailed(String imageUri, final View view, FailReason failReason) {
					if (failReason.getType() == FailReason.FailType.IO_ERROR) {
						final ImageLoadingListener self = this;
						new Thread() {
							public void run() {
								try {
									adapter.retry();
								} catch (IOException e) {
									return;
								}
								runOnUiThread(new Runnable() {
									public void run() {
										Log.d(TAG, "reloading " + adapter.getUrl());
										imageLoader.displayImage(adapter.getUrl(), (ImageView)view, options, self);
									}
								});
							}
						}.start();
					}
				}
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
				public void onLoadingCancelled(String imageUri, View view) {
				}
			};
		}

		imageLoader.displayImage(adapter.getUrl(), toView, options, listener);
		// Registered after the load starts, so reap and summon can track it. A later call for the
		// same view replaces its adapter.
		imageViews.put(toView, adapter);
	}
	public void fetchImageToImageView(ImageSourceAdapter adapter, ImageView toView, int w, int h, int toW) {
		// Views that are not center-cropped are resized to toW wide, keeping the source aspect
		// ratio. Example: w=800, h=600, toW=400 gives toH = 600*400/800 = 300, and FIT_XY fills
		// exactly that box.
		if (toView.getScaleType() != ImageView.ScaleType.CENTER_CROP) {
			int toH = (int) ((double)(h * toW) / w);
			toView.setScaleType(ImageView.ScaleType.FIT_XY);
			ViewHelper.setLayoutParams(toView, toW, toH);
		}

		fetchImageToImageView(adapter, toView, null);
	}
	public void fetchImageToImageView(ImageSourceAdapter adapter, ImageView toView, int w, int h, int toW, ImageLoadingListener listener) {
		if (toView.getScaleType() != ImageView.ScaleType.CENTER_CROP) {
			int toH = (int) ((double)(h * toW) / w);
			toView.setScaleType(ImageView.ScaleType.FIT_XY);
			ViewHelper.setLayoutParams(toView, toW, toH);
		}

		fetchImageToImageView(adapter, toView, listener);
	}

	public void fetchImageToImageView(String url, ImageView toView, int w, int h, int toW) {
		fetchImageToImageView(new ImageUrlAdapter(url), toView, w, h, toW);
	}
	public void fetchImageToImageView(String url, ImageView toView) {
		fetchImageToImageView(new ImageUrlAdapter(url), toView, null);
	}
	public void fetchImageToImageView(String url, ImageView toView, ImageLoadingListener listener) {
		fetchImageToImageView(new ImageUrlAdapter(url), toView, listener);
	}
	public void fetchImageToImageView(final File file, ImageView toView, int w, int h, int toW) {
		fetchImageToImageView(Uri.fromFile(file), toView, w, h, toW);
	}
	public void fetchImageToImageView(File file, ImageView toView) {
		fetchImageToImageView(Uri.fromFile(file), toView, null);
	}
	public void fetchImageToImageView(final File file, ImageView toView, ImageLoadingListener listener) {
		fetchImageToImageView(Uri.fromFile(file), toView, listener);
	}
	public void fetchImageToImageView(final File file, ImageView toView, int toW) {
		fetchImageToImageView(Uri.fromFile(file), toView, toW);
	}
	public void fetchImageToImageView(final Uri uri, ImageView toView, int w, int h, int toW) {
		fetchImageToImageView(new ImageUriAdapter(uri), toView, w, h, toW);
	}
	public void fetchImageToImageView(final Uri uri, ImageView toView, ImageLoadingListener listener) {
		fetchImageToImageView(new ImageUriAdapter(uri), toView, listener);
	}
	public void fetchImageToImageView(final Uri uri, final ImageView toView, final int toW) {
		final BaseActivity self = this;
		// Decode only the image bounds in the background, then load it on the UI thread
		Thread thread = new Thread() {
			public void run() {
				InputStream stream;
				try {
					// An unreadable URI ends the thread silently, leaving the view unchanged.
					stream = getInputStreamFromUri(uri);
				} catch (FileNotFoundException e) {
					return;
				}
				final BufferedInputStream stream_buffered = new BufferedInputStream(stream);

				final BitmapFactory.Options opt = new BitmapFactory.Options();
				// Only the dimensions are read, so no pixel data is allocated for this probe.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream_buffered, null, opt);
				try {
					stream_buffered.close();
				} catch (IOException e) {
				}
				Log.v(TAG, "guessed image size " + opt.outWidth + "x" + opt.outHeight + " for " + uri);

				self.runOnUiThread(new Runnable() {
					public void run() {
						// Back on the UI thread, the measured size feeds the sized Uri overload,
						// which wraps the URI without caching.
						fetchImageToImageView(uri, toView, opt.outWidth, opt.outHeight, toW);
					}
				});
			}
		};
		thread.start();
	}

	public void fetchImageToImageView(JSONObject image, ImageView toView) throws JSONException {
		fetchImageToImageView(image, toView, null);
	}

	public void fetchImageToImageView(JSONObject image, ImageView toView, ImageLoadingListener listener) throws JSONException {
		// A null image shows the placeholder. Otherwise the object must have a url, and getString
		// throws JSONException if it is absent.
		if (image == null) {
			toView.setImageResource(R.drawable.squareblank);
		} else {
			String url = image.getString("url");
			fetchImageToImageView(url, toView, listener);
		}
	}
	
	public void fetchImageToImageView(JSONObject image, ImageView toView, int toW) throws JSONException {
		if (image == null) {
			toView.setImageResource(R.drawable.squareblank);
		} else {
			String url = image.getString("url");
			// The sized variant also requires integer width and height, which drive the
			// aspect-ratio resize.
			int w = image.getInt("width");
			int h = image.getInt("height");
			fetchImageToImageView(url, toView, w, h, toW);
		}
	}

	public void reapImageViews() {
		// reap BitmapDrawables
		HashSet<Map.Entry<ImageView, ImageSourceAdapter>> iteratingSet = new HashSet<Map.Entry<ImageView, ImageSourceAdapter>>(imageViews.entrySet());
		for (Map.Entry<ImageView, ImageSourceAdapter> entry : iteratingSet) {
			ImageView iv = entry.getKey();
			Drawable d = iv.getDrawable();
			// Only bitmap drawables are cleared, which releases the view's reference to the loaded
			// bitmap while the activity is stopped.
			if (d instanceof BitmapDrawable) {
				Log.v(TAG, "reaping: " + iv + " had " + ((BitmapDrawable)d).getBitmap());
				iv.setImageBitmap(null);
			}
		}
	}
	public void summonImageViews() {
		HashSet<Map.Entry<ImageView, ImageSourceAdapter>> iteratingSet = new HashSet<Map.Entry<ImageView, ImageSourceAdapter>>(imageViews.entrySet());
		for (Map.Entry<ImageView, ImageSourceAdapter> entry : iteratingSet) {
			ImageView iv = entry.getKey();
			ImageSourceAdapter pa = entry.getValue();
			String url = pa.getUrl();
			Log.v(TAG, "summoning: " + url + " to " + iv);
			// Reloads through the default retry listener. Any listener the original caller passed
			// is not reapplied.
			fetchImageToImageView(pa, iv, null);
		}
	}



	/*** MEDIA SCANNER ***/
	
	public class MyMediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		public File[] targets;
		public MediaScannerConnection conn;

		public MyMediaScannerClient(File[] targets) {
			super();
			this.targets = targets;
			// Connects as soon as it is built. The connection then keeps the client reachable
			// until disconnect.
			conn = new MediaScannerConnection(BaseActivity.this, this);
			conn.connect();
		}

		public int nscanned = 0;

		public void onScanCompleted(String path, Uri uri) {
			// Disconnects once every target's scan has completed.
			if (++nscanned == targets.length) {
				conn.disconnect();
			}
		}
		public void onMediaScannerConnected() {
			for (File target : targets) {
				// Each target is queued as an image, so gallery apps pick it up.
				conn.scanFile(target.getAbsolutePath(), "image/*");
			}
		}
	}
	public void rescanGallery(File target) {
		new MyMediaScannerClient(new File[] {target});
	}
	public void rescanGallery(File[] targets) {
		new MyMediaScannerClient(targets);
	}

	/*** FEED ***/
	
	public interface FeedReceiver {
		/**
		 * Receives the feed kind and a Bundle of string values, one per data key.
		 */
		public void onReceive(String kind, Bundle data);
	}
	public abstract class FeedBroadcastReceiver extends BroadcastReceiver {
		public abstract FeedReceiver getFeedReceiver();
	}
	public HashMap<String, FeedBroadcastReceiver> feedBroadcastReceivers = new HashMap<String, FeedBroadcastReceiver>();
	public void setFeedReceiver(final String kind, final FeedReceiver receiver) {
		// At most one receiver per kind. A replaced receiver is unregistered first so it stops
		// getting broadcasts.
		FeedBroadcastReceiver oldReceiver = feedBroadcastReceivers.get(kind);
		if (oldReceiver != null) {
			unregisterReceiver(oldReceiver);
		}

		FeedBroadcastReceiver newReceiver = new FeedBroadcastReceiver() {
			public FeedReceiver getFeedReceiver() {
				return receiver;
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				receiver.onReceive(kind, intent.getExtras());
			}
		};
		IntentFilter filter = new IntentFilter();
		// Listens for the per-kind action, and only senders holding the FEED permission are
		// delivered.
		filter.addAction("is.move.ltbl.pipi.feed." + kind);
		registerReceiver(newReceiver, filter, Manifest.permission.FEED, null);

		// Kept so onDestroy can unregister it and dispatchFeed can call it directly.
		feedBroadcastReceivers.put(kind, newReceiver);
	}
	/**
	 * Calls the registered receiver for the item's kind directly, without a broadcast. Items of
	 * unregistered kinds are ignored.
	 */
	public void dispatchFeed(FeedItem fi) throws JSONException {
		FeedBroadcastReceiver fbr = feedBroadcastReceivers.get(fi.kind);
		if (fbr != null) {
			JSONObject data = fi.getData();
			Bundle bundle = new Bundle();
			bundle.putLong("when", fi.when);
			for (Iterator<String> keyIter = data.keys(); keyIter.hasNext();) {
				String key = keyIter.next();
				// These keys are skipped; when is supplied separately from the item's own field.
				if (key.equals("kind") || key.equals("message") || key.equals("when")) {
					continue;
				}
				Object valueObj = data.get(key);
				String value = null;
				// Nested objects are reduced to the id of their photo, group, comment or profile
				// child, checked in that order, and objects with none are dropped. Other values
				// are cast to String, so they must be JSON strings. Example:
				// {"p":{"photo":{"id":"a1"}},"who":"u2"} yields p=a1, who=u2.
				if (valueObj instanceof JSONObject) {
					JSONObject valueJsonObj = (JSONObject)valueObj;
					if (valueJsonObj.has("photo")) {
						value = valueJsonObj.getJSONObject("photo").getString("id");
					} else if (valueJsonObj.has("group")) {
						value = valueJsonObj.getJSONObject("group").getString("id");
					} else if (valueJsonObj.has("comment")) {
						value = valueJsonObj.getJSONObject("comment").getString("id");
					} else if (valueJsonObj.has("profile")) {
						value = valueJsonObj.getJSONObject("profile").getString("id");
					}
				} else {
					value = (String)valueObj;
				}
				if (value != null) {
					bundle.putString(key, value);
				}
			}
			fbr.getFeedReceiver().onReceive(fi.kind, bundle);
		}
	}
}

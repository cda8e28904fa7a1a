/*
 * Static helpers used across the app. They read session values from a private preferences file,
 * build an Accept-Language header, choose cache and photo locations on storage, read the package
 * version and the signing-key fingerprint, and send analytics events. getMPMetrics creates one
 * Mixpanel instance on first use, registers the app version and platform as super properties, and
 * identifies the stored session uid when one exists. All Google Analytics helpers send through the
 * app tracker of the GoogleAnalyticsApp passed in.
 */
package is.move.ltbl.pipi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MPMetrics;

import is.move.ltbl.pipi.App;
import is.move.ltbl.pipi.GoogleAnalyticsApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Shared {
	private static final String TAG = "Shared";

	public static final String PREFERENCES_NAME = "Roomie";

	public static final String GOOGLE_MAPS_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";
	public static final String MIXPANEL_API_KEY = "YOUR_MIXPANEL_API_KEY";

	public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";

	/**
	 * getSessionUid, getSessionToken and getDefaultICC all read from this private file, and each
	 * returns null when its key has never been written.
	 */
	public static SharedPreferences getPreferences(Context ctx) {
		return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String getSessionUid(Context ctx) {
		return getPreferences(ctx).getString("uid", null);
	}

	public static String getSessionToken(Context ctx) {
		return getPreferences(ctx).getString("token", null);
	}

	public static String getDefaultICC(Context ctx) {
		return getPreferences(ctx).getString("defaultICC", null);
	}

	/**
	 * English gets weight 0.1 and the device language follows with no q value, so it carries the
	 * default weight of 1. A Korean locale with country KR gives "en;q=0.1,ko-KR". Country and
	 * variant are appended only when the language is non-empty; with an empty language only
	 * "en;q=0.1" is returned.
	 */
	public static String getAcceptLanguageHeader() {
		Locale userloc = Locale.getDefault();
		String list = "en;q=0.1";
		if (userloc.getLanguage().length() > 0) {
			list += "," + userloc.getLanguage();

			if (userloc.getCountry().length() > 0) {
				list += "-" + userloc.getCountry();
			}

			if (userloc.getVariant().length() > 0) {
				list += "-" + userloc.getVariant();
			}
		}

		return list;
	}

	/**
	 * Picks Roomie/Cache on external storage while it reports MEDIA_MOUNTED, otherwise the app's
	 * internal cache directory obtained through App.getContext().
	 */
	public static File getCacheDir(boolean create) {
		File cacheDir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"Roomie/Cache");
		} else {
			cacheDir = App.getContext().getCacheDir();
		}

		if (create) {
			cacheDir.mkdirs();
		}

		return cacheDir;
	}

	public static File getCacheDir() {
		return getCacheDir(true);
	}

	// image sizes in pixels
	public static final int IMAGE_FULL_SIZE = 860;
	public static final int IMAGE_SIZE = 640;
	public static final int THUMBNAIL_SIZE = 150;

	/**
	 * The public Pictures/Roomie directory. It is not created here; getPhotoFile calls mkdirs
	 * before naming a file in it.
	 */
	public static File getPhotoDir() {
		return new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Roomie");
	}

	public static File getPhotoFile(Date timestamp) {
		File photoDir = getPhotoDir();
		photoDir.mkdirs();
		// The name has one-second resolution, so two photos taken within the same second get the
		// same file name.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timestampstr = format.format(timestamp);
		return new File(photoDir, "IMG_" + timestampstr + ".jpg");
	}

	public static File getTemporaryFile() {
		File cacheDir = getCacheDir();
		cacheDir.mkdirs();
		// The millisecond suffix is the only thing that makes names differ, so two calls in the
		// same millisecond return the same path. The file itself is not created.
		return new File(cacheDir, ("temp" + System.currentTimeMillis()));
	}

	public static String getAppVersion(Context ctx) {
		try {
			PackageInfo pkginfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			return pkginfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package is expected to succeed, so the checked exception is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hashes the encoded public key of the first signing certificate, not the whole certificate.
	 * The result is 40 lowercase hex characters.
	 */
	public static String getAppFingerprint(Context ctx)
			throws PackageManager.NameNotFoundException, CertificateException,
			NoSuchAlgorithmException {
		PackageInfo pkginfo = ctx.getPackageManager().getPackageInfo(
				ctx.getPackageName(), PackageManager.GET_SIGNATURES);
		byte[] buf = pkginfo.signatures[0].toByteArray();

		CertificateFactory factory = CertificateFactory.getInstance("X509");
		X509Certificate cert = (X509Certificate) factory
				.generateCertificate(new ByteArrayInputStream(buf));

		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] pubkey = md.digest(cert.getPublicKey().getEncoded());

		StringBuffer fingerprint = new StringBuffer();
		for (int i = 0; i < pubkey.length; i++) {
			// Masking with 0xFF keeps negative bytes from becoming "ffffff.." strings.
			// Integer.toHexString drops the leading zero, so 0x0A gives "a" and is padded to "0a".
			String b = Integer.toHexString(0xFF & pubkey[i]);
			if (b.length() == 1)
				fingerprint.append('0');
			fingerprint.append(b);
		}

		return fingerprint.toString();
	}

	/**
	 * Set once by getMPMetrics. Later calls return it and ignore their context argument.
	 */
	private static MPMetrics mixpanel;

	public static MPMetrics getMPMetrics(Context ctx) {
		if (mixpanel == null) {
			mixpanel = MPMetrics.getInstance(ctx, Shared.MIXPANEL_API_KEY);

			try {
				JSONObject props = new JSONObject();
				props.put("app_ver", getAppVersion(ctx));
				props.put("platform", "android");

				mixpanel.registerSuperProperties(props);

				String uid = getSessionUid(ctx);
				if (uid != null) {
					mixpanel.identify(uid);
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		return mixpanel;
	}

	public static void trackScreen(GoogleAnalyticsApp app, String screenName) {
		Tracker t = app.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		// The screen name is set on the tracker before sending, so the screen view hit carries it.
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void trackEvent(GoogleAnalyticsApp app, String category, String action, String label, long value) {
		Tracker t = app.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
	}

	/**
	 * Shorter overloads fill in a value of 0 and a null label.
	 */
	public static void trackEvent(GoogleAnalyticsApp app, String category, String action, String label) {
		trackEvent(app, category, action, label, 0);
	}

	public static void trackEvent(GoogleAnalyticsApp app, String category, String action) {
		trackEvent(app, category, action, null);
	}

	/**
	 * Resolves the class whose name is the given class's name with "_" appended, so a.b.Main maps
	 * to a.b.Main_. A missing class becomes a RuntimeException.
	 */
	public static Class<?> getWrappedClass(Class<?> activityClass) {
		try {
			return Class.forName(activityClass.getName() + "_");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}

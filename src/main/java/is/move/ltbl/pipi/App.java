/*
 * Application subclass that runs once at process start. It decides whether this is a development
 * build by comparing the app fingerprint with a fixed value, then starts crash reporting and the
 * image loader and stores a static context. It also holds process-wide state that screens share: a
 * lazily built Contacts, a lock flag, and in-memory caches for a profile and for group names.
 */
package is.move.ltbl.pipi;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.fabric.sdk.android.Fabric;

import is.move.ltbl.pipi.models.Contacts;
import is.move.ltbl.pipi.utils.Shared;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class App extends GoogleAnalyticsApp {
	private static final String TAG = "App";
	
	/**
	 * Assigned in onCreate, so getContext returns null before then.
	 */
	private static android.content.Context appContext = null;
	private boolean developmentVersion = false;
	
	/**
	 * volatile, and read and written inside synchronized(this) in getContacts.
	 */
	private volatile Contacts savedContacts = null;
	
	/**
	 * Starts true and changes only through lock and unlock, without synchronization.
	 */
	private boolean locked = true;
	
	/**
	 * Treats a build fingerprint starting with either prefix as an emulator, and a null
	 * fingerprint as a device.
	 */
	public static boolean isRunningOnEmulator() {
		final String androidBuildFingerprint = android.os.Build.FINGERPRINT;
		return androidBuildFingerprint != null && (
				androidBuildFingerprint.startsWith("generic")
				|| androidBuildFingerprint.startsWith("Android/full_x86/generic_x86")
		);
	}

	public static android.content.Context getContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
    	try {
    		String fingerprint = Shared.getAppFingerprint(this);
			Log.d(TAG, "getAppFingerprint: " + fingerprint);
			// Any fingerprint other than the fixed one, null included, marks a development
			// version. If getAppFingerprint throws, the flag stays false.
			developmentVersion = !"183931208f138a34b44e771dd5b19137f7da0ab1".equals(fingerprint);
		}
    	catch(Exception e) {
    		Log.w(TAG, "getAppFingerprint failed", e);
    	}
       	
		super.onCreate();
		
		final Crashlytics crashlytics = new Crashlytics.Builder().disabled(false).build();
		Fabric.with(this, crashlytics);

		appContext = this;

		// LIFO processing loads the most recently requested images first. Cached files are named
		// by MD5, and the disk cache is capped at 512 MiB.
		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
			.threadPriority(Thread.MIN_PRIORITY + 2)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.diskCacheSize(512 * 1024 * 1024) // 512 megs
	    	.tasksProcessingOrder(QueueProcessingType.LIFO)
			.build();

        ImageLoader.getInstance().init(config);
        
        // Turns off HTTP keep-alive for the whole process, so each request opens a new connection.
        System.setProperty("http.keepAlive", "false");
	}
	
	/**
	 * Builds Contacts on first use or when refresh is true, and otherwise returns the same
	 * instance; locking on this keeps two threads from building it at once.
	 */
	public Contacts getContacts(boolean refresh) {
		synchronized(this) {
			if (refresh || savedContacts == null) {
				savedContacts = new Contacts(this);
			}
			return savedContacts;
		}
	};

	public boolean isDevelopmentVersion() {
		return developmentVersion;
	};

	/**
	 * Convenience method, same as getContacts(false).
	 */
	public Contacts getContacts() {
		return getContacts(false);
	};
	
	public boolean isLocked() {
		return locked;
	};
	
	public void lock() {
		locked = true;
	};
	
	public void unlock() {
		locked = false;
	};

	// Simple in-memory caches
	private JSONObject cachedProfile = null;
	/**
	 * Wrapped in a synchronized map, whereas cachedProfile is a plain field with no locking.
	 */
	private Map<String,String> cachedGroupNames = Collections.synchronizedMap(new HashMap<String,String>());
	
	/**
	 * Drops both caches, so later lookups return null until they are set again.
	 */
	public void clearCaches() {
	    cachedProfile = null;
	    cachedGroupNames.clear();
	}
	
	public JSONObject getCachedProfile() {
		return cachedProfile;
	}
	
	public void setCachedProfile(JSONObject profile) {
		cachedProfile = profile;
	}
	
	public String getCachedGroupName(String gid) {
		return cachedGroupNames.get(gid);
	}

	/**
	 * A null name removes the entry, so getCachedGroupName then returns null, the same as for a
	 * gid never cached.
	 */
	public void setCachedGroupName(String gid, String name) {
		if (name == null) {
			cachedGroupNames.remove(gid);
		}
		else {
			cachedGroupNames.put(gid, name);
		}
	}
	
	
}

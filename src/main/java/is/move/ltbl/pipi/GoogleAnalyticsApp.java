/*
 * Every name resolves through getTracker to a Tracker built for the same PROPERTY_ID, kept in a
 * per-instance map.
 */
package is.move.ltbl.pipi;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application base that hands out one analytics tracker per name, created on first use.
 */
public class GoogleAnalyticsApp extends Application {
	private static final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";

	public enum TrackerName {
		APP_TRACKER,
	}

	private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so the containsKey check and the put run under one lock, and concurrent first
	 * calls for a name share one Tracker.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return trackers.get(trackerId);
	}
}

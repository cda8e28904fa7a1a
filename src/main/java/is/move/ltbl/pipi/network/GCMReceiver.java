package is.move.ltbl.pipi.network;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receives the GCM broadcasts and hands them to GCMIntentService, which lives in this package
 * rather than at the library's default place.
 */
public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}

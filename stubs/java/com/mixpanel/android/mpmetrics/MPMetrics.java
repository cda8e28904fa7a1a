// Stand-in for the old Mixpanel MPMetrics client (not served by any registry): events are logged locally, nothing is sent.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class MPMetrics {
    public static MPMetrics getInstance(Context context, String apiKey) {
        return new MPMetrics();
    }

    public void registerSuperProperties(JSONObject properties) {
    }

    public void identify(String distinctId) {
    }

    public void track(String event, JSONObject properties) {
        Log.v("MPMetrics", event);
    }

    public void flushAll() {
    }
}

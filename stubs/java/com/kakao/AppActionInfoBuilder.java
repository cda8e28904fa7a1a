// Stand-in for the Kakao link per-platform action builder (see KakaoLink).
package com.kakao;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActionInfoBuilder {
    private final JSONObject json = new JSONObject();

    private AppActionInfoBuilder(String os) throws JSONException {
        json.put("os", os);
    }

    public static AppActionInfoBuilder createAndroidActionInfoBuilder() throws JSONException {
        return new AppActionInfoBuilder("android");
    }

    public static AppActionInfoBuilder createiOSActionInfoBuilder() throws JSONException {
        return new AppActionInfoBuilder("ios");
    }

    public AppActionInfoBuilder setMarketParam(String marketParam) throws JSONException {
        json.put("marketparam", marketParam);
        return this;
    }

    public AppActionInfo build() {
        return new AppActionInfo(json);
    }
}

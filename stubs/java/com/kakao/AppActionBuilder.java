// Stand-in for the Kakao link app action builder (see KakaoLink).
package com.kakao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActionBuilder {
    private final JSONArray infos = new JSONArray();

    public AppActionBuilder addActionInfo(AppActionInfo info) {
        infos.put(info.json);
        return this;
    }

    public AppAction build() throws JSONException {
        return new AppAction(new JSONObject().put("type", "app").put("actioninfo", infos));
    }
}

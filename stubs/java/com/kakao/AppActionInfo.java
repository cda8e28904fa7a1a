// Stand-in for a Kakao link app action's per-platform part (see KakaoLink).
package com.kakao;

import org.json.JSONObject;

public class AppActionInfo {
    final JSONObject json;

    AppActionInfo(JSONObject json) {
        this.json = json;
    }
}

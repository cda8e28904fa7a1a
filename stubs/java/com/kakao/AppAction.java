// Stand-in for a Kakao link app action (see KakaoLink): what the button opens on each platform.
package com.kakao;

import org.json.JSONObject;

public class AppAction {
    final JSONObject json;

    AppAction(JSONObject json) {
        this.json = json;
    }
}

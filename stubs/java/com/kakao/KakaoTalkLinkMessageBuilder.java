// Stand-in for the Kakao link message builder (see KakaoLink): the message is a kakaolink URL whose
// "objs" parameter lists its parts as JSON.
package com.kakao;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoTalkLinkMessageBuilder {
    private final KakaoLink link;
    private final JSONArray objs = new JSONArray();

    KakaoTalkLinkMessageBuilder(KakaoLink link) {
        this.link = link;
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text, AppAction action) throws JSONException {
        objs.put(new JSONObject().put("objtype", "button").put("text", text).put("action", action.json));
        return this;
    }

    public String build() {
        return new Uri.Builder().scheme("kakaolink").authority("send")
                .appendQueryParameter("appkey", link.appKey)
                .appendQueryParameter("appver", link.appVer)
                .appendQueryParameter("linkver", "3.5")
                .appendQueryParameter("objs", objs.toString())
                .build().toString();
    }
}

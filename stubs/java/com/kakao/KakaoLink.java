// Stand-in for the Kakao link client (SDK 1.x, served by no registry): builds a "kakaolink://send"
// message for the app key in the manifest's com.kakao.sdk.AppKey and hands it to KakaoTalk by an intent.
package com.kakao;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class KakaoLink {
    static final String TALK_PACKAGE = "com.kakao.talk";

    final String appKey;
    final String appVer;

    private KakaoLink(String appKey, String appVer) {
        this.appKey = appKey;
        this.appVer = appVer;
    }

    public static KakaoLink getKakaoLink(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String appKey = info.metaData == null ? null : info.metaData.getString("com.kakao.sdk.AppKey");
        if (appKey == null) {
            throw new IllegalStateException("com.kakao.sdk.AppKey is missing from the manifest");
        }
        return new KakaoLink(appKey, pm.getPackageInfo(context.getPackageName(), 0).versionName);
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder(this);
    }

    /** Opens KakaoTalk with the message; fails when KakaoTalk is not installed. */
    public void sendMessage(String linkMessage, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkMessage)).setPackage(TALK_PACKAGE));
    }
}

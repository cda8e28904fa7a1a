// Stand-in for the GCM client library (com.google.android.gcm, served by no registry): there is no
// GCM service, so register() answers at once with a registration broadcast carrying this install's
// registration id, kept in the library's own preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = prefs(context).getString("regId", null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            prefs(context).edit().putString("regId", registrationId).commit();
        }
        Intent intent = new Intent(GCMBaseIntentService.REGISTRATION).setPackage(context.getPackageName())
                .addCategory(context.getPackageName()).putExtra("registration_id", registrationId);
        context.sendBroadcast(intent);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }
}

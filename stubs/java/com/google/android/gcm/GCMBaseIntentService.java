// Stand-in for the GCM client library (com.google.android.gcm, served by no registry): an
// IntentService that hands the GCM intents to onRegistered/onUnregistered/onError and onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            if (registrationId != null) {
                onRegistered(this, registrationId);
            } else if (unregistered != null) {
                onUnregistered(this, unregistered);
            } else {
                onError(this, intent.getStringExtra("error"));
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            // Every RECEIVE intent goes to onMessage. The library also routes deleted-messages
            // notices to onDeletedMessages and handles retries and wake locks, which this stub
            // does not.
            onMessage(this, intent);
        }
    }

    protected abstract void onMessage(android.content.Context context, Intent intent);

    protected abstract void onError(android.content.Context context, String errorId);

    protected abstract void onRegistered(android.content.Context context, String registrationId);

    protected abstract void onUnregistered(android.content.Context context, String registrationId);
}

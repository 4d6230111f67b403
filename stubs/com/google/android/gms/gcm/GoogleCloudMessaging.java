/*
 * Stand-in for the push service's client, which no registry serves any more: register gives a
 * registration ID that it makes once per install and keeps.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Unlike the real client, this never contacts the service, so it never throws.
     */
    public String register(String senderId) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences("gcmRegistration", Context.MODE_PRIVATE);
            String registrationId = prefs.getString("registrationId", null);
            if (registrationId == null) {
                registrationId = senderId + ":" + UUID.randomUUID();
                prefs.edit().putString("registrationId", registrationId).commit();
            }
            return registrationId;
        }
    }
}

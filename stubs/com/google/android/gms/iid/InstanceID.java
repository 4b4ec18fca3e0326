// Stands in for Google Play services' instance ID (play-services-gcm, not served by a registry).
// Plain push stand-in: the token is made on this device and stays the same for the install; no push
// message ever arrives through it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES_NAME = "instance_id";
    private static final String TOKEN_KEY = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The install's push token, made on the first call.
     *
     * @throws IOException never here; the real service throws it when the token can't be had
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN_KEY, token).apply();
        }
        return token;
    }
}

// Stands in for Google Cloud Messaging (play-services-gcm, not served by a registry): the scope of a
// push token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}

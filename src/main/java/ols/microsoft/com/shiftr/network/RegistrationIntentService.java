package ols.microsoft.com.shiftr.network;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.ratings.Logger;

/**
 * Gets this device's push token and posts it as ClientRegisteredWithGCM, for the network service
 * to register with the service. A token that cannot be had is only logged.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            EventBus.getDefault().post(new GlobalEvent.ClientRegisteredWithGCM(token));
        } catch (IOException e) {
            Logger.logError(TAG, "Failed to get a push token: " + e.getMessage());
        }
    }
}

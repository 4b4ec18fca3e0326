/*
 * Checks the active network on every broadcast this receiver gets and posts NetworkRestored on the
 * default EventBus only when that network reports connected; broadcasts about losing a network
 * post nothing.
 */
package ols.microsoft.com.shiftr.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

import ols.microsoft.com.shiftr.event.GlobalEvent;

/**
 * Registered for connectivity changes while the network is down; posts NetworkRestored once a
 * network is connected again.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null info means there is no default network, and a network still connecting fails
        // isConnected, so neither case posts.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            // Each qualifying broadcast posts a fresh event, so subscribers may hear of the same
            // restored network more than once.
            EventBus.getDefault().post(new GlobalEvent.NetworkRestored());
        }
    }
}

package com.lordeza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lordeza.lilas.ApplicationActivity;

/**
 * Registered by ApplicationActivity for CONNECTIVITY_CHANGE. When the network is back and a user
 * is signed in, the local period rows are sent to the server, so days edited offline reach it.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && ApplicationActivity.isConnected(context)) {
            ApplicationActivity.sendBD(context);
        }
    }
}

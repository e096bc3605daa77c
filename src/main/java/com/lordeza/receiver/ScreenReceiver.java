/*
 * Declares a broadcast receiver whose onReceive does nothing, plus a public static flag starting
 * true.
 */
package com.lordeza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    public static boolean wasScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

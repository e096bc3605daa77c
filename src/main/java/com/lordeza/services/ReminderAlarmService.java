/*
 * Handles each started intent on the IntentService worker thread by passing it, with this service
 * as the context, to a freshly created `AlarmReceiver`'s `onReceive`.
 */
package com.lordeza.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lordeza.receiver.AlarmReceiver;

public class ReminderAlarmService extends IntentService {

    public ReminderAlarmService() {
        super("ReminderAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("eee","I ran!");
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        alarmReceiver.onReceive(this, intent);
    }
}

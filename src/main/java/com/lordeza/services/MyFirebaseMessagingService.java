/*
 * Receives push messages, reads their data payload as JSON and posts a notification whose tap
 * action depends on the `type_notification` field. Type "1" stores update details through
 * `MiseAJour` and opens the app's store listing. Types "2" and "3" open `MainActivity` with
 * `content_notification` attached as a string extra. Any other type posts nothing. On Android O
 * and above the notification goes through `sendNotificationChannel` and `NotificationHelper`; on
 * older versions it is built and posted directly here.
 */
package com.lordeza.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lordeza.lilas.MainActivity;
import com.lordeza.lilas.R;
import com.lordeza.module_mise_a_jour.MiseAJour;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("ici","okkk");
        if (remoteMessage == null) return;
        Log.e("ici2","okkk");
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
             Log.e("firebase", "Data Payload: " + remoteMessage.getData().toString());

            try {
                // Parses the string form of the payload map; any failure, parsing included, is
                // caught below and the message is dropped without a notification.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                sendNotification(json);

            } catch (Exception e) {
                 e.printStackTrace();
            }
        }
    }
    private void sendNotification(JSONObject json) {

        Log.e("data", json.toString());
        try {

            // The payload must hold a nested "data" object with all four fields; a missing key
            // throws `JSONException`, which the outer catch swallows, so no notification appears.
            JSONObject data = json.getJSONObject("data");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent new_intent = null;
            String type_notification = data.getString("type_notification");
            String titre_notification = data.getString("titre_notification");
            String descriptif_notification = data.getString("descriptif_notification");
            JSONObject content_notification = data.getJSONObject("content_notification");

            if(type_notification.equals("1")) {
                // The key is read exactly as "obligatoir", so the sender must use that spelling.
                boolean obligatoire = content_notification.getBoolean("obligatoir");
                String version = content_notification.getString("version");
                MiseAJour.setMiseAJour(getApplicationContext(), obligatoire, version);

                // A market: URI with this app's package name, so tapping the notification opens
                // its store page.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());

                new_intent = new Intent(Intent.ACTION_VIEW, uri);

            }else if(type_notification.equals("2")){
                new_intent = new Intent(getApplicationContext(), MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("content_notification", content_notification.toString());
                new_intent.putExtras(bundle);

            }else if(type_notification.equals("3")){

                new_intent = new Intent(getApplicationContext(), MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("content_notification", content_notification.toString());
                new_intent.putExtras(bundle);
            }else{
                // Unknown types leave before any notification is built.
                return;
            }

            // The millisecond clock cast to int keeps only the low 32 bits. Each message therefore
            // gets a different id and adds a notification instead of replacing the last one.
            int notificationId = (int) System.currentTimeMillis();

            // Notification channels exist only from API 26, so older versions take the builder
            // path without a channel.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String CHANNEL_ID = "my_channel_01";// The id of the channel.
                CharSequence name = getString(R.string.app_name);// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                notificationManager.createNotificationChannel(mChannel);
                sendNotificationChannel(titre_notification, descriptif_notification, new_intent, notificationId);
            } else {

                // Using `notificationId` as the request code keeps each PendingIntent distinct, so
                // a later notification does not overwrite an earlier one's extras. `FLAG_ONE_SHOT`
                // lets it fire only once.
                PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, new_intent, PendingIntent.FLAG_ONE_SHOT );
                Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // The builder has no channel id; that is only valid on this pre-O branch.
                NotificationCompat.Builder mBuilder = new  NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_logo)
                        .setContentTitle(titre_notification)
                        .setContentText(descriptif_notification)
                        .setAutoCancel(true)
                        .setSound(defaultSound)
                        .setContentIntent(contentIntent);

                notificationManager.notify(notificationId, mBuilder.build());
            }

        } catch (JSONException e) {
             e.printStackTrace();
        }
    }

    /**
     * `getNotification1` must run before `notify`, because it stores the intent that `notify`
     * wraps into the content PendingIntent. The notification is posted only if building returned
     * non-null.
     */
    public void sendNotificationChannel(String title, String body, Intent intent,
                                        int notificationId) {
        NotificationHelper notificationHelper = new NotificationHelper(this);
        Notification notification1 = notificationHelper.getNotification1(title, body, intent);
        if (notification1 != null) {
            notificationHelper.notify(notification1, notificationId);
        }
    }
}

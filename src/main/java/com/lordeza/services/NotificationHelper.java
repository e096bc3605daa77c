package com.lordeza.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.lordeza.lilas.R;

/**
 * Registers the "default" channel and a group, then builds and posts notifications. It calls
 * NotificationChannel unconditionally, so it needs API 26 or higher. This class only builds it
 * from that branch.
 */
public class NotificationHelper extends ContextWrapper {

    public static final String PRIMARY_CHANNEL = "default";
    private NotificationManager manager;
    public static final String groupId ="2";
    /**
     * This field is static and is overwritten with the app name by every constructor call.
     */
    public static String groupName = "";
    public String titre = "";
    public String description = "";
    public Intent intent;

    /**
     * Registers the notification channel, which can be used later by individual notifications.
     *
     * @param base The context
     */
    public NotificationHelper(Context base) {

        // super must run first, so that getString and getSystemService resolve against the base
        // context.
        super(base);
        groupName = getString(R.string.app_name);
        intent = null;
        NotificationChannel chan1 =  new NotificationChannel(PRIMARY_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

        chan1.setLightColor(Color.GREEN);
        chan1.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // The first getManager call also creates the channel group.
        getManager().createNotificationChannel(chan1);

    }

    /**
     * Get a notification of type 1
     *
     * @param title The title of the notification
     * @param body The body text of the notification
     * @return The notification object
     */
    public Notification getNotification1(String title, String body, Intent intent) {

        // The intent is kept on the instance because notify() reads it. Call this method before
        // notify() on the same helper.
        this.titre = title;
        this.description = body;
        this.intent = intent;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),PRIMARY_CHANNEL)
                .setSmallIcon(getSmallIcon())
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(getLargeIcon())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        return  mBuilder.build();
    }

    public void notify( Notification notification,int notification_id) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per matching intent.
        // Extras do not count when matching, so the newest extras replace those of earlier
        // notifications still showing.
        notification.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getManager().notify(notification_id, notification);
    }

    /**
     * Get the small icon for this app
     *
     * @return The small icon resource id
     */
    private int getSmallIcon() {
        return R.mipmap.ic_logo;
    }

    private Bitmap getLargeIcon() {
        return BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_logo);
    }

    /**
     * Get the notification manager.
     *
     * <p>Utility method as this helper works with it a lot.</p>
     *
     * @return The system service NotificationManager
     */
    private NotificationManager getManager() {
        // The manager is created lazily once, and the group is registered at the same moment.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
        }
        return manager;
    }

}

/*
 * Handles a daily reminder broadcast. When a user code is stored in the default preferences, it
 * first fills the User from User.getUser() using the cached profile JSON if that user has no
 * client code yet. Then, for the reminder named by the intent's "type" extra, it compares today
 * with dates derived from the latest Regle record and may post a notification. Each of the five
 * known types then books one more wake-up alarm a day later, which starts ReminderAlarmService
 * with the same type, so the check repeats as a chain. createNotification turns the type into a
 * title, text, target intent and notification ID, and posts it through NotificationHelper on
 * Android 8.0 and later or through NotificationCompat before that. The settings field assigned in
 * onReceive is read again by createNotification, so that method relies on onReceive having run
 * first on the same instance.
 */
package com.lordeza.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lordeza.base.BDD;
import com.lordeza.base.Regle;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.MainActivity;
import com.lordeza.lilas.R;
import com.lordeza.model.User;
import com.lordeza.objet.CacheHelper;
import com.lordeza.services.NotificationHelper;
import com.lordeza.services.ReminderAlarmService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Assigned at the start of onReceive and read again by createNotification for the product
     * preferences of the period reminders.
     */
    SharedPreferences settings;
    /**
     * Fetched lazily on the first createNotification call and reused for later calls on this
     * instance.
     */
    private NotificationManager notifManager;
    /**
     * Recreated on each broadcast; its getLastRegle result supplies the start date and the cycle
     * and period lengths used by every reminder check.
     */
    BDD baseRegle;

    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        baseRegle = new BDD(context);

        // With no stored user code nothing below runs, not even the rescheduling, so the daily
        // chain stops here.
        if (!settings.getString(context.getString(R.string.code_user_pref), "").equals("")) {
            AlarmManager alarmManager =  (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent;
            PendingIntent pendingIntent;

            // The User is taken before any profile loading, and the mode and toggle checks below
            // read this same reference.
            User user = User.getUser();
            // The profile is rebuilt from the cache only when no client code is held; the cache
            // key is the profile path followed by the stored user code.
            if (user.getCodeClient() == null) {
                String lien = "profilUser/code_user/" + settings.getString(context.getString(R.string.code_user_pref), "");
                CacheHelper cacheHelper = new CacheHelper();
                String tabCache = cacheHelper.getCache(lien);
                JSONObject jsonProfil = null;
                try {
                    // If the cache is missing or does not parse, jsonProfil stays null. setUser
                    // then fails inside its own catch and the user is left unchanged.
                    jsonProfil = new JSONObject(tabCache);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                setUser(jsonProfil);
            }

            // Reminders are checked and rebooked only when mode_grossesse is "0". Otherwise, or
            // with no profile to read, no alarm is set here and the daily chain ends.
            if("0".equals(user.getModeGrossesse())) {
                // The type extra is the one written by the rescheduling code below, so each
                // reminder keeps its own type from one day to the next; a value matching no case
                // posts nothing and books no further alarm.
                String type = intent.getExtras().getString("type");
                Regle infos = baseRegle.getLastRegle();

                // Current instant; the date-match checks below compare only its day of month and
                // month with the target date, not the year.
                Calendar dateTime = Calendar.getInstance();

                // Each reminder is checked once a day, then rescheduled for the next day
                switch (type) {
                    case "rappel_pilule":
                        // The toggle only gates the notification; in this and every case below,
                        // the alarm for the next day is booked whether the toggle is on or not.
                        if (user.getRappelPilule().equals("1")) {
                            Calendar dateDebutRegle = Calendar.getInstance();
                            Calendar dureeRegle = Calendar.getInstance();
                            Calendar today = Calendar.getInstance();
                            // Dates parse as midnight in the default time zone, so on the start
                            // day itself today already counts as after the start date.
                            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                // A start date not in yyyy-MM-dd form throws ParseException, which
                                // is only logged; the alarm for the next day is still booked
                                // below.
                                dateDebutRegle.setTime(simpleDate.parse(infos.getDateDebut()));
                                dureeRegle.setTime(simpleDate.parse(infos.getDateDebut()));
                                Log.e("alarm", "" + dateDebutRegle.get(Calendar.DAY_OF_MONTH));
                                // Two windows: after the start date, notify until cycle length
                                // minus 7 days later, e.g. with a 28-day cycle from the start
                                // until 21 days after it; before the start date, notify during the
                                // 7 days leading up to it. Once the first window has passed,
                                // nothing is sent.
                                if (today.after(dateDebutRegle)) {
                                    dureeRegle.add(Calendar.DATE, (infos.getPeriodeCycle()) - 7);
                                    if (today.before(dureeRegle)) {
                                        createNotification(context, "pillule");
                                    }
                                } else {
                                    dureeRegle.add(Calendar.DATE, -7);
                                    if (today.after(dureeRegle)) {
                                        createNotification(context, "pillule");
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }

                        // FLAG_CANCEL_CURRENT with a fixed request code per type replaces any
                        // pending alarm of the same type, so at most one is queued for each
                        // reminder.
                        alarmIntent = new Intent(context, ReminderAlarmService.class);
                        alarmIntent.putExtra("type", "rappel_pilule");
                        pendingIntent = PendingIntent.getService(context, HomeActivity.ID_ALARM_PILULE,
                                alarmIntent,PendingIntent.FLAG_CANCEL_CURRENT
                        );
                        // Booked 24 hours of elapsed time after this broadcast is handled, so any
                        // delay in delivery carries forward to the following days.
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_DAY, pendingIntent);
                        break;

                    case "rappel_debut_regle":
                        if (user.getDebutRegle().equals("1")) {
                            Calendar dateDebutRegle = Calendar.getInstance();
                            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                dateDebutRegle.setTime(simpleDate.parse(infos.getDateDebut()));
                                // Target is cycle length minus 2 days after the start, e.g. a
                                // 28-day cycle gives day 26 after the start date.
                                dateDebutRegle.add(Calendar.DATE, (infos.getPeriodeCycle()) - 2);
                                Log.e("alarm", "" + dateDebutRegle.get(Calendar.DAY_OF_MONTH));
                                // DATE and DAY_OF_MONTH are the same Calendar field, so this is a
                                // plain day-and-month equality test.
                                if (dateTime.get(Calendar.DATE)==dateDebutRegle.get(Calendar.DAY_OF_MONTH) && dateTime.get(Calendar.MONTH)==dateDebutRegle.get(Calendar.MONTH)) {
                                    createNotification(context, "deb_regle");
                                } else {
                                    Log.e("deb_regle"," not this day");
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        alarmIntent = new Intent(context, ReminderAlarmService.class);
                        alarmIntent.putExtra("type", "rappel_debut_regle");
                        pendingIntent = PendingIntent.getService(context, HomeActivity.ID_ALARM_DEBUT_REGLE,
                                alarmIntent,PendingIntent.FLAG_CANCEL_CURRENT
                        );
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_DAY, pendingIntent);
                        break;

                    case "rappel_fin_regle":
                        if (user.getFinRegle().equals("1")) {
                            Calendar dateDebutRegle = Calendar.getInstance();
                            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                dateDebutRegle.setTime(simpleDate.parse(infos.getDateDebut()));
                                // Uses the period length instead of the cycle length, e.g. a 5-day
                                // period gives a target 3 days after the start date.
                                dateDebutRegle.add(Calendar.DATE, (infos.getPeriodeRegle()) - 2);
                                if (dateTime.get(Calendar.DATE)==dateDebutRegle.get(Calendar.DAY_OF_MONTH) && dateTime.get(Calendar.MONTH)==dateDebutRegle.get(Calendar.MONTH)) {
                                    createNotification(context, "fin_regle");
                                } else {
                                    Log.e("deb_regle"," not this day");
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        alarmIntent = new Intent(context, ReminderAlarmService.class);
                        alarmIntent.putExtra("type", "rappel_fin_regle");
                        pendingIntent = PendingIntent.getService(context, HomeActivity.ID_ALARM_FIN_REGLE,
                                alarmIntent,PendingIntent.FLAG_CANCEL_CURRENT
                        );
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_DAY, pendingIntent);
                        break;

                    case "rappel_fertinite":
                        if (user.getChanceGrossesse().equals("1")) {
                            Calendar dateDebutRegle = Calendar.getInstance();
                            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                dateDebutRegle.setTime(simpleDate.parse(infos.getDateDebut()));
                                // With a 28-day cycle this is 28 - 14 - 5 = 9, so the notice falls
                                // 9 days after the start date.
                                int nbJourProchaineMenstruation = (infos.getPeriodeCycle()) - 14 - 5;
                                dateDebutRegle.add(Calendar.DATE, nbJourProchaineMenstruation);
                                if (dateTime.get(Calendar.DATE)==dateDebutRegle.get(Calendar.DAY_OF_MONTH) && dateTime.get(Calendar.MONTH)==dateDebutRegle.get(Calendar.MONTH)) {
                                    createNotification(context, "grossesse");
                                } else {
                                    Log.e("deb_regle"," not this day");
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        alarmIntent = new Intent(context, ReminderAlarmService.class);
                        alarmIntent.putExtra("type", "rappel_fertinite");
                        pendingIntent = PendingIntent.getService(context, HomeActivity.ID_ALARM_FERTINITE,
                                alarmIntent,PendingIntent.FLAG_CANCEL_CURRENT
                        );
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_DAY, pendingIntent);
                        break;

                    case "rappel_ovulation":
                        if (user.getJourOvulation().equals("1")) {
                            Calendar dateDebutRegle = Calendar.getInstance();
                            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                dateDebutRegle.setTime(simpleDate.parse(infos.getDateDebut()));
                                // With a 28-day cycle this gives 14, so the notice falls 14 days
                                // after the start date.
                                int nbJourProchaineMenstruation = (infos.getPeriodeCycle())-14;
                                dateDebutRegle.add(Calendar.DATE, nbJourProchaineMenstruation);
                                if (dateTime.get(Calendar.DATE)==dateDebutRegle.get(Calendar.DAY_OF_MONTH) && dateTime.get(Calendar.MONTH)==dateDebutRegle.get(Calendar.MONTH)) {
                                    createNotification(context, "ovulation");
                                } else {
                                    Log.e("deb_regle"," not this day");
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        alarmIntent = new Intent(context, ReminderAlarmService.class);
                        alarmIntent.putExtra("type", "rappel_ovulation");
                        pendingIntent = PendingIntent.getService(context, HomeActivity.ID_ALARM_OVULATION,
                                alarmIntent,PendingIntent.FLAG_CANCEL_CURRENT
                        );
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+AlarmManager.INTERVAL_DAY, pendingIntent);
                        break;
                }
            }
        }
    }

    /**
     * Posts with the given ID only when getNotification1 returns a notification; a null result
     * means nothing is shown.
     */
    public void sendNotificationChannel(String title, String content, Intent intent, int id, Context context) {
        NotificationHelper notificationHelper = new NotificationHelper(context);
        Notification notif = notificationHelper.getNotification1(title, content, intent);
        if (notif != null) {
            notificationHelper.notify(notif, id);
        }
    }

    /**
     * Maps the type string to an index and then to a title, text, MainActivity intent and
     * notification ID from 1 to 5; an unknown type keeps the empty texts and ID 0. Each type has
     * its own ID, so a new notice replaces an older one of the same type still shown.
     */
    public void createNotification(Context context, String type) {
        String title="";
        String contentNotification = "";
        Intent mainIntent = new Intent(context, MainActivity.class);
        int ID = 0;
        int logo = R.mipmap.ic_conseil;

        // -1 matches no case in the second switch, leaving the defaults set above.
        int val = -1;
        switch (type) {
            case "pillule":
                val = 0;
                break;
            case "deb_regle":
                val = 1;
                break;
            case "fin_regle":
                val = 2;
                break;
            case "ovulation":
                val = 3;
                break;
            case "grossesse":
                val = 4;
                break;
        }

        switch (val) {
            case 0:
                title = context.getString(R.string.notification_titre_pilule);
                contentNotification = context.getString(R.string.notification_text_pilule);
                mainIntent = new Intent(context, MainActivity.class);
                ID = 1;
                logo = R.mipmap.ic_logo;
                break;
            case 1: //debut_regle
                title = context.getString(R.string.notification_titre_debut_regle);
                contentNotification = context.getString(R.string.notification_text_debut_regle);

                // Both product preferences must be non-empty for the product name to be added to
                // the text and its code attached; otherwise the plain text is sent.
                String CodeProduit =  settings.getString(context.getString(R.string.code_produit_debut), "");
                String titre_product = settings.getString(context.getString(R.string.titre_produit_debut), "");

                mainIntent = new Intent(context, MainActivity.class);

                // The product code travels to MainActivity as a JSON string under the
                // content_notification extra; a JSON failure drops only that extra, and the
                // extended text is kept.
                if (CodeProduit.length() > 0 && titre_product.length() > 0) {
                    contentNotification = contentNotification + ", n’oubliez pas d’utiliser les serviettes « " + titre_product + " »";
                    Bundle dataBundle = new Bundle();
                        try {
                            JSONObject json = new JSONObject();
                            json.put("code_produit", CodeProduit);
                            dataBundle.putString("content_notification", json.toString());
                            mainIntent.putExtras(dataBundle);
                        }
                        catch (Exception e) {

                        }
                }

                ID = 2;
                logo = R.mipmap.ic_logo;
                break;
            case 2: //fin_regle
                title = context.getString(R.string.notification_titre_fin_regle);
                contentNotification = context.getString(R.string.notification_text_fin_regle);

                // Same as the start-of-period reminder, but with the end-of-period product
                // preferences.
                String CodeProduitFin =  settings.getString(context.getString(R.string.code_produit_fin), "");
                String titre_product_fin = settings.getString(context.getString(R.string.titre_produit_fin), "");

                mainIntent = new Intent(context, MainActivity.class);

                if (CodeProduitFin.length() > 0 && titre_product_fin.length() > 0) {
                    contentNotification = contentNotification + ", n’oubliez pas d’utiliser les protèges slips Lilas « " + titre_product_fin + " »";
                    Bundle dataBundle = new Bundle();
                    try {
                        JSONObject json = new JSONObject();
                        json.put("code_produit", CodeProduitFin);
                        dataBundle.putString("content_notification", json.toString());
                        mainIntent.putExtras(dataBundle);
                    }
                    catch (Exception e) {

                    }
                }

                ID = 3;
                logo = R.mipmap.ic_logo;
                break;
            case 3: //ovulation
                title = context.getString(R.string.notification_titre_ovulation);
                contentNotification = context.getString(R.string.notification_text_ovulation);
                mainIntent = new Intent(context, MainActivity.class);
                ID = 4;
                logo = R.mipmap.ic_logo;
                break;
            case 4: //grossesse
                title = context.getString(R.string.notification_titre_periode_fertinite);
                contentNotification = context.getString(R.string.notification_text_periode_fertinite);
                mainIntent = new Intent(context, MainActivity.class);
                ID = 5;
                logo = R.mipmap.ic_logo;
                break;
        }

        Log.e("sdkO","pas encore");

        if (notifManager == null) {
            notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // From Android 8.0 a notification needs a channel; creating one with an existing ID does
        // not add a second channel, so repeating it on each call leaves one. The logo chosen above
        // is used only by the older branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("sdkO","Ok");

            String channelId = "my_channel_01";
            NotificationChannel mChannel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            notifManager.createNotificationChannel(mChannel);
            sendNotificationChannel(title, contentNotification, mainIntent, ID, context);
        } else {
            // Below Android 8.0 the channel ID passed to the builder is not used.
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, "Notifications");
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new one over it.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Extras do not make PendingIntents distinct, so with request code 0 and
            // FLAG_UPDATE_CURRENT each post updates the extras seen by any earlier notification
            // that is still shown.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            b.setContentTitle(title)
                    .setSmallIcon(logo)
                    .setContentText(contentNotification)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
            Notification notif = b.build();

            notifManager.notify(ID, notif);
        }
    }

    /**
     * Reads the first entry of the results array; every value is read before any setter runs, so a
     * missing key throws before any field changes and leaves the user as it was.
     */
    void setUser(JSONObject jsonProfil) {
        try {
            JSONObject json = jsonProfil.getJSONArray("results").getJSONObject(0);
            String code_user = json.getString("code_utilisateur");
            String email = json.getString("email");
            String nom = json.getString("nom");
            String prenom = json.getString("prenom");
            String telephone = json.getString("telephone");
            String date_naissance = json.getString("date_naissance");
            String region = json.getString("region");
            String id_facebook = json.getString("id_facebook");
            String choix_utilisation = json.getString("choix_utilisation");
            String date_regle = json.getString("date_regle");
            String nb_jour_regle = json.getString("nb_jour_regle");
            String nb_jour_cycle = json.getString("nb_jour_cycle");
            String image = json.getString("image");

            String debut_regle = json.getString("debut_regle");
            String fin_regle = json.getString("fin_regle");
            String jour_ovulation = json.getString("jour_ovulation");
            String chance_grossesse = json.getString("chance_grossesse");
            String rappel_pilule = json.getString("rappel_pilule");
            String mode_grossesse = json.getString("mode_grossesse");

            User user = User.getUser();
            user.setCodeClient(code_user);
            user.setEmail(email);
            user.setNom(nom);
            user.setPrenom(prenom);
            user.setTelephone(telephone);
            user.setDateNaissance(date_naissance);
            user.setRegion(region);
            user.setIdFacebook(id_facebook);
            user.setChoixUtilisation(choix_utilisation);
            user.setDateRegle(date_regle);
            user.setNbJourRegle(nb_jour_regle);
            user.setNbJourCycle(nb_jour_cycle);
            user.setImage(image);
            user.setDebutRegle(debut_regle);
            user.setFinRegle(fin_regle);
            user.setJourOvulation(jour_ovulation);
            user.setChanceGrossesse(chance_grossesse);
            user.setRappelPilule(rappel_pilule);
            user.setModeGrossesse(mode_grossesse);

        } catch (Exception e) {
            // Failures are only printed; the caller gets no signal and goes on with whatever the
            // user held before.
            e.printStackTrace();
        }
    }
}

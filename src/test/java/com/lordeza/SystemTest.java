/*
 * Tests background behaviour: reminder alarms armed at boot and fired, the day rules of each
 * reminder type, push messages and the connectivity receiver uploading local periods. Each test
 * builds a user through AppTest's backend helpers, puts a period into the local BDD database,
 * calls the receiver or service directly and reads the result from Robolectric's shadow alarm and
 * notification managers. User.user is set to null at points to act like a new process, so the code
 * under test has to fall back on the cached profile.
 */
package com.lordeza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import com.lordeza.base.BDD;
import com.lordeza.base.Regle;
import com.lordeza.fragments.ConseilDescFragment;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.MainActivity;
import com.lordeza.lilas.R;
import com.lordeza.model.User;
import com.lordeza.objet.CacheHelper;
import com.lordeza.receiver.AlarmBootReceiver;
import com.lordeza.receiver.AlarmReceiver;
import com.lordeza.services.MyFirebaseMessagingService;
import com.lordeza.services.ReminderAlarmService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import static com.lordeza.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminder alarms, push messages and the network change receiver. */
public class SystemTest extends AppTest {

    /**
     * Shadow of the alarm service, through which the scheduled alarms are listed and fired.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * The intent held by the notification's content PendingIntent, which is what a tap on it would
     * start.
     */
    static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Reminder alarms by their "type" extra. */
    static TreeMap<String, ScheduledAlarm> reminders() {
        // A TreeMap keeps the types sorted, so keySet prints them alphabetically; an alarm with a
        // type already seen replaces the earlier one.
        TreeMap<String, ScheduledAlarm> byType = new TreeMap<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms())
            byType.put(shadowOf(a.operation).getSavedIntent().getStringExtra("type"), a);
        return byType;
    }

    /** Signed in, the splash has loaded (and cached) the profile and the product alerts; one period started on the given day. */
    static String signedInWithPeriod(String email, int start) throws Exception {
        String code = newAccount(email, ymd(start));
        signIn(code);
        // MainActivity is launched and the activity it starts is taken off the queue; the wait
        // then ends once the product alert title key is in the default preferences.
        launch(MainActivity.class, new Intent(app(), MainActivity.class));
        nextStarted();
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app()).contains(app().getString(R.string.titre_produit_debut)));
        // Period of 5 days in a 28-day cycle; the last test's assertion shows these two arguments
        // are stored as period length and cycle length.
        new BDD(app()).insertRegle(new Regle(ymd(start), 5, 28, ymd(start), ymd(start), 1));
        return code;
    }

    @Test
    public void bootArmsTheFiveRemindersAndAnAlarmPostsItsNotification() throws Exception {
        String code = signedInWithPeriod("alarme@test.tn", -3);
        assertTrue(new CacheHelper().getCache("profilUser/code_user/" + code) != null); // profile cached by the splash
        User.user = null; // a real boot: a new process, a new receiver, nothing in memory
        new AlarmBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        TreeMap<String, ScheduledAlarm> armed = reminders();
        // All five reminder types are armed, in alphabetical order because of the TreeMap.
        assertEquals("[rappel_debut_regle, rappel_fertinite, rappel_fin_regle, rappel_ovulation, rappel_pilule]", armed.keySet().toString());
        long now = Calendar.getInstance().getTimeInMillis();
        for (ScheduledAlarm a : armed.values()) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertEquals(ReminderAlarmService.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.triggerAtTime);
            // Hour and minute are compared as the string 8:0, so each reminder is set for 08:00.
            assertEquals(8 + ":" + 0, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
            // The trigger is no more than a second in the past and within the next day.
            assertTrue(a.triggerAtTime > now - 1000 && a.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        }

        User.user = null; // as in a new process: the alarm reads the cached profile
        // Firing the alarm starts the service; the started intent is then used to build and run
        // it, since Robolectric does not run services on its own.
        alarms().fireAlarm(armed.get("rappel_pilule"));
        Intent started = shadowOf(app()).getNextStartedService();
        ReminderAlarmService service = Robolectric.buildService(ReminderAlarmService.class, started).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf()); // its worker thread is done
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Rappel pilule", title(n));
        assertEquals("N’oubliez pas de prendre votre pilule", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());
        // After posting, the pill reminder is booked again with an elapsed-realtime alarm instead
        // of the boot's wall-clock one.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, reminders().get("rappel_pilule").type); // next check booked
    }

    /** Runs the reminder check of this type with one period started on the given day; the title posted, or null. */
    static String check(String type, int start) {
        // Removing all periods leaves exactly one, so the rule sees only this start date;
        // cancelling all notifications makes the first one listed the one posted here.
        new BDD(app()).removeAllRegle();
        new BDD(app()).insertRegle(new Regle(ymd(start), 5, 28, ymd(start), ymd(start), 1));
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        new AlarmReceiver().onReceive(app(), new Intent(app(), ReminderAlarmService.class).putExtra("type", type));
        return notifications().isEmpty() ? null : title(notifications().get(0));
    }

    @Test
    public void reminderDayRules() throws Exception {
        signedInWithPeriod("regles@test.tn", -3);
        // Each type has a posting start date and a neighbouring one that does not post, which pins
        // the edge: rappel_fin_regle posts for a start 3 days back but not 2 days back, and the
        // pill reminder posts for starts from 20 days back to today and 7 days ahead, but not 21
        // days back or 8 days ahead.
        String[][] cases = { // type, period start (days from today), title posted today
                {"rappel_debut_regle", "-26", "Début des règles"}, {"rappel_debut_regle", "-25", null},
                {"rappel_fin_regle", "-3", "Fin des règles"}, {"rappel_fin_regle", "-2", null},
                {"rappel_ovulation", "-14", "Ovulation"}, {"rappel_ovulation", "-13", null},
                {"rappel_fertinite", "-9", "Période de fertilité"}, {"rappel_fertinite", "-10", null},
                {"rappel_pilule", "0", "Rappel pilule"}, {"rappel_pilule", "-20", "Rappel pilule"},
                {"rappel_pilule", "-21", null}, {"rappel_pilule", "7", "Rappel pilule"}, {"rappel_pilule", "8", null}};
        for (String[] c : cases)
            assertEquals(c[0] + " " + c[1], c[2], check(c[0], Integer.parseInt(c[1])));

        check("rappel_debut_regle", -26);
        Notification debut = notifications().get(0);
        assertEquals("Vos règles devraient commencer aujourd’hui, n’oubliez pas d’utiliser les serviettes « Normal »",
                debut.extras.getString(Notification.EXTRA_TEXT));
        // A tap on the period-start reminder carries content_notification JSON that names product
        // code 1.
        assertEquals("1", new JSONObject(opens(debut).getStringExtra("content_notification")).getString("code_produit"));

        // With the jour ovulation value set to "0", the ovulation reminder posts nothing even on
        // its day.
        User.getUser().setJourOvulation("0");
        assertNull(check("rappel_ovulation", -14));
        User.getUser().setModeGrossesse("1");
        // Every alarm is cancelled first, so the empty map below proves that the check with mode
        // grossesse "1" booked no new one.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        assertNull(check("rappel_pilule", 0));
        assertTrue(reminders().isEmpty());
        User.getUser().setModeGrossesse("0");
        User.user = null; // a new process with no profile cached: nothing to check
        // Deleting the cache files means neither memory nor cache holds a profile.
        for (File f : CACHE.listFiles()) f.delete();
        assertNull(check("rappel_pilule", 0));
        signIn("");
        assertNull(check("rappel_pilule", 0));
    }

    /** Hands a message with this data to the messaging service as the stand-in delivers it. */
    static Notification push(String data) {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Intent message = new Intent(app(), MyFirebaseMessagingService.class);
        // The message travels as the data extra of a plain service intent; when data is null no
        // notification is expected.
        if (data != null) message.putExtra("data", data);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        return notifications().isEmpty() ? null : notifications().get(0);
    }

    @Test
    public void pushMessagesOpenTheTipTheProductOrTheStore() throws Exception {
        String code = newAccount("push@test.tn", ymd(-3));
        // The backend's notifications for the new account; the test relies on the first being a
        // tip and the second a product, as its line comments say.
        JSONArray sent = backend("notification/code_client/" + code).getJSONArray("results");
        assertNull(push(null));

        Notification n = push(sent.getJSONObject(0).getString("message")); // type 2, tip 6
        assertEquals("Nouveau conseil", title(n));
        Intent tip = opens(n);
        assertEquals(MainActivity.class.getName(), tip.getComponent().getClassName());
        HomeActivity home = SettingsTest.home(code, tip);
        assertTrue(shown(home) instanceof ConseilDescFragment);
        assertEquals("Repérer sa période fertile", text(home, R.id.txtTitre));

        n = push(sent.getJSONObject(1).getString("message")); // type 3, product 2
        assertEquals("Découvrez nos serviettes Nuit", title(n));
        HomeActivity home2 = SettingsTest.home(code, opens(n));
        ViewPager products = home2.findViewById(R.id.viewPager);
        waitFor(() -> products.getAdapter() != null);
        // Product 2 opens on pager index 1.
        assertEquals(1, products.getCurrentItem());

        n = push("{\"type_notification\":\"1\",\"titre_notification\":\"Mise à jour\",\"descriptif_notification\":\"Version 2.0\","
                + "\"content_notification\":{\"obligatoir\":true,\"version\":\"2.0\"}}");
        Intent store = opens(n);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lordeza.lilas", store.getDataString());
        // The version in the message content is saved to preferences.
        assertEquals("2.0", PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.version_app), null));
    }

    @Test
    public void networkChangeSendsTheLocalPeriodsOfTheSignedInUser() throws Exception {
        String code = newAccount("reseau@test.tn", ymd(-3));
        SettingsTest.home(code, new Intent()); // the calendar has stored the sign-up period locally
        new BDD(app()).insertRegle(new Regle(ymd(-30), 6, 29, ymd(-30), ymd(-30), 0));
        // The broadcast reaches the app's connectivity receiver, which uploads asynchronously,
        // hence the wait until both periods are on the backend.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> regles(code).length() == 2);
        JSONObject r = regles(code).getJSONObject(0), signUp = regles(code).getJSONObject(1);
        // The period inserted here comes back first and the sign-up period second, each with its
        // start date, period length and cycle length.
        assertEquals(ymd(-30) + " 6 29", r.getString("dateDebut") + " " + r.getString("periodeRegle") + " " + r.getString("periodeCycle"));
        assertEquals(ymd(-3), signUp.getString("dateDebut"));
    }

    static JSONArray regles(String code) {
        // Checked exceptions are wrapped in AssertionError so that callers, such as the waitFor
        // condition above, need not declare them.
        try {
            return backend("regleUser", "code_client", code).getJSONArray("results");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

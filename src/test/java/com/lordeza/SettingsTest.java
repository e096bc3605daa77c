/*
 * Tests the menu tab and the settings screens it opens: the menu's header, entries, pregnancy
 * toggle, store, share and contact intents and logout; profile fields, password and avatar; cycle
 * preferences; reminder switches and times with the alarm re-armed; leaving pregnancy mode with a
 * last period date; legal information; and screens left before their replies come. Tests set
 * starting values on the backend, drive the screens, then check the local User singleton and the
 * backend profile read through profil. Confirmation messages are read from the latest popup
 * window. Helpers menu, profil and text are also used by SecurityTest.
 */
package com.lordeza;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.applandeo.materialcalendarview.CalendarView;
import com.google.android.material.tabs.TabLayout;
import com.lordeza.base.BDD;
import com.lordeza.fragments.GrossesseFragment;
import com.lordeza.fragments.InformationFragment;
import com.lordeza.fragments.MenuFragment;
import com.lordeza.fragments.ProduitFragment;
import com.lordeza.fragments.ProfilFragment;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;
import com.lordeza.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu and the settings screens it opens, reached from the app's start. */
public class SettingsTest extends AppTest {

    /** Signed in as code: splash (with these extras), login, then Home, each launched with the intent the app started. */
    static HomeActivity home(String code, Intent splash) throws Exception {
        // Signs in with the account code, then starts the app with the given intent as the
        // splash's.
        signIn(code);
        return startApp(splash);
    }

    /** Home on the menu tab. */
    static HomeActivity menu(String code) throws Exception {
        // Tab 4 is the menu tab.
        HomeActivity home = home(code, new Intent());
        ((TabLayout) home.findViewById(R.id.bottom_tab_layout)).getTabAt(4).view.performClick();
        return home;
    }

    static View popup() {
        // Takes the latest popup window shown anywhere in the app, so popupText reads whichever
        // popup came last.
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    static String popupText(int id) {
        return ((TextView) popup().findViewById(id)).getText().toString();
    }

    /** A field of the user's profile on the backend. */
    static String profil(String code, String field) {
        // Reads a field of the first result of the account's profile; any exception on the way,
        // JSON or otherwise, becomes an AssertionError, so callers declare no checked exception.
        try {
            return backend("profilUser/code_user/" + code).getJSONArray("results").getJSONObject(0).getString(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void menuHeaderEntriesPregnancyIntentsAndLogout() throws Exception {
        String code = newAccount("menu@test.tn", ymd(-3));
        HomeActivity home = menu(code);
        assertEquals("Ben Ali Salma", text(home, R.id.nomUser));

        home.findViewById(R.id.imgUser).performClick();
        assertTrue(shown(home) instanceof ProfilFragment);
        // The profile screen is left only once its regions have loaded.
        waitFor(() -> ((Spinner) home.findViewById(R.id.spinnerRegion)).getCount() > 1); // regions in, then back
        home.onBackPressed();
        home.findViewById(R.id.txtProduit).performClick();
        assertTrue(shown(home) instanceof ProduitFragment);
        waitFor(() -> ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter() != null);
        home.onBackPressed();

        home.findViewById(R.id.txtGrossesse).performClick();
        assertEquals("Activer le mode grossesse ?", popupText(R.id.txt_desc));
        popup().findViewById(R.id.btnConfirmer).performClick();
        // Confirming in the popup stores mode 1 on the User singleton and the backend, then the
        // popup shows the saved message.
        waitFor(() -> "1".equals(User.getUser().getModeGrossesse()));
        assertEquals("1", profil(code, "mode_grossesse"));
        assertEquals("Modification enregistrée.", popupText(R.id.txt_titre));

        home.findViewById(R.id.txtNoterLilas).performClick();
        // Rating opens the app's store page through an ACTION_VIEW market link.
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.lordeza.lilas", rate.getDataString());
        home.findViewById(R.id.txtParlerLilas).performClick();
        // Sharing and contacting arrive wrapped in a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.lordeza.lilas", share.getStringExtra(Intent.EXTRA_TEXT));
        home.findViewById(R.id.txtContactez).performClick();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@company.example", mail.getData().getSchemeSpecificPart());

        assertEquals(1, new BDD(app()).getAllRegle().size()); // the calendar stored the sign-up period
        // Logout finishes Home, clears the User singleton, sets the saved user code to an empty
        // string and empties the local period table.
        home.findViewById(R.id.btnDeconnexion).performClick();
        assertTrue(home.isFinishing());
        assertNull(User.user);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("code_user_pref", null));
        assertTrue(new BDD(app()).getAllRegle().isEmpty());
    }

    @Test
    public void profileDetailsPasswordAndAvatarReachTheBackend() throws Exception {
        String code = newAccount("profil@test.tn", ymd(-3));
        HomeActivity home = menu(code);
        home.findViewById(R.id.btnMonProfil).performClick();
        Spinner regions = home.findViewById(R.id.spinnerRegion);
        // The profile is filled only once the regions list has loaded.
        waitFor(() -> regions.getCount() > 1);
        assertEquals("profil@test.tn", text(home, R.id.editEmail));

        ((EditText) home.findViewById(R.id.editNom)).setText("Trabelsi");
        ((EditText) home.findViewById(R.id.editPrenom)).setText("Amira");
        ((EditText) home.findViewById(R.id.editTel)).setText("22123456");
        home.findViewById(R.id.editDateNaissance).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1995, Calendar.APRIL, 12);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date listener runs on the main looper, which is idled before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Calendar.APRIL is month 3 in Calendar, yet the field shows 04, so the picked month is
        // written one higher.
        assertEquals("1995-04-12", text(home, R.id.editDateNaissance));
        regions.setSelection(2);
        home.findViewById(R.id.btnEnregistrer).performClick();
        waitFor(() -> "Trabelsi Amira".equals(text(home, R.id.nomUser)));
        // All five fields reach the backend; here spinner position 2 is stored as region 2.
        assertEquals("Trabelsi|Amira|22123456|1995-04-12|2", profil(code, "nom") + "|" + profil(code, "prenom") + "|"
                + profil(code, "telephone") + "|" + profil(code, "date_naissance") + "|" + profil(code, "region"));
        assertEquals("Enregistrement effectué avec succès", popupText(R.id.txt_titre));

        ((EditText) home.findViewById(R.id.editPasswordAncien)).setText("secret1");
        ((EditText) home.findViewById(R.id.editPassword)).setText("nouveau9");
        ((EditText) home.findViewById(R.id.editPasswordConfirm)).setText("nouveau9");
        home.findViewById(R.id.btnEnregistrerPsw).performClick();
        waitFor(() -> popupText(R.id.txt_titre).equals("Mot de passe modifié."));
        // The new password is proved by signing in with it on the backend.
        assertTrue(backend("connexion", "email", "profil@test.tn", "password", "nouveau9").getBoolean("status"));

        // Storage and camera permissions are granted first, so choosing the gallery starts the
        // pick directly.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.icUpdateProfil).performClick();
        popup().findViewById(R.id.btnGalerie).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The picked image's URI is fed back, and the crop that follows is started on that same
        // URI.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(photo, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The cropped bitmap comes back in the data extra, as a crop result does.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitFor(() -> User.getUser().getImage().length() > 0);
        String image = profil(code, "image");
        assertEquals(User.getUser().getImage(), image);
        // The profile image is Base64 text; decoded it gives the same 40 by 30 size as the crop,
        // so the bitmap is sent at that size.
        byte[] png = Base64.decode(image, Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(40 + "x" + 30, sent.getWidth() + "x" + sent.getHeight());
    }

    @Test
    public void cycleSettingsPostedToUpdatePref() throws Exception {
        String code = newAccount("cycle@test.tn", ymd(-3));
        HomeActivity home = menu(code);
        home.findViewById(R.id.txtCycle).performClick();
        Spinner regle = home.findViewById(R.id.spinnerJourRegle), cycle = home.findViewById(R.id.spinnerJourCycle),
                choix = home.findViewById(R.id.spinnerChoix);
        // A new account opens on positions 4, 7 and 0.
        assertEquals("4 7 0", regle.getSelectedItemPosition() + " " + cycle.getSelectedItemPosition() + " " + choix.getSelectedItemPosition());
        regle.setSelection(6);
        cycle.setSelection(9);
        choix.setSelection(1);
        home.findViewById(R.id.btnEnregistrer).performClick();
        waitFor(() -> "30".equals(User.getUser().getNbJourCycle()));
        // Positions 6, 9 and 1 are stored as 7, 30 and 2, so the backend gets each option's value
        // rather than its position.
        assertEquals("7 30 2", profil(code, "nb_jour_regle") + " " + profil(code, "nb_jour_cycle") + " " + profil(code, "choix_utilisation"));
        assertEquals("Préférences enregistrées.", popupText(R.id.txt_titre));
    }

    @Test
    public void remindersSwitchAndTimeSavedAndAlarmRearmed() throws Exception {
        String code = newAccount("rappel@test.tn", ymd(-3));
        // no pill time stored: its alarm, its row and its picker take the default time
        backend("updateAlertUser", "code_user", code, "champs", "rappelHeurePilule", "status", "");
        HomeActivity home = menu(code);
        home.findViewById(R.id.txtRappel).performClick();
        assertEquals("Rappels personnalisés", text(home, R.id.txtLibelleMenu));
        Switch debut = home.findViewById(R.id.switchDebutRegle);
        View heureDebut = home.findViewById(R.id.layHeureDebutRegle);
        // This reminder starts on, with its time row shown.
        assertTrue(debut.isChecked());
        assertEquals(View.VISIBLE, heureDebut.getVisibility());

        // Turning it off hides the row at once and stores 0 after the reply.
        debut.performClick();
        assertEquals(View.GONE, heureDebut.getVisibility());
        waitFor(() -> "0".equals(User.getUser().getDebutRegle()));
        assertEquals("0", profil(code, "debut_regle"));
        assertEquals("Modification enregistrée.", popupText(R.id.txt_titre));

        RelativeLayout heurePilule = home.findViewById(R.id.layHeurePilule);
        // Child 1 of the row shows the time; with none stored it shows 08:00 and the picker opens
        // at hour 8.
        assertEquals("08:00", ((TextView) heurePilule.getChildAt(1)).getText().toString());
        heurePilule.performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(8, shadowOf(time).getHourOfDay());
        time.updateTime(21, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row changes as soon as the picker closes; the backend stores the time with seconds,
        // 21:05:00.
        assertEquals("21:05", ((TextView) heurePilule.getChildAt(1)).getText().toString());
        waitFor(() -> "21:05:00".equals(profil(code, "rappelHeurePilule")));

        List<ScheduledAlarm> pilule = new ArrayList<>();
        for (ScheduledAlarm a : SystemTest.alarms().getScheduledAlarms())
            if ("rappel_pilule".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("type"))) pilule.add(a);
        // Exactly one pill alarm remains after the change.
        assertEquals(1, pilule.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(pilule.get(0).triggerAtTime);
        assertEquals("21:05", String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        long now = Calendar.getInstance().getTimeInMillis();
        // The alarm is the next 21:05 after now and at most a day away: at 22:00 it fires the next
        // day at 21:05, at 20:00 the same day.
        assertTrue(at.getTimeInMillis() > now && at.getTimeInMillis() <= now + AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void leavingPregnancyModeSendsTheLastPeriodDate() throws Exception {
        String code = newAccount("grossesse@test.tn", ymd(-60));
        // The account starts pregnant, so the menu entry offers to leave that mode.
        backend("updateAlertUser", "code_user", code, "champs", "mode_grossesse", "status", "1");
        HomeActivity home = menu(code);
        home.findViewById(R.id.txtGrossesse).performClick();
        assertEquals("Désactiver le mode grossesse", popupText(R.id.txt_desc));
        popup().findViewById(R.id.btnConfirmer).performClick();
        // Confirming opens the screen where the last period date is picked.
        assertTrue(shown(home) instanceof GrossesseFragment);

        Calendar last = Calendar.getInstance();
        last.add(Calendar.DATE, -10);
        // Calendar months count from 0, so the tag for the 12th of the third month is year·10000 +
        // 212.
        Integer key = last.get(Calendar.YEAR) * 10000 + last.get(Calendar.MONTH) * 100 + last.get(Calendar.DAY_OF_MONTH);
        CalendarView calendar = home.findViewById(R.id.calendarView);
        // When the date is not in the month shown, the first child of the calendar's first child
        // is clicked to show the month before.
        if (calendar.findViewWithTag(key) == null) ((ViewGroup) calendar.getChildAt(0)).getChildAt(0).performClick(); // previous month
        calendar.findViewWithTag(key).performClick();
        home.findViewById(R.id.btnEnregistrer).performClick();
        waitFor(() -> "0".equals(User.getUser().getModeGrossesse()));
        // Saving stores mode 0 and a last period ten days back on the backend, and the same mode
        // in the preferences.
        assertEquals("0 " + ymd(-10), profil(code, "mode_grossesse") + " " + profil(code, "date_regle"));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app()).getString("mode_grossesse_pref", null));
        assertTrue(shown(home) instanceof MenuFragment);
    }

    @Test
    public void leavingASettingsScreenBeforeItsReplyKeepsTheChangeAndShowsNothing() throws Exception {
        String code = newAccount("pressee@test.tn", ymd(-60));
        backend("updateAlertUser", "code_user", code, "champs", "mode_grossesse", "status", "1");
        HomeActivity home = menu(code);
        home.findViewById(R.id.txtRappel).performClick();
        home.findViewById(R.id.switchDebutRegle).performClick();
        home.onBackPressed();
        home.findViewById(R.id.txtCycle).performClick();
        ((Spinner) home.findViewById(R.id.spinnerJourCycle)).setSelection(9);
        home.findViewById(R.id.btnEnregistrer).performClick();
        // Each screen below is left with back right after its save or switch, before any reply
        // comes.
        home.onBackPressed();
        home.findViewById(R.id.txtGrossesse).performClick();
        popup().findViewById(R.id.btnConfirmer).performClick();
        home.findViewById(R.id.btnEnregistrer).performClick();
        home.onBackPressed();
        home.findViewById(R.id.btnMonProfil).performClick();
        ((EditText) home.findViewById(R.id.editNom)).setText("Haddad");
        home.findViewById(R.id.btnEnregistrer).performClick();
        home.onBackPressed();
        // the lock screen opens 700 ms after the switch: left before that
        home.findViewById(R.id.txtSecurite).performClick();
        home.findViewById(R.id.switchActiveVer).performClick();
        home.onBackPressed();

        repliesDelivered();
        // One second on the main looper is past the 700 ms delay, so a lock screen still set to
        // open would have started by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        User user = User.getUser();
        // Every change is kept on the User singleton: reminder off, 30-day cycle, pregnancy off
        // and the new surname.
        assertEquals("0 30 0 Haddad", user.getDebutRegle() + " " + user.getNbJourCycle() + " " + user.getModeGrossesse() + " " + user.getNom());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(shown(home) instanceof MenuFragment);
    }

    @Test
    public void legalInformationShownAndBackToMenu() throws Exception {
        HomeActivity home = menu(newAccount("info@test.tn", ymd(-3)));
        home.findViewById(R.id.txtInformation).performClick();
        assertTrue(shown(home) instanceof InformationFragment);
        assertEquals("Informations légales", text(home, R.id.txtLibelleMenu));
        // The legal text shown matches the app's texte_informations_legales string.
        assertTrue(shows(shown(home).getView(), app().getString(R.string.texte_informations_legales)));
        // The screen's own back button, not the back key, returns to the menu.
        home.findViewById(R.id.btnRetour).performClick();
        assertTrue(shown(home) instanceof MenuFragment);
    }
}

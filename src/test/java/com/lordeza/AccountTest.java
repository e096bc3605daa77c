/*
 * Robolectric tests drive the splash screen, login, the forgotten-password form and the
 * mandatory-update screen against the backend server that AppTest starts, and they also check
 * MiseAJour's rule directly. Each test creates an account with newAccount and may sign it in by
 * storing its code in default preferences. It then launches an activity and reads back the next
 * started intent, the preferences, field errors, snackbar text or the local BDD table.
 * Asynchronous replies are awaited with waitFor, which idles the main looper until a condition
 * holds.
 */
package com.lordeza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lordeza.base.BDD;
import com.lordeza.base.Regle;
import com.lordeza.lilas.ConnexionActivity;
import com.lordeza.lilas.ForgetPswActivity;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.InscriptionEtape1Activity;
import com.lordeza.lilas.MainActivity;
import com.lordeza.lilas.R;
import com.lordeza.lilas.VerouillerActivity;
import com.lordeza.model.User;
import com.lordeza.module_mise_a_jour.MiseAJour;
import com.lordeza.module_mise_a_jour.MiseAJourActicity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, login, forgotten password and mandatory update, and MiseAJour's rule. */
public class AccountTest extends AppTest {
    /**
     * The splash gets this JSON as the "content_notification" extra, and the tests check that
     * login and Home receive it unchanged.
     */
    static final String NOTIF = "{\"code_conseil\":\"2\"}";

    /**
     * This is the default preference store of the Robolectric application, the same one that
     * signIn writes the user code to.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Preference keys are string resources, so the key is resolved first. A missing entry reads as
     * "", which is how the tests detect a signed-out user or a cleared flag.
     */
    static String pref(int key) {
        return prefs().getString(RuntimeEnvironment.getApplication().getString(key), "");
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The cast assumes the id names an EditText, and any other view type throws
     * ClassCastException.
     */
    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * This returns null when the field has no error set, so a passing field can be told apart from
     * a refused one.
     */
    static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Text of the snackbar the activity shows, or null. */
    static String snackbar(Activity a) {
        // The snackbar's text view stays absent from the activity's views until a snackbar
        // appears, so callers poll this with waitFor instead of reading it once.
        TextView v = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return v == null ? null : v.getText().toString();
    }

    /**
     * This only works for explicit intents, because getComponent() is null for an implicit one
     * such as the store intent.
     */
    static void assertStarted(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /**
     * The intent carries only the extra; launch supplies the activity class.
     */
    static Intent splash() {
        return new Intent().putExtra("content_notification", NOTIF);
    }

    @Test
    public void splashLoadsProductAlertsAndProfileThenOpensLoginWithExtras() throws Exception {
        // The account's last period started ten days ago.
        String code = newAccount("splash@test.tn", ymd(-10));
        signIn(code);
        launch(MainActivity.class, splash());

        Intent login = nextStarted();
        assertStarted(ConnexionActivity.class, login);
        assertEquals(NOTIF, login.getStringExtra("content_notification"));
        assertEquals(code, User.getUser().getCodeClient());
        assertEquals("splash@test.tn", User.getUser().getEmail());
        // The product alerts are stored asynchronously, so the test waits for the end title before
        // it checks all four values.
        waitFor(() -> pref(R.string.titre_produit_fin).length() > 0);
        assertEquals("1", pref(R.string.code_produit_debut));
        assertEquals("Normal", pref(R.string.titre_produit_debut));
        assertEquals("3", pref(R.string.code_produit_fin));
        assertEquals("Quotidien", pref(R.string.titre_produit_fin));

        // a profile the server refuses signs out, with no push token yet to unregister
        app().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).edit().putString("token", "").commit();
        signIn("4040");
        launch(MainActivity.class, splash());
        assertStarted(ConnexionActivity.class, nextStarted());
        // Signing out leaves the stored user code empty.
        assertEquals("", pref(R.string.code_user_pref));
    }

    @Test
    public void splashOfflineWaitsForSignedOutAndUsesCacheWhenServerIsDown() throws Exception {
        // signed out: no profile to load, the login screen opens after the wait
        launch(MainActivity.class, splash());
        // Without a stored code no profile is fetched, so the user's client code stays null.
        Intent login = nextStarted();
        assertStarted(ConnexionActivity.class, login);
        assertEquals(NOTIF, login.getStringExtra("content_notification"));
        assertNull(User.getUser().getCodeClient());

        // a first signed-in run caches the profile and the product alerts
        String code = newAccount("cache@test.tn", ymd(-3));
        signIn(code);
        launch(MainActivity.class, new Intent());
        nextStarted();
        waitFor(() -> pref(R.string.titre_produit_fin).length() > 0);

        // The in-memory user and two product entries are cleared, and the server is stopped. The
        // email, the code and the alerts can then only come back from what the first run cached.
        User.user = null;
        prefs().edit().remove(text(R.string.code_produit_debut)).remove(text(R.string.titre_produit_fin)).commit();
        server.stop();
        launch(MainActivity.class, splash());
        login = nextStarted();
        assertStarted(ConnexionActivity.class, login);
        assertEquals(NOTIF, login.getStringExtra("content_notification"));
        assertEquals("cache@test.tn", User.getUser().getEmail());
        assertEquals(code, pref(R.string.code_user_pref));
        waitFor(() -> pref(R.string.titre_produit_fin).length() > 0);
        assertEquals("1", pref(R.string.code_produit_debut));
        assertEquals("Quotidien", pref(R.string.titre_produit_fin));
    }

    @Test
    public void signedInUserWithPinGoesHomeBehindPinCheck() throws Exception {
        String code = newAccount("pin@test.tn", ymd(-5));
        // Storing PIN "1234" on the backend makes the loaded profile one that needs a PIN check.
        backend("updateAlertUser", "code_user", code, "champs", "codePin", "status", "1234");
        signIn(code);
        launch(MainActivity.class, splash());
        // The login screen is launched with the splash's own intent, so it receives the same
        // extras and makes its own redirect.
        launch(ConnexionActivity.class, nextStarted());

        // newest first: the PIN check is on top of Home
        Intent pin = nextStarted();
        assertStarted(VerouillerActivity.class, pin);
        assertEquals("verifier_code", pin.getStringExtra("typeLocker"));
        Intent home = nextStarted();
        assertStarted(HomeActivity.class, home);
        assertEquals(NOTIF, home.getStringExtra("content_notification"));
    }

    @Test
    public void loginChecksFieldsShowsRefusalAndOpensHomeWithCalendar() throws Exception {
        String code = newAccount("login@test.tn", ymd(-20));
        // This seeds one rule: a start 20 days ago, a 6-day period and a 29-day cycle. The test
        // later expects these values in the local table.
        backend("updateRegle", "code_client", code,
                "regles", "[{\"dateDebut\":\"" + ymd(-20) + "\",\"periodeRegle\":6,\"periodeCycle\":29}]");
        ConnexionActivity a = launch(ConnexionActivity.class, new Intent());

        a.findViewById(R.id.textInscription).performClick();
        assertStarted(InscriptionEtape1Activity.class, nextStarted());
        a.findViewById(R.id.textPswOublie).performClick();
        assertStarted(ForgetPswActivity.class, nextStarted());

        // Empty fields are checked email first. Only after the email is filled does the password
        // get its error.
        a.findViewById(R.id.btnConnexion).performClick();
        assertEquals(text(R.string.champs_vide), error(a, R.id.editEmail));
        type(a, R.id.editEmail, "login@test.tn");
        a.findViewById(R.id.btnConnexion).performClick();
        assertEquals(text(R.string.champs_vide), error(a, R.id.editPassword));

        // A wrong password shows the server's refusal in a snackbar and starts no activity.
        type(a, R.id.editPassword, "wrong");
        a.findViewById(R.id.btnConnexion).performClick();
        waitFor(() -> snackbar(a) != null);
        assertEquals("Adresse e-mail ou mot de passe incorrect.", snackbar(a));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The password "secret1" is the one newAccount registers.
        type(a, R.id.editPassword, "secret1");
        a.findViewById(R.id.btnConnexion).performClick();
        assertStarted(HomeActivity.class, nextStarted());
        assertEquals(code, pref(R.string.code_user_pref));
        assertEquals("login@test.tn", User.getUser().getEmail());
        // The rules are downloaded into the local table after login, so the test waits for at
        // least one row.
        BDD bdd = new BDD(RuntimeEnvironment.getApplication());
        waitFor(() -> bdd.getAllRegle().size() > 0);
        Vector<Regle> regles = bdd.getAllRegle();
        assertEquals(1, regles.size());
        assertEquals(ymd(-20), regles.get(0).getDateDebut());
        assertEquals(6, regles.get(0).getPeriodeRegle());
        assertEquals(29, regles.get(0).getPeriodeCycle());
        // no PIN: Home only
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordPostsEmailAndShowsReply() throws Exception {
        newAccount("oubli@test.tn", ymd(-8));
        ForgetPswActivity a = launch(ForgetPswActivity.class, new Intent());

        // Validation runs in order: first the empty check, then the address format.
        a.findViewById(R.id.btnEnvoyer).performClick();
        assertEquals(text(R.string.champs_vide), error(a, R.id.editEmail));
        type(a, R.id.editEmail, "oubli@");
        a.findViewById(R.id.btnEnvoyer).performClick();
        assertEquals(text(R.string.email_format), error(a, R.id.editEmail));

        // The reply names the address without the surrounding spaces.
        type(a, R.id.editEmail, " oubli@test.tn ");
        a.findViewById(R.id.btnEnvoyer).performClick();
        String reply = "Un e-mail pour réinitialiser votre mot de passe a été envoyé à oubli@test.tn.";
        waitFor(() -> reply.equals(snackbar(a)));

        a.findViewById(R.id.btnRetour).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void newerMandatoryVersionShowsUpdateScreenAtNextStart() throws Exception {
        signIn(newAccount("maj@test.tn", ymd(-4)));
        // The server now advertises version "2.0" with flag "1". This first start only records
        // them, so the test waits for the version and the profile and then drops the activities it
        // started.
        server.setVersion("2.0", "1");
        launch(MainActivity.class, splash());
        waitFor(() -> pref(R.string.version_app).equals("2.0") && User.getUser().getCodeClient() != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // next start: the update screen opens at once; the login screen the splash opens after it does not get past it
        User.user = null;
        launch(MainActivity.class, splash());
        waitFor(() -> User.getUser().getCodeClient() != null);
        // Here too the most recently started activity comes first, so login precedes the update
        // screen that opened before it.
        Intent login = nextStarted();
        assertStarted(ConnexionActivity.class, login);
        assertStarted(MiseAJourActicity.class, nextStarted());
        // With the update still pending, launching login finishes it at once and opens the update
        // screen again.
        assertTrue(launch(ConnexionActivity.class, login).isFinishing());
        assertStarted(MiseAJourActicity.class, nextStarted());

        MiseAJourActicity maj = launch(MiseAJourActicity.class, new Intent());
        assertEquals(text(R.string.maj_btn), ((TextView) maj.findViewById(R.id.btnMiseAJour)).getText().toString());
        // The button opens the store page by package id through an implicit ACTION_VIEW intent.
        maj.findViewById(R.id.btnMiseAJour).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.lordeza.lilas"), store.getData());
        // Back does not finish the screen, so the update cannot be dismissed.
        maj.onBackPressed();
        assertFalse(maj.isFinishing());
    }

    @Test
    public void updateIsMandatoryOnlyForOneAndNotForTheInstalledVersion() throws Exception {
        signIn(newAccount("regle-maj@test.tn", ymd(-4)));
        // Each pair is a version and flag that the server answers. None of the three may set the
        // mandatory flag: "0" and "true" are not the value "1", and the row with "1" uses version
        // "1.0".
        String[][] answers = {{"2.0", "0"}, {"2.1", "true"}, {"1.0", "1"}};
        for (String[] answer : answers) {
            server.setVersion(answer[0], answer[1]);
            launch(MainActivity.class, new Intent());
            waitFor(() -> pref(R.string.version_app).equals(answer[0]));
            assertStarted(ConnexionActivity.class, nextStarted());
            // answer[1] serves as the failure message, which names the flag that wrongly set the
            // preference.
            assertEquals(answer[1], "", pref(R.string.maj_obligatoire));
            // After login, nothing else is started.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }

        // a pending mandatory update shows its screen until the new version is the one installed
        MiseAJour.setMiseAJour(app(), true, "2.0");
        // The pending version differs from the installed one, so the check returns true and starts
        // the update screen.
        assertTrue(MiseAJour.verifMiseAJour(app()));
        assertStarted(MiseAJourActicity.class, nextStarted());
        // The installed versionName is read from the package manager. Once the pending version
        // equals it, the check returns false and clears the stored flag to "".
        MiseAJour.setMiseAJour(app(), true, app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName);
        assertFalse(MiseAJour.verifMiseAJour(app()));
        assertEquals("", pref(R.string.maj_obligatoire));
    }
}

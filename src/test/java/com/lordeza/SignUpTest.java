/*
 * Drives the sign-up wizard end to end under Robolectric and checks both the screens and what the
 * backend stored. Each step is reached by clicking its next control, taking the intent that click
 * started and launching that activity with follow, so the steps run in the order the app itself
 * chains them. At the end the profile is fetched back from the backend by the user code saved in
 * preferences. A second test feeds step 5 one fault at a time to reach each validation message in
 * turn, then visits the privacy policy screen and ends on the taken-email reply.
 */
package com.lordeza;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordeza.lilas.ConnexionActivity;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.InscriptionEtape5Activity;
import com.lordeza.lilas.InscriptionEtape6Activity;
import com.lordeza.lilas.InscriptionEtape7Activity;
import com.lordeza.lilas.R;
import com.lordeza.lilas.RegleConfidentialiteActivity;
import com.lordeza.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.Predicate;

import static com.lordeza.AccountTest.assertStarted;
import static com.lordeza.AccountTest.error;
import static com.lordeza.AccountTest.pref;
import static com.lordeza.AccountTest.snackbar;
import static com.lordeza.AccountTest.text;
import static com.lordeza.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-up wizard (steps 1-7, privacy policy), what it sends to inscription, and step 5's checks. */
public class SignUpTest extends AppTest {

    /**
     * Resolves the activity class from the intent's component name and launches it with that same
     * intent, so the extras carried from the previous step reach the next one; a name that is not
     * an Activity fails here.
     */
    static Activity follow(Intent intent) throws Exception {
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * Returns the intent the click started, as nextStarted reports it, which is what follow takes
     * to open the next step.
     */
    static Intent next(Activity step) throws Exception {
        step.findViewById(R.id.txtEtapeSuivante).performClick();
        return nextStarted();
    }

    /**
     * Depth-first search: the view itself first, then its children in index order, returning the
     * first TextView the predicate accepts, or null when none matches; subclasses of TextView
     * match as well.
     */
    static TextView find(View v, Predicate<TextView> p) {
        if (v instanceof TextView && p.test((TextView) v)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), p);
                if (t != null) return t;
            }
        return null;
    }

    /** Turns the picker to index as a swipe does, and returns the label shown there. */
    static String pick(Activity step, int index) {
        NumberPicker picker = step.findViewById(R.id.datePicker);
        // The old value is kept because the listener is told about a change from old to index,
        // just as a real swipe reports it.
        int old = picker.getValue();
        // setValue alone does not call the value change listener, so the listener is taken from
        // the shadow and called by hand below, letting the screen record the choice.
        picker.setValue(index);
        ((ShadowNumberPicker) Shadow.extract(picker)).getOnValueChangeListener().onValueChange(picker, old, index);
        // The label comes from the displayed values, so it can differ from the index: on step 3,
        // index 6 is expected to read 7 jours, and on step 4, index 9 to read 30 jours.
        return picker.getDisplayedValues()[index];
    }

    /** The placeholder token that stands until the push service gives one: sign-up goes on without it. */
    static void noPushToken() {
        // commit writes synchronously, so the token is stored before the next click runs the code
        // that reads it.
        app().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).edit().putString("token", "null").commit();
    }

    @Test
    public void wizardCarriesEveryAnswerToInscription() throws Exception {
        // The wizard is entered from the sign-in screen's sign-up link, as a user enters it.
        launch(ConnexionActivity.class, new Intent()).findViewById(R.id.textInscription).performClick();
        Activity step1 = follow(nextStarted());
        // This choice is what the profile later holds as choix_utilisation 2.
        step1.findViewById(R.id.btn_tomber_enceinte).performClick();

        // last period 12 days ago, tapped on the calendar (a month back if needed)
        Activity step2 = follow(next(step1));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -12);
        View calendar = step2.findViewById(R.id.calendarView);
        // When 12 days back lies in the previous month, the calendar is moved back one month
        // first, because otherwise that day's number is not on screen; for example, on the 5th, 12
        // days back falls late in the previous month.
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH))
            find(calendar, t -> t.getText().toString().equals("\u2039")).performClick();
        String jour = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
        // Only enabled cells match, so a disabled cell showing the same number is skipped.
        find(calendar, t -> t.isEnabled() && t.getText().toString().equals(jour)).performClick();

        Activity step3 = follow(next(step2));
        assertEquals("7 jours", pick(step3, 6));
        Activity step4 = follow(next(step3));
        assertEquals("30 jours", pick(step4, 9));

        Activity step5 = follow(next(step4));
        assertStarted(InscriptionEtape5Activity.class, step5.getIntent());
        type(step5, R.id.editEmail, "nouvelle@test.tn");
        type(step5, R.id.editPassword, "motdepasse");
        type(step5, R.id.editPasswordConfirm, "motdepasse");
        // Ticking the policy box is needed to go on; the second test shows the message that
        // appears when it is left unticked.
        step5.findViewById(R.id.checkPolitique).performClick();

        Activity step6 = follow(next(step5));
        assertStarted(InscriptionEtape6Activity.class, step6.getIntent());
        Spinner regions = step6.findViewById(R.id.spinnerRegion);
        // The region list fills in asynchronously, so the test waits for all 13 entries before
        // picking index 7, which the profile then holds as region 7.
        waitFor(() -> regions.getCount() == 13);
        regions.setSelection(7);
        type(step6, R.id.editNom, "Trabelsi");
        type(step6, R.id.editPrenom, "Ines");
        type(step6, R.id.editTel, "22123456");
        Calendar naissance = Calendar.getInstance();
        naissance.add(Calendar.YEAR, -20);
        step6.findViewById(R.id.editDateNaissance).performClick();
        // The birth date goes through the dialog the field opens; setting the date and then
        // pressing the positive button matches a user confirming it.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(naissance.get(Calendar.YEAR), naissance.get(Calendar.MONTH), naissance.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Locale.US keeps the digits ASCII whatever the default locale is; the wait below passes
        // only once the field shows exactly this yyyy-MM-dd text.
        String dateNaissance = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(naissance.getTime());
        TextView editNaissance = step6.findViewById(R.id.editDateNaissance);
        waitFor(() -> dateNaissance.equals(editNaissance.getText().toString()));

        // Set before step 6's next click, which is the click that submits the sign-up.
        noPushToken();
        Activity step7 = follow(next(step6));
        assertStarted(InscriptionEtape7Activity.class, step7.getIntent());
        // The code saved in preferences must equal the in-memory user's code, showing that sign-up
        // both stored the account and loaded it.
        String code = pref(R.string.code_user_pref);
        assertEquals(code, User.getUser().getCodeClient());
        step7.findViewById(R.id.buttonLetsgo).performClick();
        assertStarted(HomeActivity.class, nextStarted());
        // Step 7 finishes itself when it moves on to the home screen, so Back cannot return to the
        // wizard.
        assertTrue(step7.isFinishing());

        JSONObject profil = backend("profilUser/code_user/" + code).getJSONArray("results").getJSONObject(0);
        assertEquals("2", profil.getString("choix_utilisation"));
        // ymd(-12) is the date 12 days back, the same day that was tapped on the calendar.
        assertEquals(ymd(-12), profil.getString("date_regle"));
        assertEquals("7", profil.getString("nb_jour_regle"));
        assertEquals("30", profil.getString("nb_jour_cycle"));
        assertEquals("nouvelle@test.tn", profil.getString("email"));
        assertEquals("Trabelsi", profil.getString("nom"));
        assertEquals("Ines", profil.getString("prenom"));
        assertEquals("22123456", profil.getString("telephone"));
        assertEquals(dateNaissance, profil.getString("date_naissance"));
        assertEquals("7", profil.getString("region"));
        // The chosen password signs in against the backend, so the credentials were stored as
        // typed.
        assertTrue(backend("connexion", "email", "nouvelle@test.tn", "password", "motdepasse").getBoolean("status"));
    }

    @Test
    public void step5ChecksFieldsPolicyAndTakenEmail() throws Exception {
        // An account already holds this email, so the final submit below meets the taken-email
        // reply.
        newAccount("prise@test.tn", ymd(-6));
        // The answers from steps 1 to 4 are given as the extras step 5 reads, so the step can be
        // tested on its own.
        Intent intent = new Intent().putExtra("choixUtilisation", "1").putExtra("date", ymd(-6))
                .putExtra("jour_regles", "5").putExtra("jour_cycle", "28");
        Activity a = launch(InscriptionEtape5Activity.class, intent);
        View suivant = a.findViewById(R.id.txtEtapeSuivante);

        // Each click below shows one message, and the next line fixes that fault: empty email, bad
        // email format, empty password, mismatched confirmation, then the unticked policy box; the
        // order pins which check runs first.
        suivant.performClick();
        assertEquals(text(R.string.champs_vide), error(a, R.id.editEmail));
        type(a, R.id.editEmail, "prise.test.tn");
        suivant.performClick();
        assertEquals(text(R.string.email_format), error(a, R.id.editEmail));
        type(a, R.id.editEmail, "prise@test.tn");
        suivant.performClick();
        assertEquals(text(R.string.champs_vide), error(a, R.id.editPassword));
        type(a, R.id.editPassword, "abc123");
        type(a, R.id.editPasswordConfirm, "abc124");
        suivant.performClick();
        assertEquals(text(R.string.confirmer_password), error(a, R.id.editPasswordConfirm));
        type(a, R.id.editPasswordConfirm, "abc123");
        suivant.performClick();
        // The policy message is a snackbar that can appear after the click returns, hence the
        // wait.
        waitFor(() -> text(R.string.msg_politique).equals(snackbar(a)));

        // the policy link opens the privacy policy screen, which goes back on btnRetour
        a.findViewById(R.id.txtPolitique).performClick();
        Intent policy = nextStarted();
        assertStarted(RegleConfidentialiteActivity.class, policy);
        Activity regle = follow(policy);
        assertEquals(text(R.string.titre_politique), ((TextView) regle.findViewById(R.id.txtLibelleMenu)).getText().toString());
        View content = regle.findViewById(android.R.id.content);
        assertTrue(find(content, t -> t.getText().toString().equals(text(R.string.texte_politique))) != null);
        regle.findViewById(R.id.btnRetour).performClick();
        assertTrue(regle.isFinishing());

        a.findViewById(R.id.checkPolitique).performClick();
        noPushToken();
        suivant.performClick();
        // The duplicate-email reply arrives asynchronously; no activity is started afterwards, so
        // the user stays on step 5.
        waitFor(() -> "Cette adresse e-mail est déjà utilisée.".equals(snackbar(a)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

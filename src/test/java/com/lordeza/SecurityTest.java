/*
 * Tests the PIN lock screen, VerouillerActivity, whose mode comes from the typeLocker extra:
 * setting a PIN with an entry screen and a confirmation screen, changing and removing it from Menu
 * then Sécurité, the check at start with its forgotten-PIN link, and that wrong codes or a closed
 * confirmation leave the stored PIN as it was. Lock screens are launched by hand from the intents
 * the app starts, and the confirmation's result is handed back to the entry screen with
 * receiveResult. The stored PIN is checked both on the User singleton and in the backend profile.
 */
package com.lordeza;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.lordeza.lilas.ConnexionActivity;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.MainActivity;
import com.lordeza.lilas.R;
import com.lordeza.lilas.VerouillerActivity;
import com.lordeza.model.User;

import org.junit.Test;

import static com.lordeza.SettingsTest.profil;
import static com.lordeza.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PIN lock: Menu -> Sécurité and VerouillerActivity's modes. */
public class SecurityTest extends AppTest {

    /** Types the PIN on the screen's keypad. */
    static void type(Activity lock, String pin) {
        // One click per character on the key whose text is that character, so the string must hold
        // only digits shown on the keypad.
        for (char digit : pin.toCharArray()) find(lock.findViewById(R.id.pin_lock_view), String.valueOf(digit)).performClick();
    }

    static boolean shown(Activity a, String text) {
        // Searches the whole window for the text; unlike the inherited shown(home), it returns a
        // boolean rather than the shown fragment.
        return shows(a.getWindow().getDecorView(), text);
    }

    static String title(Activity lock) {
        return text(lock, R.id.titleAccesCode);
    }

    static VerouillerActivity lock(String typeLocker) {
        // Opens a lock screen with only its mode set.
        return launch(VerouillerActivity.class, new Intent(app(), VerouillerActivity.class).putExtra("typeLocker", typeLocker));
    }

    /** saisie_code then its confirm_code screen (given a wrong confirmation first when not null); returns the confirm screen. */
    static VerouillerActivity newPin(Intent saisieIntent, String wrongConfirmation, String pin) throws Exception {
        // The intent must be an entry screen; typing the PIN there starts the confirmation screen,
        // launched here from the intent taken off the queue.
        assertEquals("saisie_code", saisieIntent.getStringExtra("typeLocker"));
        VerouillerActivity saisie = launch(VerouillerActivity.class, saisieIntent);
        assertEquals("Saisissez votre code", title(saisie));
        type(saisie, pin);
        Intent confirmIntent = nextStarted();
        VerouillerActivity confirm = launch(VerouillerActivity.class, confirmIntent);
        assertEquals("Confirmez votre nouveau code", title(confirm));
        // A wrong confirmation shows the error and leaves the screen open for another try.
        if (wrongConfirmation != null) {
            type(confirm, wrongConfirmation);
            waitFor(() -> shown(confirm, "Code erroné"));
            assertFalse(confirm.isFinishing());
        }
        type(confirm, pin);
        assertTrue(confirm.isFinishing());
        // The confirmation's result code and data are handed to the entry screen, which then
        // finishes too.
        shadowOf(saisie).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(saisie.isFinishing());
        return confirm;
    }

    @Test
    public void pinSetConfirmedChangedAndSwitchedOffFromTheMenu() throws Exception {
        String code = newAccount("pin@test.tn", ymd(-3));
        HomeActivity home = SettingsTest.menu(code);
        home.findViewById(R.id.txtSecurite).performClick();
        Switch lockSwitch = home.findViewById(R.id.switchActiveVer);
        assertFalse(lockSwitch.isChecked());
        assertEquals(View.GONE, home.findViewById(R.id.txtChangeCode).getVisibility());

        // Turning the switch on starts the entry screen; the first confirmation, 1358, is wrong
        // and the second matches.
        lockSwitch.performClick();
        newPin(nextStarted(), "1358", "1357");
        // The backend is updated after its reply, so it is polled; the User singleton carries the
        // same PIN.
        waitFor(() -> profil(code, "codePin").equals("1357"));
        assertEquals("1357", User.getUser().getCodePin());

        home.findViewById(R.id.txtChangeCode).performClick();
        Intent change = nextStarted();
        assertEquals("modifier_code", change.getStringExtra("typeLocker"));
        VerouillerActivity old = launch(VerouillerActivity.class, change);
        assertEquals("Saisissez votre code actuel", title(old));
        // The current PIN closes this screen and starts a new entry screen, which newPin takes off
        // the queue.
        type(old, "1357");
        assertTrue(old.isFinishing());
        newPin(nextStarted(), null, "2468");
        waitFor(() -> profil(code, "codePin").equals("2468"));

        // Turning the switch off asks for the PIN in desactive_securite mode.
        lockSwitch.performClick();
        Intent off = nextStarted();
        assertEquals("desactive_securite", off.getStringExtra("typeLocker"));
        VerouillerActivity disable = launch(VerouillerActivity.class, off);
        type(disable, "2468");
        assertTrue(disable.isFinishing());
        // Removing the lock stores an empty PIN, both on the backend and on the User singleton.
        waitFor(() -> profil(code, "codePin").isEmpty());
        assertEquals("", User.getUser().getCodePin());
    }

    @Test
    public void pinAskedAtStartForgottenLinkAfterThreeWrongThenRightPinEntersHome() throws Exception {
        String code = newAccount("verif@test.tn", ymd(-3));
        // The PIN is set on the backend before sign-in, so the app finds a lock at start.
        backend("updateAlertUser", "code_user", code, "champs", "codePin", "status", "4321");
        signIn(code);
        launch(MainActivity.class, new Intent(app(), MainActivity.class));
        launch(ConnexionActivity.class, nextStarted());
        Intent check = nextStarted(); // started last, over Home
        HomeActivity home = launch(HomeActivity.class, nextStarted());
        assertEquals("verifier_code", check.getStringExtra("typeLocker"));
        VerouillerActivity lock = launch(VerouillerActivity.class, check);
        assertEquals("Saisissez votre code", title(lock));
        // At start the close button is hidden, so the lock cannot be dismissed.
        assertEquals(View.GONE, lock.findViewById(R.id.imgclose).getVisibility());
        View forgot = lock.findViewById(R.id.txtforgotpw);

        // After the first and second wrong codes the forgotten-PIN link stays hidden.
        for (String wrong : new String[]{"1111", "2222"}) {
            type(lock, wrong);
            waitFor(() -> shown(lock, "Code erroné"));
            assertEquals(View.GONE, forgot.getVisibility());
        }
        // The third wrong code shows the link.
        type(lock, "3333");
        assertEquals(View.VISIBLE, forgot.getVisibility());
        // The link asks for the PIN to be sent to the account's email and shows a message naming
        // it.
        forgot.performClick();
        waitFor(() -> shown(lock, "Votre code PIN a été envoyé à verif@test.tn."));

        // Back does not close the lock in this mode.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        // The right PIN closes the lock and leaves Home running underneath.
        type(lock, "4321");
        assertTrue(lock.isFinishing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void wrongPinKeepsTheCodeInEachModeAndClosingTheConfirmationSavesNothing() throws Exception {
        String code = newAccount("modes@test.tn", ymd(-3));
        // PIN 1357 is stored before sign-in so both modes below have a code to check against.
        backend("updateAlertUser", "code_user", code, "champs", "codePin", "status", "1357");
        signIn(code);
        launch(MainActivity.class, new Intent(app(), MainActivity.class));
        // The splash runs once and the activity it starts is taken off and not used.
        nextStarted();
        // Each row holds a mode, its expected title and its expected description.
        String[][] modes = {
                {"modifier_code", "Saisissez votre code actuel", "Pour changer de code, saisissez d’abord votre code actuel"},
                {"desactive_securite", "Saisissez votre code", "Saisissez votre code pour désactiver le verrouillage"}};
        for (String[] mode : modes) {
            VerouillerActivity lock = lock(mode[0]);
            assertEquals(mode[1], title(lock));
            TextView description = lock.findViewById(R.id.descriptiondesactive);
            assertEquals(View.VISIBLE, description.getVisibility());
            assertEquals(mode[2], description.getText().toString());
            // 7531 is wrong in every mode: the error shows, the screen stays open and nothing else
            // is started.
            type(lock, "7531");
            waitFor(() -> shown(lock, "Code erroné"));
            assertFalse(lock.isFinishing());
            assertNull(shadowOf(lock).getNextStartedActivity());
        }

        VerouillerActivity saisie = lock("saisie_code");
        type(saisie, "2468");
        Intent confirmIntent = nextStarted();
        VerouillerActivity confirm = launch(VerouillerActivity.class, confirmIntent);
        // The confirmation is closed with its close button instead of a matching code.
        confirm.findViewById(R.id.imgclose).performClick();
        assertTrue(confirm.isFinishing());
        shadowOf(saisie).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(saisie.isFinishing());

        // Neither the User singleton nor the backend sees 2468; the stored PIN stays 1357.
        assertEquals("1357", User.getUser().getCodePin());
        assertEquals("1357", profil(code, "codePin"));
    }
}

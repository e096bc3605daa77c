package com.lordeza;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lordeza.lilas.ConnexionActivity;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.MainActivity;
import com.lordeza.lilas.R;
import com.lordeza.model.User;
import com.lordeza.objet.AppController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.google.firebase.provider.FirebaseInitProvider;

import lilasserver.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the tests: the backend stand-in on 127.0.0.1:8088, an empty cache, no signed-in user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final File CACHE = new File("/data/data/com.lordeza.lilas/cache/");
    protected BackendServer server;

    @Before
    public void setUpApp() throws Exception {
        server = BackendServer.start(8088);
        // Robolectric starts no manifest provider: do Android's part
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lordeza.lilas.firebaseinitprovider");
        CACHE.mkdirs();
        for (File f : CACHE.listFiles()) f.delete();
        User.user = null;
        // Material keeps the Snackbar on show in a static: one left from an earlier test would queue the next ones
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    @After
    public void tearDownApp() {
        server.stop();
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper until every request the app queued has had its reply delivered. */
    protected static void repliesDelivered() throws InterruptedException {
        Set<?> pending = ReflectionHelpers.getField(AppController.getInstance().getRequestQueue(), "mCurrentRequests");
        waitFor(pending::isEmpty);
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Calls the backend stand-in directly (set-up and checks only): form POST when params are given, else GET. */
    protected static JSONObject backend(String action, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8088/api/mobile/" + action).openConnection();
        if (params.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2)
                body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Creates an account on the backend the way sign-up does and returns its code. */
    protected static String newAccount(String email, String dateRegle) throws Exception {
        return backend("inscription", "nom", "Ben Ali", "prenom", "Salma", "telephone", "", "dateNaissance", "",
                "codeRegion", "0", "email", email, "password", "secret1", "password_confirm", "secret1",
                "choix_utilisation", "1", "date_regle", dateRegle, "nb_jour_regles", "5", "nb_jour_cycle", "28",
                "regId", "t", "typePhone", "1").getString("results");
    }

    /** Stores the signed-in user's code, as the app does after sign-up or login. */
    protected static void signIn(String code) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.code_user_pref), code).commit();
    }
    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app at the splash (signed in beforehand) and follows it through the login screen to Home. */
    protected static HomeActivity startApp(Intent splash) throws Exception {
        launch(MainActivity.class, splash.setClass(app(), MainActivity.class));
        launch(ConnexionActivity.class, nextStarted());
        return launch(HomeActivity.class, nextStarted());
    }

    /** The fragment on top of the current tab. */
    protected static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The TextView under root showing exactly this text, or null. */
    protected static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    protected static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    /** Today plus n days. */
    protected static Calendar day(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        return c;
    }

    /** yyyy-MM-dd of the given day. */
    protected static String ymd(Calendar day) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    /** yyyy-MM-dd of today plus n days. */
    protected static String ymd(int n) {
        return ymd(day(n));
    }
}

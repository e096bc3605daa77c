/*
 * Logs a user in by posting email, password and a device registration id to the server's connexion
 * endpoint, then opens HomeActivity. verifInformation checks the fields and only then calls
 * connexion, whose Volley callbacks run on the main thread and either store the returned user and
 * go on to allerAccueil or show a Snackbar. allerAccueil is reached from onCreate when a session
 * already exists, or after a successful login, and it stacks the PIN check over Home when the
 * profile holds a PIN.
 */
package com.lordeza.lilas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.model.User;
import com.lordeza.objet.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Login screen opened by the splash with the notification extras. A signed-in user goes straight
 * on to HomeActivity. This screen stays under Home, so logout (which finishes Home) comes back here.
 */
public class ConnexionActivity extends ApplicationActivity {

    ProgressBar progressBar;
    EditText editEmail, editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already opened the update screen and finished this one.
        if (isFinishing()) return;

        setContentView(R.layout.activity_connexion);

        progressBar = findViewById(R.id.progressBar);
        editEmail = findViewById(R.id.editEmail);
        editPassword = findViewById(R.id.editPassword);

        // The keyboard's Done or Go action submits the form the same way as the login button;
        // returning true marks the event as handled.
        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboars(editPassword);
                    verifInformation();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.btnConnexion).setOnClickListener(this);
        findViewById(R.id.textInscription).setOnClickListener(this);
        findViewById(R.id.textPswOublie).setOnClickListener(this);

        setScreenNameAnalitycs("connexion");

        // The splash has already reloaded the profile into User.
        if (isConnected(getApplicationContext())) {
            allerAccueil();
        }
    }

    /**
     * Back from Home while still signed in: this screen closes too, as the sign-up steps do.
     * After logout it stays and shows the form.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (isConnected(getApplicationContext())) {
            finish();
        }
    }

    /**
     * Opens Home with the extras received from the splash; with a PIN, the PIN check is started
     * over it.
     */
    void allerAccueil() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // Home receives the same extras this screen got; with none, Home starts with a plain
        // intent.
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);

        // A null or empty PIN skips the lock screen; because it is started after Home, it sits on
        // top and is what the user sees first.
        String codePin = User.getUser().getCodePin();
        if (codePin != null && codePin.length() > 0) {
            Intent intentPin = new Intent(getApplicationContext(), VerouillerActivity.class);
            intentPin.putExtra("typeLocker", "verifier_code");
            startActivity(intentPin);
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one field shows an error; an
     * empty email never reaches the format check. Unlike the email, the password is not trimmed.
     */
    void verifInformation() {
        String email = editEmail.getText().toString().trim();
        String password = editPassword.getText().toString();

        if (email.length() == 0) {
            editEmail.setError(getResources().getString(R.string.champs_vide));
        } else if (!super.isValidEmail(email)) {
            editEmail.setError(getResources().getString(R.string.email_format));
        } else if (password.length() == 0) {
            editPassword.setError(getResources().getString(R.string.champs_vide));
        } else {
            connexion(email, password);
        }
    }

    /**
     * Shows the progress bar, then queues the POST; the bar is hidden again in both the success
     * and the error callback.
     */
    void connexion(final String email, final String password) {
        // Read once when the user submits, so the request carries the value current at that
        // moment.
        final String reg_id = getRegId();

        progressBar.setVisibility(View.VISIBLE);
        String url = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "connexion";
        Log.e("url", url);

        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("status")) {
                        // The user code comes from the first entry of results; a missing key or an
                        // empty array throws and falls to the server-error Snackbar below.
                        String codeUser = json.getJSONArray("results").getJSONObject(0).getString("code_utilisateur");
                        setUser(json);
                        // commit writes synchronously, so the code is stored before the calls that
                        // follow run.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString(getString(R.string.code_user_pref), codeUser);
                        editor.commit();

                        getBD(getApplicationContext());
                        registerBroadcastNotification();
                        allerAccueil();
                    } else {
                        // With status false the server's own message is shown and the user stays
                        // on the form.
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.content), json.getString("message"), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Covers unparseable JSON and any missing field, in either branch.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this on a network failure, a timeout or an HTTP error status.
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Because the request is a POST, Volley sends these as a form-encoded body.
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                params.put("regId", reg_id);
                params.put("typePhone", "1");
                return params;
            }
        };
        // Goes on the single app-wide Volley queue held by AppController.
        AppController.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onClick(View v) {
        // Every click goes to super.onClick first; this class itself acts only on the login
        // button.
        super.onClick(v);
        if (v.getId() == R.id.btnConnexion) {
            hideKeyboars(v);
            verifInformation();
        }
    }
}

/*
 * Sends a password-reset request for an email address: the Send button hides the keyboard and runs
 * verifInformation, which validates the address and only then calls envoyer. envoyer posts the
 * email to the forgetPassword endpoint through the shared Volley queue and reports the outcome in
 * a Snackbar, with the progress bar shown while the call runs.
 */
package com.lordeza.lilas;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.objet.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forgotten password: posts the email to the server and shows its message.
 */
public class ForgetPswActivity extends ApplicationActivity {

    ProgressBar progressBar;
    EditText editEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_psw);

        progressBar = findViewById(R.id.progressBar);
        editEmail = findViewById(R.id.editEmail);

        // Both buttons route to onClick below, which passes every click to super.onClick and
        // itself acts only on btnEnvoyer.
        findViewById(R.id.btnRetour).setOnClickListener(this);
        findViewById(R.id.btnEnvoyer).setOnClickListener(this);

        setScreenNameAnalitycs("mot de passe oublie");
    }

    void verifInformation() {
        String email = editEmail.getText().toString().trim();

        // An empty field is reported before the format is checked, so a blank entry shows
        // champs_vide rather than email_format.
        if (email.length() == 0) {
            editEmail.setError(getResources().getString(R.string.champs_vide));
        } else if (!super.isValidEmail(email)) {
            editEmail.setError(getResources().getString(R.string.email_format));
        } else {
            envoyer(email);
        }
    }

    /**
     * The server's message is shown whether status is true or false.
     */
    void envoyer(final String email) {
        progressBar.setVisibility(View.VISIBLE);
        String url = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "forgetPassword";
        Log.e("url", url);

        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // getString throws when the response has no message key, which lands in the
                    // catch and shows the generic server error instead.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.content), result.getString("message"), Snackbar.LENGTH_LONG);
                    snackbar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                // Reached after either branch of the try, so the bar is hidden once any response
                // arrives.
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called on a network failure, a timeout or an HTTP error status; the bar is
                // hidden and a generic message is shown.
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                return params;
            }
        };
        // Uses the process-wide queue from AppController.
        AppController.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnEnvoyer) {
            hideKeyboars(v);
            verifInformation();
        }
    }
}

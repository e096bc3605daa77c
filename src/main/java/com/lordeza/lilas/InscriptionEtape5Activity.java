/*
 * Fifth sign-up step, reached only on the email path: it collects an email, a password with its
 * confirmation and acceptance of the privacy policy, then asks the server whether the email can be
 * used before moving on. verifInformation checks the input locally and calls saveUser only when
 * every check passes. saveUser posts just the email to "checkMailUser" and, on a true status, adds
 * the email and both passwords to the incoming extras and opens step 6. Server refusals,
 * unparseable replies and network errors each end in a Snackbar on this screen.
 */
package com.lordeza.lilas;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.objet.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InscriptionEtape5Activity extends ApplicationActivity {


    ProgressBar progressBar;
    EditText editEmail, editPassword, editPasswordConfirm;
    CheckBox checkPolitique;
    TextView txtEtapeSuivante, txtPolitique;
    /**
     * Extras from the launching intent, read once in onCreate; the success path in saveUser reads
     * the intent's extras again into its own local b.
     */
    Bundle b;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inscription_etape5);
        b = getIntent().getExtras();

        progressBar =  findViewById(R.id.progressBar);
        editEmail =  findViewById(R.id.editEmail);
        editPassword =  findViewById(R.id.editPassword);
        editPasswordConfirm =  findViewById(R.id.editPasswordConfirm);
        checkPolitique = findViewById(R.id.checkPolitique);
        txtEtapeSuivante =  findViewById(R.id.txtEtapeSuivante);
        txtPolitique = findViewById(R.id.txtPolitique);

        // Underlines the whole policy label so it reads as a link; tapping it opens
        // RegleConfidentialiteActivity through onClick.
        SpannableString spanString = new SpannableString(getString(R.string.politique_confidentialite));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        txtPolitique.setText(spanString);
        txtPolitique.setOnClickListener(this);

        editPasswordConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Lets the keyboard submit the form: the Done or Go action, or a hardware Enter
                // key-down, hides the keyboard and runs the same checks as the next button;
                // returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    hideKeyboars(editPasswordConfirm);
                    verifInformation();
                    return true;
                }
                return false;
            }
        });

        setScreenNameAnalitycs("inscription etape 5");

        findViewById(R.id.btnRetour).setOnClickListener(this);
        txtEtapeSuivante.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isConnected(getApplicationContext())) {
            finish();
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so only one error shows at a
     * time: a valid email with an empty password flags editPassword and never compares the
     * confirmation. Only the email is trimmed; passwords are compared exactly as typed.
     */
    void verifInformation() {
        String email = editEmail.getText().toString().trim();
        String password = editPassword.getText().toString();
        String passwordConfirm = editPasswordConfirm.getText().toString();

        if (email.length() == 0) {
            editEmail.setError(getResources().getString(R.string.champs_vide));
        } else if (!super.isValidEmail(email)) {
            editEmail.setError(getResources().getString(R.string.email_format));
        } else if (password.length() == 0) {
            editPassword.setError(getResources().getString(R.string.champs_vide));
        } else if (!password.equals(passwordConfirm)) {
            editPasswordConfirm.setError(getResources().getString(R.string.confirmer_password));
        } else if (!checkPolitique.isChecked()) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.msg_politique), Snackbar.LENGTH_LONG);
            snackbar.show();
        } else {
            saveUser(email, password, passwordConfirm);
        }

    }


    void saveUser(final String email, final String password, final String passwordConfirm) {
        String reg_id = getRegId();
        // No push token yet: the sign-up goes on without one.
        if (reg_id != null && reg_id.equals("null")) {
            reg_id = "";
        }

        // The bar is hidden again in both the success and the error callback.
        progressBar.setVisibility(View.VISIBLE);
        String url = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "checkMailUser";
        Log.e("url", url);

        final StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // A false status carries the server's reason in "message", which is shown as
                    // is.
                    if (result.getBoolean("status")) {
                        Intent i = new Intent(getApplicationContext(), InscriptionEtape6Activity.class);
                        // The incoming extras, including "jour_cycle" from step 4, are carried
                        // forward with the new keys added, so step 6 receives everything gathered
                        // so far.
                        Bundle b = getIntent().getExtras();
                        b.putString("email", email + "");
                        b.putString("password", password + "");
                        b.putString("passwordConfirm", passwordConfirm + "");
                        i.putExtras(b);
                        startActivity(i);
                    } else {
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.content), result.getString("message"), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }) {
            // Volley sends these pairs as a form-encoded POST body; only the email goes to this
            // check, and the passwords are sent later by step 6.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                return params;
            }
        };
        // The request runs asynchronously on the shared queue, and Volley delivers both callbacks
        // on the main thread, so they can update views directly.
        AppController.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.txtPolitique:
                Intent intentPolitique = new Intent(getApplicationContext(), RegleConfidentialiteActivity.class);
                startActivity(intentPolitique);
                break;
            case R.id.txtEtapeSuivante:
                verifInformation();
                break;
        }
    }

}

/*
 * Sixth sign-up step, where the account is created: it collects last name, first name, phone,
 * birth date and region, merges them with the extras that earlier steps put in the intent, and
 * posts everything to "inscription". Regions are fetched in onCreate from "regions", with the raw
 * reply cached and reused when the request fails; spinner position 0 is a placeholder with code
 * "0". On success the returned user code is saved in the default shared preferences, the object
 * from User.getUser() is filled from the sent parameters plus default reminder settings, and step
 * 7 opens with the same extras.
 */
package com.lordeza.lilas;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.adapters.RegionAdapter;
import com.lordeza.model.User;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InscriptionEtape6Activity extends ApplicationActivity {


    ProgressBar progressBar;
    TextView txtEtapeSuivante;
    EditText editNom, editPrenom, editTelephone, editDateNaissance;
    Spinner spinnerRegion;
    /**
     * Backing list shared with regionAdapter; only setViewRegion fills it, and each change must be
     * followed by notifyDataSetChanged before the spinner shows it.
     */
    ArrayList<JSONObject> regionList = new ArrayList<>();
    RegionAdapter regionAdapter;
    /**
     * Holds the chosen birth date; it starts at the current moment, and the date dialog opens on
     * whatever it currently holds.
     */
    Calendar calendarDateNaissance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_etape6);

        progressBar = findViewById(R.id.progressBar);
        editNom = findViewById(R.id.editNom);
        editPrenom = findViewById(R.id.editPrenom);
        editTelephone = findViewById(R.id.editTel);
        editDateNaissance = findViewById(R.id.editDateNaissance);
        spinnerRegion = findViewById(R.id.spinnerRegion);
        regionAdapter = new RegionAdapter(getApplicationContext(), regionList);
        spinnerRegion.setAdapter(regionAdapter);
        txtEtapeSuivante = findViewById(R.id.txtEtapeSuivante);
        txtEtapeSuivante.setText(getResources().getString(R.string.sinscrir));

        findViewById(R.id.btnRetour).setOnClickListener(this);
        txtEtapeSuivante.setOnClickListener(this);
        editDateNaissance.setOnClickListener(this);
        calendarDateNaissance = Calendar.getInstance();

        loadRegion();
        setScreenNameAnalitycs("inscription etape 6");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isConnected(getApplicationContext())) {
            finish();
        }
    }

    private void getDateFromDatePickerDate() {
        // Locale.US keeps the digits ASCII whatever the device language, giving a four-digit year,
        // two-digit month and two-digit day joined by dashes; this text is what is sent as
        // dateNaissance.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String strDate = sdf.format(calendarDateNaissance.getTime());
        editDateNaissance.setText(strDate);
    }

    void loadRegion() {
        progressBar.setVisibility(View.VISIBLE);
        String url = getString(R.string.url) + getString(R.string.api_mobile) + "regions";

        final CacheHelper cacheHelper = new CacheHelper();
        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A good reply is shown first and then cached under "regions", so the error path
                // can reuse the last reply that was fetched.
                setViewRegion(response);
                cacheHelper.printInCache("regions", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a network failure the cached reply is rendered instead; if it cannot be
                // parsed, setViewRegion shows the generic server error.
                String region = cacheHelper.getCache("regions");
                setViewRegion(region);
            }
        });
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Expects a JSON object with a boolean "status" and a "results" array whose entries carry the
     * "code_region" that verifInformation reads.
     */
    void setViewRegion(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("status")) {
                JSONArray arrayRegion = json.getJSONArray("results");
                // The placeholder goes first, so spinner position 0 is the region prompt with code
                // "0" and the real regions start at position 1.
                JSONObject titleRegion = new JSONObject();
                titleRegion.put("titre", getString(R.string.region));
                titleRegion.put("code_region", "0");
                // Nothing clears regionList, so each successful call appends another placeholder
                // and a full set of regions; loadRegion is called only from onCreate, once per
                // instance.
                regionList.add(titleRegion);
                for (int i = 0; i < arrayRegion.length(); i++) {
                    regionList.add(arrayRegion.getJSONObject(i));
                }
                regionAdapter.notifyDataSetChanged();
            } else {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.content), json.getString("message"), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        // Reached after success, server refusal and parse failure alike, which stops the progress
        // bar that loadRegion started.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The fields are not checked here: an empty name, phone or date is sent as an empty string.
     */
    void verifInformation() {

        String nom = editNom.getText().toString().trim();
        String prenom = editPrenom.getText().toString().trim();
        String telephone = editTelephone.getText().toString().trim();
        String dateNaissance = editDateNaissance.getText().toString().trim();
        String codeRegion = "0";
        // With nothing selected the position is -1 (Spinner.INVALID_POSITION), so get(-1) throws
        // and codeRegion keeps "0"; position 0 also yields "0" through the placeholder.
        int pos = spinnerRegion.getSelectedItemPosition();
        try {
            JSONObject json = regionList.get(pos);
            codeRegion = json.getString("code_region");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("nom", nom);
        params.put("prenom", prenom);
        params.put("telephone", telephone);
        params.put("dateNaissance", dateNaissance);
        params.put("codeRegion", codeRegion);

        // saveUser adds the remaining fields to this same map.
        saveUser(params);
    }


    void saveUser(final Map<String, String> params) {
        String reg_id = getRegId();

        // No push token yet: the sign-up goes on without one.
        if (reg_id != null && reg_id.equals("null")) {
            reg_id = "";
        }

        // The code requires extras from the earlier steps, including "email". On the Facebook path
        // step 4 skips step 5, so "email" must already be in the extras before step 4 runs.
        final Bundle b = getIntent().getExtras();
        params.put("email", b.getString("email"));

        // Facebook sign-ups send the Facebook id instead of a password pair; email sign-ups send
        // both passwords collected in step 5.
        if (b.containsKey("idFacebook")) {
            params.put("idFacebook", b.getString("idFacebook"));
        } else {
            params.put("password", b.getString("password"));
            params.put("password_confirm", b.getString("passwordConfirm"));
        }

        // These four values come straight from the earlier steps' extras under the keys shown;
        // "jour_cycle" is the number set in step 4, for example "28". A missing key yields null
        // here.
        params.put("choix_utilisation", b.getString("choixUtilisation"));
        params.put("date_regle", b.getString("date"));
        params.put("nb_jour_regles", b.getString("jour_regles"));
        params.put("nb_jour_cycle", b.getString("jour_cycle"));
        params.put("regId", reg_id);
        params.put("typePhone", "1");

        progressBar.setVisibility(View.VISIBLE);
        String url = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "inscription";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean("status")) {
                                // "results" holds the new user's numeric code, which is stored as
                                // a string under code_user_pref; commit writes synchronously, so
                                // the code is saved before step 7 starts.
                                int value = json.getInt("results");
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.putString(getString(R.string.code_user_pref), "" + value);
                                editor.commit();

                                // Fields are copied from params, the map that was actually sent,
                                // so the local user object matches what the server received.
                                User user = User.getUser();

                                user.setCodeClient("" + value);
                                user.setEmail(params.get("email"));
                                user.setNom(params.get("nom"));
                                user.setPrenom(params.get("prenom"));
                                user.setTelephone(params.get("telephone"));
                                user.setDateNaissance(params.get("dateNaissance"));
                                user.setRegion(params.get("codeRegion"));
                                user.setChoixUtilisation(params.get("choix_utilisation"));
                                user.setDateRegle(params.get("date_regle"));
                                user.setNbJourRegle(params.get("nb_jour_regles"));
                                user.setNbJourCycle(params.get("nb_jour_cycle"));
                                // Every new account starts with these five flags at "1" and
                                // modeGrossesse at "0", whatever was chosen in earlier steps.
                                user.setDebutRegle("1");
                                user.setFinRegle("1");
                                user.setJourOvulation("1");
                                user.setChanceGrossesse("1");
                                user.setRappelPilule("1");
                                user.setModeGrossesse("0");

                                // Cleared first so any earlier value on the object is replaced; it
                                // is then set from the extras, and again from params, which hold
                                // the same id when one is present.
                                user.setIdFacebook("");
                                if (b.containsKey("idFacebook")) {
                                    user.setIdFacebook(b.getString("idFacebook"));
                                }

                                user.setImage("");

                                if (params.containsKey("idFacebook")) {
                                    user.setIdFacebook(params.get("idFacebook"));
                                }

                                user.setCodePin("");

                                // All five reminder times start from the same default string
                                // resource.
                                user.setRappelHeureOvulation(getResources().getString(R.string.heure_Rappel_default));
                                user.setRappelHeureFertinite(getResources().getString(R.string.heure_Rappel_default));
                                user.setRappelHeurePilule(getResources().getString(R.string.heure_Rappel_default));
                                user.setRappelHeureDebutRegle(getResources().getString(R.string.heure_Rappel_default));
                                user.setRappelHeureFinRegle(getResources().getString(R.string.heure_Rappel_default));

                                Intent intent = new Intent(getApplicationContext(), InscriptionEtape7Activity.class);
                                intent.putExtras(getIntent().getExtras());
                                startActivity(intent);

                            } else {
                                Snackbar snackbar = Snackbar.make(findViewById(R.id.content), json.getString("message"), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                        // Runs after both the success branch and the failure branch of the reply
                        // handling.
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The same map built by verifInformation and saveUser is sent, and onResponse
                // reads it back to fill the user object.
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(postRequest);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.txtEtapeSuivante:
                verifInformation();
                break;
            case R.id.editDateNaissance:
                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based like Calendar.MONTH, so it is stored without
                        // adjustment.
                        calendarDateNaissance.set(Calendar.YEAR, year);
                        calendarDateNaissance.set(Calendar.MONTH, monthOfYear);
                        calendarDateNaissance.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        getDateFromDatePickerDate();  // update Edittext
                    }
                };
                // The dialog opens on the date already held, so reopening it shows the previous
                // choice.
                DatePickerDialog dpDialog = new DatePickerDialog(this, R.style.DialogTheme, date, calendarDateNaissance.get(Calendar.YEAR), calendarDateNaissance.get(Calendar.MONTH),
                        calendarDateNaissance.get(Calendar.DAY_OF_MONTH));

                // simule un clic sur le premier élément tactile du DatePicker
                View myView = dpDialog.getDatePicker().getTouchables().get(0);
                myView.performClick();

                // date maximale : aujourd'hui moins 10 ans
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR) - 10;
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                Calendar cd = Calendar.getInstance();
                // Only the date is set, so the time of day stays at the current time; on a leap
                // day whose target year is not a leap year, the lenient Calendar rolls the date to
                // 1 March.
                cd.set(year, month, day);

                long calendarTimeInMillis = cd.getTimeInMillis();
                dpDialog.getDatePicker().setMaxDate(calendarTimeInMillis);

                dpDialog.show();
                break;
        }
    }
}

/*
 * Base activity holding session, update-check, sync and analytics helpers. onCreate registers a
 * connectivity receiver for the activity's lifetime. It leaves at once when MiseAJour reports a
 * mandatory update; otherwise, if a user code is stored, it fetches version info that can force
 * that same exit later. The static getBD and sendBD move the local "regle" records between the BDD
 * database and the server: getBD pulls the server's list, and sendBD posts the local rows first.
 * Both then replace the whole local table through synchroniserBase. isConnected, which gates these
 * requests, checks a stored user code, not the network.
 */
package com.lordeza.lilas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lordeza.base.BDD;
import com.lordeza.base.Regle;
import com.lordeza.model.User;
import com.lordeza.module_mise_a_jour.MiseAJour;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;
import com.lordeza.receiver.NetworkChangeReceiver;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    /**
     * Created with the activity and registered in onCreate for the activity's whole life.
     */
    NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //---> verifier etat reseaux
        registerReceiver(networkChangeReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));


        settings= PreferenceManager.getDefaultSharedPreferences(this);
        editor = settings.edit();

        // Checked before any request, so a forced update ends the activity and the rest of
        // onCreate does not run.
        if(MiseAJour.isUpdateObligatoir(getApplicationContext())){//---> verifier la mise à jour obligatoire
            MiseAJour.redirectObligatoirActivity(getApplicationContext());
            finish();
            return;
        }

        // Only runs when a user code is stored; see isConnected.
        if( isConnected(getApplicationContext()) ) getVersionApp();//---> verifier la version de l'application


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate, so released here.
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Copies the first element of results into the User singleton.
     */
    void setUser(JSONObject jsonObject){
        try{
            // Every field is read before any setter runs. A missing key therefore throws into the
            // catch and leaves User completely unchanged, with no partial update.
            JSONObject client=jsonObject.getJSONArray("results").getJSONObject(0);
            String codeUtilisateur=client.getString("code_utilisateur");
            String email=client.getString("email");
            String nom=client.getString("nom");
            String prenom=client.getString("prenom");
            String telephone=client.getString("telephone");
            String dateNaissance=client.getString("date_naissance");
            String region=client.getString("region");
            String id_facebook=client.getString("id_facebook");
            String choixUtilisation=client.getString("choix_utilisation");
            String dateRegle=client.getString("date_regle");
            String nbJourRegle=client.getString("nb_jour_regle");
            String nbJourCycle=client.getString("nb_jour_cycle");
            String image=client.getString("image");

            String debutRegle=client.getString("debut_regle");
            String finRegle=client.getString("fin_regle");
            String jourOvulation=client.getString("jour_ovulation");
            String chance_grossesse=client.getString("chance_grossesse");
            String rappelPilule=client.getString("rappel_pilule");
            String modeGrossesse=client.getString("mode_grossesse");

            String code_pin=client.getString("codePin");

            String rappelHeureDebutRegle=client.getString("rappelHeureDebutRegle");
            String rappelHeureFinRegle=client.getString("rappelHeureFinRegle");
            String rappelHeureOvulation=client.getString("rappelHeureOvulation");
            // The server key "rappelHeureFertinite" is the one that fills the chance-of-pregnancy
            // reminder hour.
            String rappelHeureChanceGrossesse=client.getString("rappelHeureFertinite");
            String rappelHeurePilule=client.getString("rappelHeurePilule");


            User user=User.getUser();
            user.setCodeClient(codeUtilisateur);
            user.setEmail(email);
            user.setNom(nom);
            user.setPrenom(prenom);
            user.setTelephone(telephone);
            user.setDateNaissance(dateNaissance);
            user.setRegion(region);
            user.setIdFacebook(id_facebook);
            user.setChoixUtilisation(choixUtilisation);
            user.setDateRegle(dateRegle);
            user.setNbJourRegle(nbJourRegle);
            user.setNbJourCycle(nbJourCycle);
            user.setImage(image);
            user.setDebutRegle(debutRegle);
            user.setFinRegle(finRegle);
            user.setJourOvulation(jourOvulation);
            user.setChanceGrossesse(chance_grossesse);
            user.setRappelPilule(rappelPilule);
            user.setModeGrossesse(modeGrossesse);

            user.setCodePin(code_pin);

            user.setRappelHeureOvulation(rappelHeureOvulation);
            user.setRappelHeureDebutRegle(rappelHeureDebutRegle);
            user.setRappelHeureFinRegle(rappelHeureFinRegle);
            user.setRappelHeureFertinite(rappelHeureChanceGrossesse);
            user.setRappelHeurePilule(rappelHeurePilule);

        }catch (Exception e){e.printStackTrace();}
    }

    void getVersionApp(){
        // Uses the cache key "versionApp", so the error path can fall back to the last good reply.
        final CacheHelper cacheHelper=new CacheHelper();
        String url=getString(R.string.url)+getString(R.string.api_mobile)+"versionApp";
        StringRequest request=new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        cacheHelper.printInCache("versionApp",response);
                        setVersionApp(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        String cache=cacheHelper.getCache("versionApp");
                        setVersionApp(cache);
                    }
                }
        );
        AppController.getInstance().getRequestQueue().add(request);
    }

    /**
     * Expects results to hold version_app and obligatoire. Only the exact string "1" marks the
     * version as mandatory.
     */
    void setVersionApp(String response){
        try{
            // Null or unparsable text, for example when there is no cache after a failed request,
            // ends in the catch with no change.
            Log.e("response",response);
            JSONObject jsonObject=new JSONObject(response);
            JSONObject object=jsonObject.getJSONObject("results");
            String versionApp=object.getString("version_app");
            String version_obligatoire=object.getString("obligatoire");

            boolean obligatoire=version_obligatoire.equals("1");
            MiseAJour.setMiseAJour(getApplicationContext(),obligatoire,versionApp);

            // Re-checked after storing, so a mandatory version from this reply, or from the cache,
            // closes the activity at once.
            if(MiseAJour.isUpdateObligatoir(getApplicationContext())){
                MiseAJour.redirectObligatoirActivity(getApplicationContext());
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pulls the user's regle list from the server and, only when status is true, replaces the
     * local table with it.
     */
    public static void getBD(final Context context){

        if(ApplicationActivity.isConnected(context)) {
            // The code comes from the User singleton, so setUser or a login must have filled it
            // for the query to name the right client.
            String action = "regleUser?code_client=" + User.getUser().getCodeClient();
            String url = context.getString(R.string.url) + context.getString(R.string.api_mobile) + action;
            StringRequest stringRequest = new StringRequest(
                    Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("getBD", "bd=" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getBoolean("status")) {
                                    JSONArray listeRegle = jsonObject.getJSONArray("results");
                                    synchroniserBase(listeRegle, context);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }
            );
            AppController.getInstance().getRequestQueue().add(stringRequest);
        }
    }

    /**
     * Sends all local regle rows as one JSON string in the form field "regles", next to
     * code_client. A reply with status true then becomes the new local table.
     */
    public static void sendBD(final Context context){
        if(!isConnected(context)) return;

        // Built once, before the request is queued, so rows added after this call are not part of
        // the upload.
        final String listeRegle=arrayFromBase(context);

        String action = context.getString(R.string.api_mobile);
        String url = context.getString(R.string.url) + action+"updateRegle";
        Log.e("url",url);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e("response", response);
                            JSONObject jsonObject=new JSONObject(response);
                            if(jsonObject.getBoolean("status")){
                                JSONArray listeRegle=jsonObject.getJSONArray("results");
                                synchroniserBase(listeRegle,context);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                User user=User.getUser();
                Map<String, String> params = new HashMap<>();
                params.put("code_client", user.getCodeClient());
                params.put("regles", listeRegle);
                Log.e("params",params.toString());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Deletes every local row first, then inserts each server row. A row that fails to parse is
     * skipped and the others are still inserted.
     */
    private static void synchroniserBase(JSONArray listeRegles, Context context) {
        BDD bdd=new BDD(context);
        bdd.removeAllRegle();
        for(int i=0;i<listeRegles.length();i++){
            try {
                JSONObject regleJSON = listeRegles.getJSONObject(i);
                // Incoming keys are date_insert and date_update, while arrayFromBase sends
                // dateInsert and dateModif. The two directions use different names.
                String dateDebut=regleJSON.getString("dateDebut");
                // The periods come as strings: "5" and "28" become 5 and 28, and a non-numeric
                // value throws NumberFormatException, which skips that row.
                int periodeRegle=Integer.parseInt(regleJSON.getString("periodeRegle"));
                int  periodeCycle=Integer.parseInt(regleJSON.getString("periodeCycle"));
                String dateInsert=regleJSON.getString("date_insert");
                String dateModif=regleJSON.getString("date_update");
                bdd.insertRegle(new Regle(dateDebut,periodeRegle,periodeCycle,dateInsert,dateModif,1));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //---> Tous les régles de la base locale
    private static String arrayFromBase(Context context) {
        Vector<Regle> listeRegle=new BDD(context).getAllRegle();
        JSONArray jsonArray=new JSONArray();
        for(int i=0;i<listeRegle.size();i++){
            Regle regle = listeRegle.get(i);
            try {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("id",regle.getId());
                jsonObject.put("dateDebut",regle.getDateDebut());
                jsonObject.put("periodeRegle",regle.getPeriodeRegle());
                jsonObject.put("periodeCycle",regle.getPeriodeCycle());
                jsonObject.put("dateInsert",regle.getDateInsert());
                jsonObject.put("dateModif",regle.getDateModif());
                jsonArray.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return jsonArray.toString();
    }

    /**
     * True when the preference under code_user_pref holds a non-empty user code; an absent key
     * reads as "" and gives false. Network state is not checked.
     */
    public static boolean isConnected(Context context){
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
        String codeClient=sp.getString(context.getString(R.string.code_user_pref), "");
        return codeClient.length()!=0;
    }

    /**
     * Uses a full match of Android's email pattern, so surrounding spaces make it false.
     */
    public final boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    void hideKeyboars(View view){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //---> FCM
    public String getRegId(){
        // The token can be null if Firebase has not generated one yet.
        return FirebaseInstanceId.getInstance().getToken();
    }
    /**
     * Subscribes to the "allPhone" topic now and again on each local "registrationComplete"
     * broadcast.
     */
    void registerBroadcastNotification(){
        FirebaseApp.initializeApp(getApplicationContext());
        FirebaseMessaging.getInstance().subscribeToTopic("allPhone");
        BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver also hears "pushNotification", but only "registrationComplete"
                // triggers anything.
                if(intent.getAction().equals("registrationComplete")){
                    FirebaseMessaging.getInstance().subscribeToTopic("allPhone");
                }
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver,new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver,new IntentFilter("pushNotification"));
    }

    /**
     * Logs the Base64 form of the SHA digest of each signing certificate of this package.
     */
    public void printHashKey(Context pContext) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends each logged key with a newline.
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i("log", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // These ids belong to subclasses' layouts that set this activity as their click listener.
        switch (v.getId()){
            case R.id.textInscription:
                startActivity(new Intent(getApplicationContext(),InscriptionEtape1Activity.class));
                break;

            case R.id.textPswOublie:
                startActivity(new Intent(getApplicationContext(),ForgetPswActivity.class));
                break;
            case R.id.btnRetour: finish();
                break;

        }
    }

    /* Analitycs */
    public void setScreenNameAnalitycs(String screenName){
        Tracker mTracker = AppController.getInstance().getTracker(AppController.TrackerName.APP_TRACKER);
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so Analytics can track the activity's visible
        // span.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}

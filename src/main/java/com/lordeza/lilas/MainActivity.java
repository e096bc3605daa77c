/*
 * Splash screen that refreshes cached server data and then hands off to ConnexionActivity.
 * onCreate always starts the produitAlert request, whose reply is written into default
 * SharedPreferences; on error the cached copy is used instead. If the device is online it then
 * fetches the stored user's profile, and otherwise it runs the Chargement delay task. Every route
 * ends by starting ConnexionActivity with bundleNotification as extras and finishing this
 * activity. Replies are saved through CacheHelper under their request path, so a failed request
 * can fall back to the last good reply.
 */
package com.lordeza.lilas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lordeza.model.User;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ApplicationActivity {
    /**
     * Created in every onCreate, whether or not it is executed, so onDestroy can always cancel it.
     */
    Chargement chargement;
    /**
     * Extras forwarded to ConnexionActivity. It holds the launch extras only when they carry
     * "content_notification", otherwise an empty Bundle, so putExtras never receives null.
     */
    Bundle bundleNotification;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getCacheDir();

        bundleNotification = getIntent().getExtras();
        if (bundleNotification==null || bundleNotification.containsKey("content_notification")==false)
            bundleNotification= new Bundle();

        chargement= new Chargement();

        loadProduitAlert();

        // When online, navigation waits for the profile request in loadUser; when offline,
        // Chargement opens the login screen after its delay. The produitAlert request above runs
        // in both cases and does not hold up navigation.
        if(isConnected(getApplicationContext())) {
            loadUser();

        }else
            chargement.execute();

        setScreenNameAnalitycs("splash screen");
    }

    void loadProduitAlert(){
        String url = getString(R.string.url) + getString(R.string.api_mobile) + "produitAlert";
        Log.e("url", url);
        final CacheHelper cacheHelper = new CacheHelper();
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                setProduitAlert(response);
                cacheHelper.printInCache("produitAlert", response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On failure the last successful reply stored under the same "produitAlert" key is
                // replayed; if that text does not parse, setProduitAlert's catch leaves the
                // preferences as they were.
                String responseCached = cacheHelper.getCache("produitAlert");
                setProduitAlert(responseCached);
            }
        });
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Expects {"status": true, "results": [...]}. Each entry with type "1" writes code_produit and
     * titre to the *_debut keys, and type "2" writes them to the *_fin keys; other types are
     * ignored. A later entry of the same type overwrites an earlier one, so two type "1" rows keep
     * only the second's values. Nothing is committed if status is false or any step throws, since
     * commit runs only after the whole loop.
     */
    void setProduitAlert(String response){

        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            JSONObject result = new JSONObject(response);
            if (result.getBoolean("status")) {
                JSONArray array = result.getJSONArray("results");
                for (int i = 0 ; i < array.length() ; i++) {
                    JSONObject vObj = array.getJSONObject(i);

                    if(vObj.getString("type").equals("1")){
                        editor.putString(getString(R.string.code_produit_debut), vObj.getString("code_produit"));
                        editor.putString(getString(R.string.titre_produit_debut), vObj.getString("titre"));
                    }else if(vObj.getString("type").equals("2")){
                        editor.putString(getString(R.string.code_produit_fin), vObj.getString("code_produit"));
                        editor.putString(getString(R.string.titre_produit_fin), vObj.getString("titre"));
                    }
                }
                editor.commit();
            }

        } catch (Exception e) {
        }
    }

    void loadUser(){
        Context context=getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored user code is appended to the path, e.g. code "42" gives
        // "profilUser/code_user/42"; with no stored code the path ends in "/". The same action
        // string is the cache key, so each user code has its own cached profile.
        final String action="profilUser/code_user/"+ prefs.getString(context.getString(R.string.code_user_pref),"");
        final String url = getString(R.string.url) + getString(R.string.api_mobile)+action;
        Log.e("url", url);
        final CacheHelper cacheHelper = new CacheHelper();
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                setUser(response);
                cacheHelper.printInCache(action, response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A user already in memory with a client code goes straight to ConnexionActivity;
                // otherwise the cached profile for this action is replayed through setUser, which
                // navigates as well.
                User user=User.getUser();
                if(user!= null && user.getCodeClient()!= null ){
                    Intent intent= new Intent(getApplicationContext(), ConnexionActivity.class);
                    intent.putExtras(bundleNotification);
                    startActivity(intent);
                    finish();
                }else {

                    String responseCached = cacheHelper.getCache(action);
                    setUser(responseCached);
                }
            }
        });
        AppController.getInstance().addToRequestQueue(strReq);
    }
    /**
     * Handles both live and cached profile replies. A status of true passes the parsed object to
     * the setUser(JSONObject) overload. A status of false, or text that does not parse, clears the
     * stored user code and unregisters the device through deleteMobile. Whatever the branch, it
     * then opens ConnexionActivity and finishes, ending the online path.
     */
    void setUser(String response){

        try
        {
            JSONObject result = new JSONObject(response);
            if (result.getBoolean("status")) {
                setUser(result);
            }else{
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString(getString(R.string.code_user_pref),"");
                editor.commit();
                deleteMobile();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString(getString(R.string.code_user_pref),"");
            editor.commit();
            deleteMobile();
        }
        Intent intent= new Intent(getApplicationContext(), ConnexionActivity.class);
        intent.putExtras(bundleNotification);
        startActivity(intent);
        finish();
    }
    /**
     * Posts the current Firebase token as "reg_id" to deleteMobile. Success and error responses
     * are both ignored apart from logging. Without a token there is no device to unregister.
     */
    void deleteMobile() {
        final String reg_id = FirebaseInstanceId.getInstance().getToken();
        if (reg_id == null || reg_id.length() == 0) {
            return;
        }
        String url = getString(R.string.url) + getString(R.string.api_mobile) + "deleteMobile";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body; reg_id is the final value
                // captured after the empty check above.
                Map<String, String> params = new HashMap<String, String>();
                params.put("reg_id",reg_id);
                Log.e("params", params.toString());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    @Override
    public void onDestroy() {
        // Cancelling a pending Chargement makes onPostExecute skip navigation, so a destroyed
        // splash does not open the login screen.
        chargement.cancel(true);
        super.onDestroy();
        finish();
    }

    // Offline splash delay: about 3 seconds before opening the login screen
    public class Chargement extends AsyncTask<Void,Integer,Object> {
        /**
         * Counts from 0 to 100, one step per 30 ms sleep: 100 steps times 30 ms.
         */
        int myProgress=0;

        protected Object doInBackground(Void... params) {
            while (myProgress < 100) {
                myProgress++;
                publishProgress(myProgress);
                SystemClock.sleep(30);
            }

            return null;

        }
        protected void onPreExecute() {
            // Resets the counter so each run performs the full 100 steps.
            myProgress = 0;

        }
        protected void onPostExecute(Object result) {
            if (!isCancelled()){
                Intent intent= new Intent(getApplicationContext(), ConnexionActivity.class);
                intent.putExtras(bundleNotification);
                startActivity(intent);
                finish();
            }
        }
        protected void onProgressUpdate(Integer... values) {

        }
    }
}

/*
 * Re-arms five daily reminder alarms (period start, period end, ovulation, fertility, pill) from
 * the user profile when a broadcast arrives. onReceive queues a profile download. If a user code
 * is stored, it fills the shared User from the cached profile when that User has no client code,
 * then calls the five start methods. Each start method turns a stored "H:mm" time into the next
 * moment that time occurs, calls stopRappelByChamp, and sets a one-shot wake-up alarm that starts
 * ReminderAlarmService with a type extra. Both setUser overloads write the parsed profile into the
 * object User.getUser() returns, which the start methods read through the user field.
 */
package com.lordeza.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;
import com.lordeza.model.User;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;
import com.lordeza.services.ReminderAlarmService;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmBootReceiver extends BroadcastReceiver {
    /**
     * Evaluated when the receiver instance is created, before onReceive runs; every start method
     * reads its reminder hour from this object.
     */
    User user = User.getUser();
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        SharedPreferences  preferences= PreferenceManager.getDefaultSharedPreferences(context);
        // loadUser only queues a network request; the profile fetched here is applied later, when
        // the response arrives.
        loadUser(context);
        // The stored code both gates the scheduling and forms the cache key; the empty default
        // means no user, and then onReceive changes no alarm.
        String user_pref = preferences.getString(context.getString(R.string.code_user_pref), "");
        if (!(user_pref.equals(""))) {
            // The user singleton is empty in a new process, so the alarms are armed from the
            // cached profile, keyed by the stored user code.
            if (user.getCodeClient() == null) {
                // If the cached entry isn't valid JSON with a true status, the user keeps its
                // current fields, and heureRappel maps a null or empty hour to the default time.
                setUser(new CacheHelper().getCache("profilUser/code_user/" + user_pref), context);
            }
            // The alarms are set now from whatever the user holds. When the queued request
            // answers, onResponse updates the user and the cache but calls no start method, so new
            // hours apply only on a later run.
            startAlarmDebutRegle(context);
            startAlarmFinRegle(context);
            startAlarmOvulation(context);
            startAlarmFertinite(context);
            startAlarmPilule(context);

        }
    }

    /**
     * Maps a profile field name to its start method, using the same names stopRappelByChamp
     * accepts. Any other name, including one in a different case, does nothing, and a null name
     * throws.
     */
    public void startRappelByChamps(String champ,Context context){
        if (champ.equals("debut_regle")){startAlarmDebutRegle(context);}
        else  if (champ.equals("fin_regle")){startAlarmFinRegle(context);}
        else  if (champ.equals("jour_ovulation")){startAlarmOvulation(context);}
        else  if (champ.equals("chance_grossesse")){startAlarmFertinite(context);}
        else  if (champ.equals("rappel_pilule")){startAlarmPilule(context);}

    }

    /**
     * The stored reminder time, or the default one for a null or empty time, as the reminder
     * screen shows it.
     */
    public String heureRappel(String rappelHeure, Context context){
        if (rappelHeure == null || rappelHeure.equals("")) return context.getString(R.string.heure_Rappel_default);
        return rappelHeure;
    }

    /**
     * Example: at 20:15 with a stored "08:30", the calendar is set to 08:30:00 today, which is
     * before now, so one day is added and the alarm is due tomorrow at 08:30; with "21:00" it
     * stays today. The other four start methods follow the same steps with their own hour, type
     * extra and request code.
     */
    private  void startAlarmPilule(Context context){
        Calendar calendar = Calendar.getInstance();
        // The reminder time must be "H:mm" or "HH:mm", or null or empty for the default. A value
        // with no colon or a non-numeric part throws here, and nothing in this class catches it.
        String heure[]= heureRappel(user.getRappelHeurePilule(), context).split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(heure[0])); // At the hour you wanna fire
        calendar.set(Calendar.MINUTE, Integer.parseInt(heure[1])); // Particular minute
        calendar.set(Calendar.SECOND, 0); // particular second – you can skip this otherwise
        if(calendar.before(Calendar.getInstance())) { calendar.add(Calendar.DAY_OF_YEAR, 1);  } // if you're passing the time you wanna fire on, means you want it the next day
        stopRappelByChamp("rappel_pilule",context);
        Log.d(getClass().getSimpleName(), "Setting alarm!!");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, ReminderAlarmService.class);
        alarmIntent.putExtra("type", "rappel_pilule");

        // Extras don't count when PendingIntents are compared, so the request code is what keeps
        // the five reminders apart; FLAG_UPDATE_CURRENT refreshes the type extra of an existing
        // one.
        PendingIntent alarmService =PendingIntent.getService(context, HomeActivity.ID_ALARM_PILULE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // set fires once and doesn't repeat; setting an equal PendingIntent again replaces the
        // earlier alarm for this reminder rather than adding a second one.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmService);
    }
    private  void startAlarmFertinite(Context context){
        Calendar calendar = Calendar.getInstance();
        String heure[]= heureRappel(user.getRappelHeureFertinite(), context).split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(heure[0])); // At the hour you wanna fire
        calendar.set(Calendar.MINUTE, Integer.parseInt(heure[1])); // Particular minute
        calendar.set(Calendar.SECOND, 0); // particular second – you can skip this otherwise
        if(calendar.before(Calendar.getInstance())) { calendar.add(Calendar.DAY_OF_YEAR, 1);  } // if you're passing the time you wanna fire on, means you want it the next day
        stopRappelByChamp("chance_grossesse",context);
        Log.d(getClass().getSimpleName(), "Setting alarm!!");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, ReminderAlarmService.class);
        // The type extra here is "rappel_fertinite", while the field name passed to
        // stopRappelByChamp is "chance_grossesse"; the type extras and the field names are
        // separate vocabularies.
        alarmIntent.putExtra("type", "rappel_fertinite");
        PendingIntent alarmService =PendingIntent.getService(context, HomeActivity.ID_ALARM_FERTINITE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmService);
    }
    private void startAlarmOvulation(Context context){
        Calendar calendar = Calendar.getInstance();
        String heure[]= heureRappel(user.getRappelHeureOvulation(), context).split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(heure[0])); // At the hour you wanna fire
        calendar.set(Calendar.MINUTE, Integer.parseInt(heure[1])); // Particular minute
        calendar.set(Calendar.SECOND, 0); // particular second – you can skip this otherwise
        if(calendar.before(Calendar.getInstance())) { calendar.add(Calendar.DAY_OF_YEAR, 1);  }
        stopRappelByChamp("jour_ovulation",context);
        Log.d(getClass().getSimpleName(), "Setting alarm!!");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, ReminderAlarmService.class);
        alarmIntent.putExtra("type", "rappel_ovulation");
        PendingIntent alarmService =PendingIntent.getService(context, HomeActivity.ID_ALARM_OVULATION, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmService);
    }

    private void startAlarmFinRegle(Context context){
        Calendar calendar = Calendar.getInstance();
        String heure[]= heureRappel(user.getRappelHeureFinRegle(), context).split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(heure[0])); // At the hour you wanna fire
        calendar.set(Calendar.MINUTE, Integer.parseInt(heure[1])); // Particular minute
        calendar.set(Calendar.SECOND, 0); // particular second – you can skip this otherwise
        if(calendar.before(Calendar.getInstance())) { calendar.add(Calendar.DAY_OF_YEAR, 1);  } // if you're passing the time you wanna fire on, means you want it the next day
        stopRappelByChamp("fin_regle",context);
        Log.d(getClass().getSimpleName(), "Setting alarm!!");
        Log.e("éééé",  calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.DAY_OF_MONTH) + " ");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, ReminderAlarmService.class);
        alarmIntent.putExtra("type", "rappel_fin_regle");
        PendingIntent alarmService =PendingIntent.getService(context, HomeActivity.ID_ALARM_FIN_REGLE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmService);
    }
    private void startAlarmDebutRegle(Context context){
        Calendar calendar = Calendar.getInstance();
        String heure[]= heureRappel(user.getRappelHeureDebutRegle(), context).split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(heure[0])); // At the hour you wanna fire
        calendar.set(Calendar.MINUTE, Integer.parseInt(heure[1])); // Particular minute
        calendar.set(Calendar.SECOND, 0); // particular second – you can skip this otherwise
        // On 31 December the add moves the date to 1 January of the next year, because
        // Calendar.add carries into the larger fields.
        if(calendar.before(Calendar.getInstance())) { calendar.add(Calendar.DAY_OF_YEAR, 1);  } // if you're passing the time you wanna fire on, means you want it the next day
        stopRappelByChamp("debut_regle",context);
        Log.d(getClass().getSimpleName(), "Setting alarm!!");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, ReminderAlarmService.class);
        alarmIntent.putExtra("type", "rappel_debut_regle");
        PendingIntent alarmService =PendingIntent.getService(context, HomeActivity.ID_ALARM_DEBUT_REGLE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmService);
    }
    /**
     * Cancels the broadcast alarm with the "com.lordeza.receiver.ALARM" action whose request code
     * matches the given field name. Names not listed in the switch cancel nothing.
     */
    public  void stopRappelByChamp(String champ,Context context){
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching uses the action and ignores extras, so each case reaches one
        // reminder only through its request code from HomeActivity.
        Intent intent = new Intent("com.lordeza.receiver.ALARM");

        switch (champ) {
            case "debut_regle":
                // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and makes a new
                // one. am.cancel removes alarms set with an equal PendingIntent, and cancelling
                // the sender then invalidates the new one so it isn't left registered; each case
                // repeats these steps.
                PendingIntent sender1 = PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_DEBUT_REGLE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(sender1);
                sender1.cancel();
                break;
            case "fin_regle":
                PendingIntent sender2 = PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_FIN_REGLE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(sender2);
                sender2.cancel();
                break;
            case "jour_ovulation":
                PendingIntent sender3 = PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_OVULATION, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(sender3);
                sender3.cancel();
                break;
            case "chance_grossesse":
                PendingIntent sender4= PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_FERTINITE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(sender4);
                sender4.cancel();
                break;
            case "rappel_pilule":
                PendingIntent sender5 = PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_PILULE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(sender5);
                sender5.cancel();

                break;
            // Any other name, such as a "rappel_" type extra, falls through without cancelling
            // anything.
            default:

        }

    }

    /**
     * The action doubles as the cache key, the same one onReceive reads: code "U12" gives
     * "profilUser/code_user/U12", appended after the url and api_mobile resources. With no stored
     * code the request still goes out, for a path ending in "code_user/".
     */
    void loadUser(final Context context) {
        String url, action = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        action = "profilUser/code_user/" + preferences.getString(context.getString(R.string.code_user_pref), "");
        url = context.getString(R.string.url) + context.getString(R.string.api_mobile) + action;
        Log.e("url", url);
        final String finalAction = action;
        final CacheHelper cacheHelper = new CacheHelper();
        // The request runs asynchronously on the app's Volley queue, so loadUser returns before
        // either listener runs.
        StringRequest StringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw response is written to the cache even when its status is false
                        // or it can't be parsed, so a later cache fallback may read such a body.
                        setUser(response, context);
                        cacheHelper.printInCache(finalAction, response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // fall back to the cached profile when no user is loaded yet
                        User u = User.getUser();
                        // A user already holding a client code is kept as is, so a failed refresh
                        // doesn't overwrite it with cached data.
                        if (u == null || u.getCodeClient() == null) {
                            String content = cacheHelper.getCache(finalAction);
                            setUser(content, context);
                        }

                    }
                }
        );

        AppController.getInstance().addToRequestQueue(StringRequest);
    }

    /**
     * Only a JSON body whose "status" is true reaches the field copy. Malformed text or a missing
     * status ends in the catch and leaves the user unchanged; the context argument isn't read.
     */
    void setUser(String response, Context c) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("status");
            if (success) {
                setUser(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUser(JSONObject jsonObject) {
        try {
            // Only the first entry of "results" is used; an empty or missing array throws into the
            // catch.
            JSONArray results = jsonObject.getJSONArray("results");
            JSONObject res = results.getJSONObject(0);

            // Every key is read before any setter runs, so one missing key throws before the user
            // is touched, and the profile is updated all or nothing. getString returns a JSON null
            // as the text "null", not as Java null.
            String code_user = res.getString("code_utilisateur");
            String email = res.getString("email");
            String nom = res.getString("nom");
            String prenom = res.getString("prenom");
            String num = res.getString("telephone");
            String date_naiss = res.getString("date_naissance");
            String region = res.getString("region");

            String id_facebook = res.getString("id_facebook");
            String choix_util = res.getString("choix_utilisation");
            String date_regle = res.getString("date_regle");
            String nb_jour_regle = res.getString("nb_jour_regle");
            String nb_jour_cycle = res.getString("nb_jour_cycle");

            String image = res.getString("image");

            String debut_regle = res.getString("debut_regle");
            String fin_regle = res.getString("fin_regle");
            String jour_ovulation = res.getString("jour_ovulation");
            String chance_grossesse = res.getString("chance_grossesse");
            String rappel_pilule = res.getString("rappel_pilule");
            String mode_grossesse = res.getString("mode_grossesse");
            String codePin = res.getString("codePin");

            String rappelHeureDebutRegle = res.getString("rappelHeureDebutRegle");
            String rappelHeureFinRegle = res.getString("rappelHeureFinRegle");
            String rappelHeureOvulation = res.getString("rappelHeureOvulation");
            String rappelHeureFertinite = res.getString("rappelHeureFertinite");
            String rappelHeurePilule  = res.getString("rappelHeurePilule");

            // This local shadows the user field; the setters write into the object User.getUser()
            // returns.
            User user = User.getUser();
            user.setCodeClient(code_user);
            user.setEmail(email);
            user.setNom(nom);
            user.setPrenom(prenom);
            user.setTelephone(num);
            user.setDateNaissance(date_naiss);
            user.setRegion(region);
            user.setIdFacebook(id_facebook);
            user.setChoixUtilisation(choix_util);
            user.setDateRegle(date_regle);
            user.setNbJourRegle(nb_jour_regle);
            user.setNbJourCycle(nb_jour_cycle);

            user.setImage(image);

            user.setDebutRegle(debut_regle);
            user.setFinRegle(fin_regle);
            user.setJourOvulation(jour_ovulation);
            user.setChanceGrossesse(chance_grossesse);
            user.setRappelPilule(rappel_pilule);
            user.setModeGrossesse(mode_grossesse);
            user.setCodePin(codePin);

            // These hours are the strings the start methods split on ":" and parse as hour and
            // minute.
            user.setRappelHeureOvulation(rappelHeureOvulation);
            user.setRappelHeureDebutRegle(rappelHeureDebutRegle);
            user.setRappelHeureFinRegle(rappelHeureFinRegle);
            user.setRappelHeureFertinite(rappelHeureFertinite);
            user.setRappelHeurePilule(rappelHeurePilule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

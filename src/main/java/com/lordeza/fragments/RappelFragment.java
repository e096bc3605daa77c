/*
 * Shows five reminder switches with a time row under each, draws them from the shared user object
 * and sends every change to the server. onCreateView wires the rows and calls setView, which sets
 * the switches and rows from user and only then attaches the check listeners. A toggle goes
 * through onCheckedChanged, which shows or hides the row and calls saveInformation; a failed save
 * redraws from user, so the switch goes back on screen. Tapping a row opens a time picker. The
 * chosen time is stored on user, the reminder is restarted through AlarmBootReceiver, and the time
 * is saved to the server the same way.
 */
package com.lordeza.fragments;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lordeza.lilas.R;
import com.lordeza.objet.AppController;
import com.lordeza.receiver.AlarmBootReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The keys debut_regle, fin_regle, jour_ovulation, chance_grossesse and rappel_pilule each tie one
 * switch to its user flag, its time row and the champs value sent by saveInformation.
 */
public class RappelFragment extends BaseFragment implements Switch.OnCheckedChangeListener,View.OnClickListener{

    /**
     * Root of the inflated layout; every view lookup and popup in this class goes through it, so
     * onCreateView must set it before any other method runs.
     */
    View myFragmentView;

    Switch switchDebutRegle,switchFinRegle,switchJourOvulation,switchChanceGrossesse,switchRappelPilule;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_rappel,container, false);

        TextView titre = myFragmentView.findViewById(R.id.txtLibelleMenu);
        titre.setText(getString(R.string.rappels_personnalise));

        switchDebutRegle = (Switch) myFragmentView.findViewById(R.id.switchDebutRegle);
        switchFinRegle = (Switch) myFragmentView.findViewById(R.id.switchFinRegle);
        switchJourOvulation = (Switch) myFragmentView.findViewById(R.id.switchJourOvulation);
        switchChanceGrossesse = (Switch) myFragmentView.findViewById(R.id.switchChanceGrossesse);
        switchRappelPilule = (Switch) myFragmentView.findViewById(R.id.switchRappelPilule);

        // Each time row sends its tap to onClick, which picks the picker to open by the row's id.
        myFragmentView.findViewById(R.id.layHeureDebutRegle).setOnClickListener(this);
        myFragmentView.findViewById(R.id.layHeurePilule).setOnClickListener(this);
        myFragmentView.findViewById(R.id.layHeureFertinite).setOnClickListener(this);
        myFragmentView.findViewById(R.id.layHeureOvulation).setOnClickListener(this);
        myFragmentView.findViewById(R.id.layHeureFinRegle).setOnClickListener(this);

        // Must come after the five switches are found above, since setView uses all of them.
        setInformation();

        myFragmentView.findViewById(R.id.btnRetour).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.btnRetour).setOnClickListener(this);

        setScreenNameAnalitycs("Rappels personnalise");

        return myFragmentView;
    }

    void setInformation(){
        setView();
    }

    /**
     * Redraws all five switches and rows from user. Each flag is a numeric string and only 1 turns
     * its switch on, so "0" or "2" both leave it off; a non-numeric flag makes parseInt throw.
     * Callers running this while listeners are attached must first call disableListnerSwitch, or
     * the setChecked calls below would reach onCheckedChanged and send new saves.
     */
    void  setView(){

        int debutRegle = Integer.parseInt(user.getDebutRegle());
        int finRegle = Integer.parseInt(user.getFinRegle());
        int jourOvulation = Integer.parseInt(user.getJourOvulation());
        int chanceGrossesse = Integer.parseInt(user.getChanceGrossesse());
        int rappelPilule = Integer.parseInt(user.getRappelPilule());

        // Each switch is forced off with its row hidden first, so the screen ends in the stored
        // state whatever it showed before; it is turned back on only when its flag is 1.
        switchDebutRegle.setChecked(false);
        visibilityHeure(null, myFragmentView.findViewById(R.id.layHeureDebutRegle),false,null);
        if(debutRegle == 1){
            switchDebutRegle.setChecked(true);
            visibilityHeure("debut_regle", myFragmentView.findViewById(R.id.layHeureDebutRegle),true,user.getRappelHeureDebutRegle());
        }
        switchFinRegle.setChecked(false);
        visibilityHeure(null, myFragmentView.findViewById(R.id.layHeureFinRegle),false,null);
        if(finRegle == 1){
            switchFinRegle.setChecked(true);
            visibilityHeure("fin_regle",myFragmentView.findViewById(R.id.layHeureFinRegle), true,user.getRappelHeureFinRegle());
        }
        switchJourOvulation.setChecked(false);
        visibilityHeure(null, myFragmentView.findViewById(R.id.layHeureOvulation),false,null);
        if(jourOvulation == 1){
            switchJourOvulation.setChecked(true);
            visibilityHeure("jour_ovulation",myFragmentView.findViewById(R.id.layHeureOvulation), true,user.getRappelHeureOvulation());
        }
        switchChanceGrossesse.setChecked(false);
        visibilityHeure(null, myFragmentView.findViewById(R.id.layHeureFertinite),false,null);
        if(chanceGrossesse == 1){
            switchChanceGrossesse.setChecked(true);
            visibilityHeure("chance_grossesse",myFragmentView.findViewById(R.id.layHeureFertinite), true,user.getRappelHeureFertinite());
        }
        switchRappelPilule.setChecked(false);
        visibilityHeure(null, myFragmentView.findViewById(R.id.layHeurePilule),false,null);
        if(rappelPilule == 1){
            switchRappelPilule.setChecked(true);
            visibilityHeure("rappel_pilule",myFragmentView.findViewById(R.id.layHeurePilule), true,user.getRappelHeurePilule());
        }

        // Attached last so that none of the setChecked calls above reach onCheckedChanged.
        switchDebutRegle.setOnCheckedChangeListener(this);
        switchFinRegle.setOnCheckedChangeListener(this);
        switchJourOvulation.setOnCheckedChangeListener(this);
        switchChanceGrossesse.setOnCheckedChangeListener(this);
        switchRappelPilule.setOnCheckedChangeListener(this);
    }

    /**
     * Posts one field change to the updateAlertUser endpoint as the form params code_user, champs
     * and status. For the five switch keys, status is "1" or "0" and the user flag changes only
     * after a reply that parses as JSON. For the time keys sent from onClick, the switch in
     * onResponse matches no case, so user is not changed here.
     */
    void saveInformation(final String champs, final String status){
        String url = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "updateAlertUser";
        StringRequest stringRequestPost = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject reponseApi = null;
                try {
                    // A reply that is not JSON throws here, before any flag is changed, and goes
                    // to the catch below.
                    reponseApi = new JSONObject(response);
                    switch (champs){
                        case "debut_regle": user.setDebutRegle(status); break;
                        case "fin_regle": user.setFinRegle(status); break;
                        case "jour_ovulation": user.setJourOvulation(status); break;
                        case "chance_grossesse": user.setChanceGrossesse(status); break;
                        case "rappel_pilule": user.setRappelPilule(status); break;
                    }

                    // If the reply parses but has no "message" key, the flag above has already
                    // been changed. The catch then redraws with the new state rather than the old
                    // one.
                    // If the user left before the reply, there is no screen left to tell.
                    if (getView() == null) return;
                    showMessagePopup(myFragmentView,reponseApi.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getView() == null) return;
                    // Listeners come off before setView so its setChecked calls send no further
                    // save; setView puts them back at its end. Because user still holds the old
                    // flag, the switch returns to where it was before the tap.
                    disableListnerSwitch();
                    setView();
                    showMessagePopup(myFragmentView,getString(R.string.erreur_serveur));
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors take the same path as an unreadable reply: redraw from
                // user, then show the generic server error.
                error.printStackTrace();
                if (getView() == null) return;
                disableListnerSwitch();
                setView();
                showMessagePopup(myFragmentView,getString(R.string.erreur_serveur));
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley reads these when it writes the request body, using the champs and status
                // captured from saveInformation's arguments.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("code_user",user.getCodeClient());
                params.put("champs",champs);
                params.put("status",status);
                Log.e("params",params.toString());
                return params;
            }
        };
        // Uses the app-wide Volley queue. The callbacks above run later on the main thread,
        // possibly after the fragment's view is gone, which is why each one checks getView first.
        AppController.getInstance().addToRequestQueue(stringRequestPost);
    }

    /**
     * Detaches all five check listeners; setView reattaches them when it finishes.
     */
    void disableListnerSwitch(){
        switchDebutRegle.setOnCheckedChangeListener(null);
        switchFinRegle.setOnCheckedChangeListener(null);
        switchJourOvulation.setOnCheckedChangeListener(null);
        switchChanceGrossesse.setOnCheckedChangeListener(null);
        switchRappelPilule.setOnCheckedChangeListener(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String champ = "";
        switch (buttonView.getId()){
            case R.id.switchDebutRegle: champ = "debut_regle";
                visibilityHeure("debut_regle", myFragmentView.findViewById(R.id.layHeureDebutRegle),isChecked,user.getRappelHeureDebutRegle());
                break;
            case R.id.switchFinRegle: champ = "fin_regle";
                visibilityHeure("fin_regle",myFragmentView.findViewById(R.id.layHeureFinRegle), isChecked,user.getRappelHeureFinRegle());
                break;
            case R.id.switchJourOvulation: champ = "jour_ovulation";
                visibilityHeure("jour_ovulation",myFragmentView.findViewById(R.id.layHeureOvulation), isChecked,user.getRappelHeureOvulation());
                break;
            case R.id.switchChanceGrossesse: champ = "chance_grossesse";
                visibilityHeure("chance_grossesse",myFragmentView.findViewById(R.id.layHeureFertinite), isChecked,user.getRappelHeureFertinite());
                break;
            case R.id.switchRappelPilule: champ = "rappel_pilule";
                visibilityHeure("rappel_pilule",myFragmentView.findViewById(R.id.layHeurePilule), isChecked,user.getRappelHeurePilule());
                break;
        }
        // Sends "1" for on and "0" for off, the same values setView compares against when it reads
        // the flags back.
        saveInformation(champ,isChecked?"1":"0");
    }

    /**
     * Shows or hides one time row; a shown row's child at index 1 must be a TextView, which gets
     * the time. Only the first two colon-separated parts are kept, so "21:00:00" shows as "21:00";
     * a value with no colon makes index 1 throw.
     */
    private void visibilityHeure(String champ,View view,boolean isChecked, String rappelHeure) {
        if (isChecked) {
            view.setVisibility(View.VISIBLE);
            if(rappelHeure ==null || rappelHeure.equals("") ){
                rappelHeure = getContext().getString(R.string.heure_Rappel_default);
            }
            String[] heure_minut = rappelHeure.split(":");
            rappelHeure = heure_minut[0] + ":" + heure_minut[1];
            ((TextView) ((RelativeLayout) view).getChildAt(1)).setText(rappelHeure);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {
        // The base handler runs for every click, btnRetour included, which matches none of the
        // cases below.
        super.onClick(view);
        // A new receiver for each click, kept by the picker callback to stop and restart the
        // reminder once a time is chosen.
        final AlarmBootReceiver alarmBootReceiver = new AlarmBootReceiver();
        switch (view.getId()){
            case R.id.layHeureDebutRegle:
                // A null or empty stored time opens the dialog at the default time the row shows.
                String[] heure_minut = alarmBootReceiver.heureRappel(user.getRappelHeureDebutRegle(),getContext()).split(":");

                // The picker opens at the stored hour and minute and shows a 12-hour clock (last
                // argument false), but onTimeSet still gets hourOfDay from 0 to 23.
                TimePickerDialog timePickerDialog = new TimePickerDialog(myFragmentView.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                        // Pads hour and minute to two digits, so 7 and 5 give "07:05". That keeps
                        // the HH:MM form that is split on the colon when the row is drawn or the
                        // picker next opens.
                        String heure = "";
                        String mnt = "";
                        if(hourOfDay>9)
                            heure = hourOfDay + "";
                        else
                            heure = "0" + hourOfDay;

                        if(minute>9)
                            mnt = minute + "";
                        else
                            mnt = "0" + minute;
                        Log.e("heure_minut",heure+":"+mnt);
                        // Stored before the save below, which reads the new value back from user.
                        user.setRappelHeureDebutRegle(heure+":"+mnt);
                        Log.e("heure_minuteUser",user.getRappelHeureDebutRegle());
                        ((TextView) ((RelativeLayout) view).getChildAt(1)).setText(user.getRappelHeureDebutRegle());

                        // The reminder for this key is stopped before it is started again.
                        alarmBootReceiver.stopRappelByChamp("debut_regle",getContext());
                        alarmBootReceiver.startRappelByChamps("debut_regle",getContext());
                        // The server gets seconds appended, e.g. "07:05:00", while user keeps
                        // "07:05". A failed save keeps the new local time and the restarted
                        // reminder, since setView redraws from user, which already holds that
                        // time.
                        saveInformation("rappelHeureDebutRegle",user.getRappelHeureDebutRegle()+":00");
                        //Faire vibrer l'alarm
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                        // Shakes this row's alarm icon as a sign that the change took effect.
                        myFragmentView.findViewById(R.id.alarmPickerDebRegle).startAnimation(shake);
                    }
                },Integer.parseInt(heure_minut[0]),Integer.parseInt(heure_minut[1]),false);
                timePickerDialog.show();
                break;
            // The next four cases repeat the first one, each with its own key, user field, server
            // field name and icon.
            case R.id.layHeureFertinite:
                String[] heure_minute = alarmBootReceiver.heureRappel(user.getRappelHeureFertinite(),getContext()).split(":");

                TimePickerDialog timePickerDialogFertinite = new TimePickerDialog(myFragmentView.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                        String heure = "";
                        String mnt = "";
                        if(hourOfDay>9)
                            heure = hourOfDay + "";
                        else
                            heure = "0" + hourOfDay;

                        if(minute>9)
                            mnt = minute + "";
                        else
                            mnt = "0" + minute;

                        user.setRappelHeureFertinite(heure+":"+mnt);

                        ((TextView) ((RelativeLayout) view).getChildAt(1)).setText(user.getRappelHeureFertinite());

                        // Key chance_grossesse goes with the layHeureFertinite row and the
                        // rappelHeureFertinite server field.
                        alarmBootReceiver.stopRappelByChamp("chance_grossesse",getContext());
                        alarmBootReceiver.startRappelByChamps("chance_grossesse",getContext());
                        saveInformation("rappelHeureFertinite",user.getRappelHeureFertinite()+":00");
                        //Faire vibrer l'alarm
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                        myFragmentView.findViewById(R.id.alarmPickerGrossesse).startAnimation(shake);
                    }
                },Integer.parseInt(heure_minute[0]),Integer.parseInt(heure_minute[1]),false);
                timePickerDialogFertinite.show();
                break;
            case R.id.layHeureFinRegle:
                String[] heure_minutFinRegle = alarmBootReceiver.heureRappel(user.getRappelHeureFinRegle(),getContext()).split(":");

                TimePickerDialog timePickerDialogFinR = new TimePickerDialog(myFragmentView.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                        String heure = "";
                        String mnt = "";
                        if(hourOfDay>9)
                            heure = hourOfDay + "";
                        else
                            heure = "0" + hourOfDay;

                        if(minute>9)
                            mnt = minute + "";
                        else
                            mnt = "0" + minute;

                        user.setRappelHeureFinRegle(heure+":"+mnt);
                        ((TextView) ((RelativeLayout) view).getChildAt(1)).setText(user.getRappelHeureFinRegle());

                        // Key fin_regle goes with the layHeureFinRegle row and the
                        // rappelHeureFinRegle server field.
                        alarmBootReceiver.stopRappelByChamp("fin_regle",getContext());
                        alarmBootReceiver.startRappelByChamps("fin_regle",getContext());
                        saveInformation("rappelHeureFinRegle",user.getRappelHeureFinRegle()+":00");
                        //Faire vibrer l'alarm
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                        myFragmentView.findViewById(R.id.alarmPickerFinRegle).startAnimation(shake);
                    }
                },Integer.parseInt(heure_minutFinRegle[0]),Integer.parseInt(heure_minutFinRegle[1]),false);
                timePickerDialogFinR.show();
                break;
            case R.id.layHeureOvulation:
                String[] heure_minuteOvulation = alarmBootReceiver.heureRappel(user.getRappelHeureOvulation(),getContext()).split(":");

                TimePickerDialog timePickerDialogOvulation = new TimePickerDialog(myFragmentView.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                        String heure = "";
                        String mnt = "";
                        if(hourOfDay>9)
                            heure = hourOfDay + "";
                        else
                            heure = "0" + hourOfDay;

                        if(minute>9)
                            mnt = minute + "";
                        else
                            mnt = "0" + minute;

                        user.setRappelHeureOvulation(heure+":"+mnt);
                        ((TextView) ((RelativeLayout) view).getChildAt(1)).setText(user.getRappelHeureOvulation());

                        // Key jour_ovulation goes with the layHeureOvulation row and the
                        // rappelHeureOvulation server field.
                        alarmBootReceiver.stopRappelByChamp("jour_ovulation",getContext());
                        alarmBootReceiver.startRappelByChamps("jour_ovulation",getContext());
                        saveInformation("rappelHeureOvulation",user.getRappelHeureOvulation()+":00");
                        //Faire vibrer l'alarm
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                        myFragmentView.findViewById(R.id.alarmPickerOvulation).startAnimation(shake);
                    }
                },Integer.parseInt(heure_minuteOvulation[0]),Integer.parseInt(heure_minuteOvulation[1]),false);
                timePickerDialogOvulation.show();
                break;
            case R.id.layHeurePilule:
                String[] heure_minutePilule = alarmBootReceiver.heureRappel(user.getRappelHeurePilule(),getContext()).split(":");

                TimePickerDialog timePickerDialogPilule = new TimePickerDialog(myFragmentView.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                        String heure = "";
                        String mnt = "";
                        if(hourOfDay>9)
                            heure = hourOfDay + "";
                        else
                            heure = "0" + hourOfDay;

                        if(minute>9)
                            mnt = minute + "";
                        else
                            mnt = "0" + minute;

                        user.setRappelHeurePilule(heure+":"+mnt);
                        ((TextView) ((RelativeLayout) view).getChildAt(1)).setText(user.getRappelHeurePilule());

                        // Key rappel_pilule goes with the layHeurePilule row and the
                        // rappelHeurePilule server field.
                        alarmBootReceiver.stopRappelByChamp("rappel_pilule",getContext());
                        alarmBootReceiver.startRappelByChamps("rappel_pilule",getContext());
                        saveInformation("rappelHeurePilule",user.getRappelHeurePilule()+":00");
                        //Faire vibrer l'alarm
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                        myFragmentView.findViewById(R.id.alarmPickerPilule).startAnimation(shake);
                    }
                },Integer.parseInt(heure_minutePilule[0]),Integer.parseInt(heure_minutePilule[1]),false);
                timePickerDialogPilule.show();
                break;
        }
    }
}

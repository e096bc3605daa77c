/*
 * Lets the user set period length, cycle length and a usage choice with three spinners. The
 * spinners are filled with fixed entries and preselected from the stored user. Pressing Save posts
 * the chosen values to the updatePref endpoint. The local user is updated only when the reply
 * reports success. Spinner positions map to values by fixed offsets: period is position+1, cycle
 * is position+21, and choice is position+1.
 */
package com.lordeza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lordeza.adapters.RegionAdapter;
import com.lordeza.lilas.R;
import com.lordeza.objet.AppController;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CycleFragment extends BaseFragment implements View.OnClickListener{

    View myFragmentView;
    Spinner spinnerJourCycle,spinnerJourRegle,spinnerChoix;
    /**
     * Each of the three lists holds JSONObjects with a single "titre" key that RegionAdapter
     * displays. The value a spinner stands for is derived from its position, not from the text.
     */
    ArrayList<JSONObject> jourCycleList = new ArrayList<>();
    ArrayList<JSONObject> jourRegleList = new ArrayList<>();
    ArrayList<JSONObject> choixList = new ArrayList<>();

    RegionAdapter jourCycleAdapter,jourRegleAdapter,choixAdapter;
    CircleImageView imgUser;
    TextView nomUser;
    /**
     * The bar stays visible until setView has applied the stored values, and it is shown again
     * while a save is running.
     */
    ProgressBar progressBar;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_cycle, container, false);

        imgUser = myFragmentView.findViewById(R.id.imgUser);
        nomUser = myFragmentView.findViewById(R.id.nomUser);
        progressBar = myFragmentView.findViewById(R.id.progressBar);
        spinnerJourCycle = myFragmentView.findViewById(R.id.spinnerJourCycle);
        spinnerJourRegle = myFragmentView.findViewById(R.id.spinnerJourRegle);
        spinnerChoix = myFragmentView.findViewById(R.id.spinnerChoix);

        jourCycleAdapter = new RegionAdapter(getActivity().getApplicationContext(),jourCycleList);
        spinnerJourCycle.setAdapter(jourCycleAdapter);
        jourRegleAdapter = new RegionAdapter(getActivity().getApplicationContext(),jourRegleList);
        spinnerJourRegle.setAdapter(jourRegleAdapter);
        choixAdapter = new RegionAdapter(getActivity().getApplicationContext(),choixList);
        spinnerChoix.setAdapter(choixAdapter);

        // The lists must be filled before setView calls setSelection, or the positions would be
        // out of range.
        setInformation();

        myFragmentView.findViewById(R.id.btnEnregistrer).setOnClickListener(this);

        setScreenNameAnalitycs("Cycle et ovulation");

        return myFragmentView;
    }
    void setInformation(){
        jourCycleList.clear();
        jourRegleList.clear();
        choixList.clear();

        try{

            // This gives 12 entries, where position i means i+1 days: "1 jour", then "2 jours" up
            // to "12 jours".
            for(int i=0; i<12;i++){
                JSONObject obj = new JSONObject();
                String jour = (i+1)+" jours";
                if(i==0){
                    jour = (i+1)+" jour";
                }
                obj.put("titre",jour);
                jourRegleList.add(obj);
            }
            jourRegleAdapter.notifyDataSetChanged();

            // This gives 40 entries for 21 to 60 days. Position 7 is "28 jours".
            for(int i=0; i<40;i++){
                JSONObject obj = new JSONObject();
                obj.put("titre",(i+21)+" jours");
                jourCycleList.add(obj);
            }
            jourCycleAdapter.notifyDataSetChanged();

            // The order fixes the codes: position 0 (follow my cycle) is choice 1 and position 1
            // (get pregnant) is choice 2.
            JSONObject obj = new JSONObject();
            obj.put("titre",getString(R.string.suivre_mon_cycle));
            choixList.add(obj);
            JSONObject objEnceinte = new JSONObject();
            objEnceinte.put("titre",getString(R.string.tomber_enceinte));
            choixList.add(objEnceinte);

            choixAdapter.notifyDataSetChanged();


        }catch (Exception e){
            e.printStackTrace();
        }
        // This runs even if building the lists failed, so the progress bar is still hidden.
        setView();
    }
    void setView(){
        nomUser.setText(user.getNom()+" "+user.getPrenom());
        String image = user.getImage();
        // An empty image string means there is no picture, and the view keeps its default.
        if(image.length()>0)
            imgUser.setImageBitmap(StringToBitMap(image));
        // Both stored values must be numeric strings. parseInt throws otherwise, and nothing here
        // catches it.
        int jourRegle = Integer.parseInt(user.getNbJourRegle());
        int nbJourCycle = Integer.parseInt(user.getNbJourCycle());
        // The default of 1 applies when no choice has been stored yet, so "follow my cycle" is
        // preselected.
        int choix = 1;
        if(user.getChoixUtilisation().length()>0){
            choix = Integer.parseInt(user.getChoixUtilisation());
        }
        // A value of 0 leaves the spinner on its first entry.
        if(jourRegle>0){
            spinnerJourRegle.setSelection(jourRegle-1);
        }
        if(nbJourCycle>0){
            // This reverses the +21 offset. A stored 28 selects position 7.
            spinnerJourCycle.setSelection(nbJourCycle-21);
        }
        spinnerChoix.setSelection(choix-1);
        if(myFragmentView!=null){
            progressBar.setVisibility(View.GONE);
        }
    }

    void saveInformation(){
        // The values are captured as finals when Save is pressed, so getParams and the reply
        // handler use the same numbers even if the spinners change later.
        final int jourRegle = spinnerJourRegle.getSelectedItemPosition()+1;
        final int jourCycle = spinnerJourCycle.getSelectedItemPosition()+21;
        final int choix = spinnerChoix.getSelectedItemPosition()+1;
        progressBar.setVisibility(View.VISIBLE);


        String url = getResources().getString(R.string.url)+
                getResources().getString(R.string.api_mobile)+
                "updatePref";

        // This is a POST whose form fields come from getParams. The user is identified by
        // code_user.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject objet = new JSONObject(response);
                    // The local user is updated only when the server reports success. It takes
                    // the values captured when Save was pressed, not the current spinner state.
                    if (objet.getBoolean("status")) {
                        user.setNbJourCycle(""+jourCycle);
                        user.setNbJourRegle(""+jourRegle);
                        user.setChoixUtilisation(""+choix);
                    }

                    // Shown only while the screen is there: the user may leave before the reply.
                    if (getView() != null) showMessagePopup(myFragmentView,objet.getString("message"));

                }catch (Exception e){
                    e.printStackTrace();
                    if (getView() != null) showMessagePopup(myFragmentView,getString(R.string.erreur_serveur));
                }
                // The bar is hidden whether parsing succeeded or failed.
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                if (getView() != null) showMessagePopup(myFragmentView,getString(R.string.erreur_serveur));
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nb_jour_cycle",""+jourCycle);
                params.put("nb_jour_regle",""+jourRegle);
                params.put("choix_utilisation",""+choix);
                params.put("code_user",user.getCodeClient());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public void onClick(View v) {
        getActivity().getApplicationContext();
        if(v.getId()==R.id.btnEnregistrer){
            saveInformation();
        }

    }
}

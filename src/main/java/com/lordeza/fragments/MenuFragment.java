/*
 * Shows the side menu with the user's photo and name, and routes each entry on click. Screen
 * entries push fragments through mFragmentNavigation. Store, share and email entries start
 * activities from the application context, so each intent carries FLAG_ACTIVITY_NEW_TASK. The
 * pregnancy entry opens a popup that either leads to the pregnancy screen or asks the server to
 * enable the mode. Logout clears the in-memory user, the local period records, five scheduled
 * alarms and the stored user code, then finishes the activity.
 */
package com.lordeza.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lordeza.base.BDD;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;
import com.lordeza.model.User;
import com.lordeza.objet.AppController;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MenuFragment extends BaseFragment implements View.OnClickListener {

    View myFragmentView;
    CircleImageView imgUser;
    TextView nomUser ;

    /**
     * Nothing is put in the arguments, so this is the same as calling the constructor.
     */
    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_menu, container, false);

        imgUser = (CircleImageView) myFragmentView.findViewById(R.id.imgUser);
        nomUser = (TextView) myFragmentView.findViewById(R.id.nomUser);

        imgUser.setOnClickListener(this);
        myFragmentView.findViewById(R.id.btnMonProfil).setOnClickListener(this);
        myFragmentView.findViewById(R.id.txtCycle).setOnClickListener(this);
        myFragmentView.findViewById(R.id.txtRappel).setOnClickListener(this);
        myFragmentView.findViewById(R.id.txtGrossesse).setOnClickListener(this);
        myFragmentView.findViewById(R.id.txtProduit).setOnClickListener(this);
        myFragmentView.findViewById(R.id.txtNoterLilas).setOnClickListener(this);
        myFragmentView.findViewById(R.id.txtParlerLilas).setOnClickListener(this);
        myFragmentView.findViewById(R.id.txtContactez).setOnClickListener(this);
        myFragmentView.findViewById(R.id.txtInformation).setOnClickListener(this);
        myFragmentView.findViewById(R.id.btnDeconnexion).setOnClickListener(this);
        myFragmentView.findViewById(R.id.txtSecurite).setOnClickListener(this);

        // setView runs last, after imgUser and nomUser are bound, because it writes into both.
        setScreenNameAnalitycs("Menu");

        setView();
        return myFragmentView;
    }

    /**
     * Every field read here must be a non-null string, since length() and equals() are called on
     * them directly.
     */
    void setView() {
        String nom = user.getNom();
        String prenom = user.getPrenom();
        String telephone = user.getTelephone();
        String dateNaissance = user.getDateNaissance();
        String region = user.getRegion();
        String image = user.getImage();
        // Counts profile completeness out of 8: a base of 2 plus one point for each of six filled
        // fields. With only name and surname filled, nb is 4, and 4 * 100 / 8 gives 50; five
        // points give 62 by integer division.
        int nb = 2;

        // The photo is stored as a string that StringToBitMap decodes; an empty string keeps the
        // layout's default image.
        if (image.length() > 0) {
            imgUser.setImageBitmap(StringToBitMap(image));
        }

        nomUser.setText(nom+" "+prenom);

        if (nom.length() > 0)
            nb++;

        if (prenom.length() > 0)
            nb++;

        if (telephone.length() > 0)
          nb++ ;

        // "0000-00-00" is treated as no birth date, and region "0" as no region.
        if (!dateNaissance.equals("0000-00-00"))
            nb++ ;

        if (!region.equals("0"))
            nb++ ;

        if (image.length() > 0)
            nb++ ;

        nb = nb * 100 / 8;

        String pourcentage = " (" + nb + "%)";



    }

    /**
     * The popup text switches to the disable wording when pregnancy mode is already on ("1").
     */
    void showGrossessePopup(){

        View customView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.popup_mode_grossesse, null);

        if(user.getModeGrossesse()!=null && user.getModeGrossesse().equals("1")){
            ((TextView) customView.findViewById(R.id.txt_desc)).setText(getString(R.string.desactiver_mode_grossesse));
        }
        // The listeners are attached after popup(...), and each one reads the popupWindow and
        // animatedView fields when clicked, so it dismisses the popup shown then.
        popup(myFragmentView,customView);
        customView.findViewById(R.id.btnAnnuler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                dismissPopup(popupWindow, animatedView);
            }
        });
        customView.findViewById(R.id.btnConfirmer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // When the mode is on, confirming leads to the pregnancy screen; otherwise it asks
                // the server to turn the mode on.
                if(user.getModeGrossesse()!=null && user.getModeGrossesse().equals("1")){
                    GrossesseFragment grossesseFragment = new GrossesseFragment();
                    mFragmentNavigation.pushFragment(grossesseFragment);
                } else{
                    saveInformation("mode_grossesse" , 1);
                }
                dismissPopup(popupWindow, animatedView);
            }
        });

    }

    /**
     * Sends a form POST with the user code, the field name and the status to the updateAlertUser
     * endpoint under the configured base URL. The reply must be JSON with a boolean "status" and a
     * string "message"; a missing key or bad JSON ends in the catch below.
     */
    void saveInformation(final String champs , final int status){

        String url = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "updateAlertUser";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resultat = new JSONObject(response);

                    // The local flag is set only when the server reports success. If "message" is
                    // then missing, the flag stays set and the error popup is shown.
                    if (resultat.getBoolean("status")) user.setModeGrossesse("1");

                    // Shown only while the screen is there: the user may leave before the reply.
                    if (getView() != null) showMessagePopup(myFragmentView , resultat.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getView() != null) showMessagePopup(myFragmentView, getString(R.string.erreur_serveur));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures take this path and show the same server-error popup,
                // again only while the view exists.
                error.printStackTrace();
                if (getView() != null) showMessagePopup(myFragmentView, getString(R.string.erreur_serveur));
            }
        }) {

            // Volley calls this when it builds the request body, so the user code is read when the
            // request is sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code_user", user.getCodeClient());
                params.put("champs", champs);
                params.put("status", status + "");
                Log.e("params", params.toString());
                return params;
            }
        };

        // Queued on the shared AppController queue; Volley delivers the listeners on the main
        // thread, where the popups can be shown.
        AppController.getInstance().addToRequestQueue(stringRequest);

    }

    @Override
    public void onClick(View view) {

        // The application context is not an Activity, which is why every activity started from it
        // below adds FLAG_ACTIVITY_NEW_TASK.
        Context context = getActivity().getApplicationContext();
        getActivity().getSupportFragmentManager().beginTransaction();
        switch (view.getId()) {

            case R.id.imgUser:
                if (mFragmentNavigation != null) {
                    mFragmentNavigation.pushFragment(new ProfilFragment());
                }
                break;
            case R.id.btnMonProfil:
                if (mFragmentNavigation != null) {
                    mFragmentNavigation.pushFragment(new ProfilFragment());
                }
                break;
            case R.id.txtCycle:
                if (mFragmentNavigation != null) {
                    mFragmentNavigation.pushFragment(new CycleFragment());
                }
                break;
            case R.id.txtRappel:
                if (mFragmentNavigation != null) {
                    mFragmentNavigation.pushFragment(new RappelFragment());
                }
                break;
            case R.id.txtGrossesse:

                showGrossessePopup();

                break;
            case R.id.txtProduit:
                if (mFragmentNavigation != null) {
                    mFragmentNavigation.pushFragment(new ProduitFragment());
                }
                break;
            case R.id.txtNoterLilas:

                // Opens this package's page in a store app. NO_HISTORY keeps it out of the back
                // stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // no store app: open the store page in a browser
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(webIntent);
                }

                break;
            case R.id.txtInformation:
                if (mFragmentNavigation != null) {
                    mFragmentNavigation.pushFragment(new InformationFragment());
                }
                break;
            case R.id.txtParlerLilas:
                // Shares a plain-text store link for this package through a chooser.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "Application Nova");
                String sAux = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
                share.putExtra(Intent.EXTRA_TEXT, sAux);
                Intent chooser = Intent.createChooser(share, "Partager avec...");
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
                break;
            case R.id.txtContactez:

                // Starts a mail composer, through a chooser, with a subject that includes the app
                // name and an empty body.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "contact@company.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        "Un message via l'application Mobile " + context.getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                Intent emailChooser = Intent.createChooser(intent, "Send email...");
                emailChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(emailChooser);
                break;
            case R.id.txtSecurite:
                if (mFragmentNavigation != null) {
                    mFragmentNavigation.pushFragment(new SecuriteFragment());
                }
                break;
            case R.id.btnDeconnexion:

                // Logout clears the in-memory user first, then removes the local period records so
                // the next user starts from an empty table, which getResults then seeds again.
                User.setUserNull();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                BDD base = new BDD(getActivity().getApplicationContext());
                base.removeAllRegle();

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intentAlarm = new Intent("com.lordeza.receiver.ALARM");
                // Each PendingIntent is rebuilt with the same action and HomeActivity's request
                // code. AlarmManager.cancel removes any alarm whose intent matches it, and
                // cancel() then drops the PendingIntent itself. These codes must be the ones used
                // when the alarms were scheduled.
                PendingIntent pendingIntentDebutRegle = PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_DEBUT_REGLE, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.cancel(pendingIntentDebutRegle);
                pendingIntentDebutRegle.cancel();

                PendingIntent pendingIntentFinRegle = PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_FIN_REGLE, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.cancel(pendingIntentFinRegle);
                pendingIntentFinRegle.cancel();

                PendingIntent pendingIntentOvulation = PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_OVULATION, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.cancel(pendingIntentOvulation);
                pendingIntentOvulation.cancel();

                PendingIntent pendingIntentFertilite = PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_FERTINITE, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.cancel(pendingIntentFertilite);
                pendingIntentFertilite.cancel();

                PendingIntent pendingIntentPilule = PendingIntent.getBroadcast(context, HomeActivity.ID_ALARM_PILULE, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.cancel(pendingIntentPilule);
                pendingIntentPilule.cancel();

                // An empty user code marks the user as logged out. commit writes it synchronously,
                // so it is saved before finish closes the activity.
                editor.putString(getString(R.string.code_user_pref), "");
                editor.commit();
                getActivity().finish();
                break;
        }
    }

}

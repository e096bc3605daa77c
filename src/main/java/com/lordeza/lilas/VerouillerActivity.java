/*
 * PIN lock screen whose behaviour is chosen by the required "typeLocker" extra. verifier_code
 * checks the PIN against User.getUser(), saisie_code and confirm_code enter and confirm a new PIN,
 * desactive_securite clears it, and modifier_code checks the old PIN before starting entry. A new
 * PIN goes from saisie_code to a confirm_code instance started for result with the first entry as
 * "codePin". It then comes back to onActivityResult, which stores it on the User and sends it to
 * updateAlertUser through saveInformation. The back button does nothing in any mode.
 */
package com.lordeza.lilas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.model.User;
import com.lordeza.objet.AppController;
import com.lordeza.receiver.ScreenReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerouillerActivity  extends ApplicationActivity {
    public static final String TAG = "PinLockView";
    /**
     * Only results with this code are handled in onActivityResult; they come from the confirm_code
     * instance launched in saisie_code mode.
     */
    private static final int REQUEST_CODE_VERIFICATION = 6587;
    private IndicatorDots mIndicatorDots;
    private PinLockView mPinLockView;
    private ConstraintLayout layoutLocker;
    private TextView titleAccesCode;
    /**
     * Mode read from the launch intent and compared with equals in onCreate, the listener and
     * closeVerouiller. An unknown value falls through every branch, leaving only the PIN view
     * reset.
     */
    private String typeLocker="";
    /**
     * Failed attempts in verifier_code mode, counted up to 2; the forgot-PIN link appears from the
     * third wrong entry on.
     */
    int essai=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_verouiller);

        layoutLocker = (ConstraintLayout)findViewById(R.id.layoutLocker);
        titleAccesCode = (TextView)findViewById(R.id.titleAccesCode);
        mPinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        mIndicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);

        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);

        // Precondition: the launching intent must carry a non-null "typeLocker", because it is
        // dereferenced here and throughout.
        typeLocker= getIntent().getExtras().getString("typeLocker");
        // verifier_code gets the violet style with the close image hidden; every other mode shares
        // the pink style and differs only in title and description text.
        if(typeLocker.equals("verifier_code")){
            mPinLockView.setTextColor(getResources().getColor(R.color.white));
            mPinLockView.setButtonBackgroundDrawable(getResources().getDrawable(R.drawable.bkg_verrouiller_btn_rose));
            layoutLocker.setBackgroundColor(getResources().getColor(R.color.violet1));
            findViewById(R.id.imgclose).setVisibility(View.GONE);
            findViewById(R.id.imgflower).setVisibility(View.VISIBLE);
            titleAccesCode.setTextColor(getResources().getColor(R.color.white));
            titleAccesCode.setText(getResources().getString(R.string.txt_verouiller_saisie_code));
        }else{
            mPinLockView.setTextColor(getResources().getColor(R.color.noir));
            mPinLockView.setButtonBackgroundDrawable(getResources().getDrawable(R.drawable.bkg_verrouiller_btn));
            layoutLocker.setBackgroundColor(getResources().getColor(R.color.rose));
            if(typeLocker.equals("saisie_code"))
                titleAccesCode.setText(getResources().getString(R.string.txt_verouiller_saisie_code));
            else if(typeLocker.equals("confirm_code"))
                titleAccesCode.setText(getResources().getString(R.string.txt_verouiller_saisie_nouveau));
            else if(typeLocker.equals("desactive_securite")){
                titleAccesCode.setText(getResources().getString(R.string.txt_verouiller_saisie_code));
                findViewById(R.id.descriptiondesactive).setVisibility(View.VISIBLE);
            }
            else if(typeLocker.equals("modifier_code")){
                titleAccesCode.setText(getResources().getString(R.string.txt_verouiller_saisie_ancien_code));
                findViewById(R.id.descriptiondesactive).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.descriptiondesactive)).setText(getResources().getString(R.string.txt_verouiller_changer_code));
            }
        }
    }
    /**
     * Shows the progress bar, then POSTs the stored user code as "code_client" to forgetCodePin.
     * The server's "message" is shown whatever the status flag; an unparseable reply or a network
     * error shows erreur_serveur instead. The progress bar is hidden on every path.
     */
    private void envoyerNouveauMdp() {

        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        String endpoint= getResources().getString(R.string.url) +
                getResources().getString(R.string.api_mobile)+
                "forgetCodePin";

        StringRequest strReq = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try
                {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("status")) {
                        Snackbar.make((findViewById(R.id.layoutLocker)), result.getString("message"), Snackbar.LENGTH_LONG)
                                .show();
                    }else{
                        Snackbar.make((findViewById(R.id.layoutLocker)), result.getString("message"), Snackbar.LENGTH_LONG)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make((findViewById(R.id.layoutLocker)), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG)
                            .show();
                }
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Snackbar.make((findViewById(R.id.layoutLocker)), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG)
                        .show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Read when Volley builds the body, so it sends the code stored at send time; an
                // absent preference sends an empty string.
                Context context=getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String code_user_pref=prefs.getString(context.getString(R.string.code_user_pref),"");
                Log.e("code_user_pref", code_user_pref);

                Map<String, String> params = new HashMap<String, String>();
                params.put("code_client",code_user_pref);
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);

    }
    /**
     * Called when the PIN view reports a complete entry. It dispatches on typeLocker, and each
     * branch either finishes, starts the next step or shows the wrong-PIN Snackbar.
     */
    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            if (typeLocker.equals("verifier_code")) {
                if (pin.equals(User.getUser().getCodePin())) {
                    Log.d(TAG, "Pin complete");
                    finish();
                }else {
                    // Trace: the first and second wrong entries raise essai to 1 and 2. The third
                    // finds essai at 2, leaves it there and shows the forgot-PIN link. Each later
                    // miss sets the same listener again, and the Snackbar follows every miss.
                    if (essai < 2)
                        essai++;
                    else{
                        findViewById(R.id.txtforgotpw).setVisibility(View.VISIBLE);
                        (findViewById(R.id.txtforgotpw)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                envoyerNouveauMdp();
                            }
                        });
                    }


                    Snackbar.make((findViewById(R.id.pin_lock_view)), getResources().getString(R.string.verouiller_mot_de_passe_errone), Snackbar.LENGTH_LONG)
                            .show();
                }
            }else if (typeLocker.equals("saisie_code")) {
                // The first entry travels as "codePin" to a confirm_code instance. Its result
                // returns to this instance's onActivityResult, since this screen stays open
                // underneath.
                Intent intent = new Intent(getApplicationContext(), VerouillerActivity.class)
                        .putExtra("typeLocker", "confirm_code")
                        .putExtra("codePin", pin);
                startActivityForResult(intent, REQUEST_CODE_VERIFICATION);
            } else if (typeLocker.equals("confirm_code")){
                // A match with the carried PIN returns it with RESULT_OK; a mismatch keeps the
                // screen open for another try.
                if (getIntent().getExtras().getString("codePin").equals(pin)) {
                    Intent intent = new Intent();
                    intent.putExtra("codePin", pin);
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    Snackbar.make((findViewById(R.id.pin_lock_view)), getResources().getString(R.string.verouiller_mot_de_passe_errone), Snackbar.LENGTH_LONG)
                            .show();
                }
            }else if (typeLocker.equals("desactive_securite")){

                // Disabling sets the User's PIN to an empty string and sends that empty value as
                // codePin to updateAlertUser.
                if(User.getUser().getCodePin().equals(pin)) {
                    User.getUser().setCodePin("");
                    ScreenReceiver.wasScreenOn=false;
                    saveInformation("codePin",User.getUser().getCodePin());
                    finish();
                }else{
                    Snackbar.make((findViewById(R.id.pin_lock_view)), getResources().getString(R.string.verouiller_mot_de_passe_errone), Snackbar.LENGTH_LONG)
                            .show();
                }
            }else if (typeLocker.equals("modifier_code")){

                // The old PIN must match before a fresh saisie_code instance replaces this one;
                // that instance then runs the usual enter-and-confirm sequence.
                if(User.getUser().getCodePin().equals(pin)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("typeLocker", "saisie_code");
                    Intent intent = new Intent(getApplicationContext(), VerouillerActivity.class)
                            .putExtras(bundle);
                    startActivity(intent);
                    finish();
                }else{
                    Snackbar.make((findViewById(R.id.pin_lock_view)), getResources().getString(R.string.verouiller_mot_de_passe_errone), Snackbar.LENGTH_LONG)
                            .show();
                }
            }
            // Clears the digits after every completed entry in any mode, so a retry starts from an
            // empty PIN.
            mPinLockView.resetPinLockView();

        }

        @Override
        public void onEmpty() {
            Log.d(TAG, "Pin empty");
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            Log.d(TAG, "Pin changed, new length " + pinLength);
        }
    };

    /**
     * Left empty so Back never dismisses the lock; the screen is left only through a branch that
     * calls finish.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK carries the confirmed PIN, which replaces the User's PIN and is sent via
        // saveInformation before this saisie_code screen closes. RESULT_CANCELED, set when the
        // confirm_code screen is closed, only finishes, so both screens go away together.
        if(requestCode==REQUEST_CODE_VERIFICATION) {
            if (resultCode == RESULT_OK) {
                User.getUser().setCodePin("");
                User.getUser().setCodePin(data.getStringExtra("codePin"));
                ScreenReceiver.wasScreenOn=false;
                saveInformation("codePin",User.getUser().getCodePin());
                finish();
            }else if (resultCode == RESULT_CANCELED) {
                ScreenReceiver.wasScreenOn=false;
                finish();
            }
        }
    }

    /**
     * Resets ScreenReceiver.wasScreenOn in every mode. It then closes the screen for the four
     * other known modes, and for verifier_code or an unknown mode the screen stays. In
     * confirm_code mode it reports RESULT_CANCELED, so the waiting saisie_code instance finishes
     * too.
     */
    public void closeVerouiller(View view){
        ScreenReceiver.wasScreenOn=false;
        if(typeLocker.equals("verifier_code"))
            ;
        else{
            if(typeLocker.equals("saisie_code"))
                finish();
            else if(typeLocker.equals("confirm_code")) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }else if (typeLocker.equals("desactive_securite"))
                finish();
            else if (typeLocker.equals("modifier_code"))
                finish();
        }
    }

    /**
     * POSTs code_user (the User's client code), champs and status to updateAlertUser. The server's
     * "message" is shown in a Snackbar, or erreur_serveur on a bad reply or network error. In this
     * class it is called with champs "codePin" and either the new PIN or an empty string when
     * security is disabled.
     */
    void saveInformation(final String champs,final String status) {
        String endpoint = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "updateAlertUser";
        StringRequest strReq = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    Snackbar.make((findViewById(R.id.pin_lock_view)), result.getString("message"), Snackbar.LENGTH_LONG)
                            .show();

                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make((findViewById(R.id.pin_lock_view)), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Snackbar.make((findViewById(R.id.pin_lock_view)), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG)
                        .show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("code_user",User.getUser().getCodeClient());
                params.put("champs",champs);
                // The string concatenation turns a null status into the text "null".
                params.put("status",""+status);

                // Only the keys are logged: the status value may be the PIN
                Log.e("params", params.keySet().toString());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }
}

/*
 * First sign-up step: the user picks one of two usage modes, stored as "1" or "2". "Next" starts
 * step 2 with that choice under "choixUtilisation", added to whatever extras this screen received.
 * The screen closes itself on resume whenever the inherited isConnected check returns true.
 */
package com.lordeza.lilas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InscriptionEtape1Activity extends ApplicationActivity {
    TextView txtSuivreCycle, txtDescSuivreCycle;
    TextView txtTomberEnceinte, txtDescTomberEnceinte;
    RelativeLayout btnSuivreCycle, btnTomberEnceinte;

    /**
     * Defaults to "1", the cycle-tracking choice, so pressing next without tapping either option
     * still sends a value.
     */
    String choixUtilisation = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_etape1);

        txtSuivreCycle = findViewById(R.id.suivre_cycle);
        txtDescSuivreCycle = findViewById(R.id.desc_suivre_cycle);
        txtTomberEnceinte = findViewById(R.id.tomber_enceinte);
        txtDescTomberEnceinte = findViewById(R.id.desc_tomber_enceinte);

        btnSuivreCycle = findViewById(R.id.btn_suivre_cycle);
        btnTomberEnceinte = findViewById(R.id.btn_tomber_enceinte);

        btnSuivreCycle.setOnClickListener(this);
        btnTomberEnceinte.setOnClickListener(this);
        findViewById(R.id.btnRetour).setOnClickListener(this);
        findViewById(R.id.txtEtapeSuivante).setOnClickListener(this);

        setScreenNameAnalitycs("inscription etape 1");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, including when returning from later steps, so this
        // screen can finish behind them.
        if(isConnected(getApplicationContext())){
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The parent handler runs first for every click. Views not handled in the switch, such as
        // btnRetour, rely on it entirely.
        super.onClick(v);
        switch (v.getId()) {
            // The two options swap colours: the chosen one gets white text on rose2, and the other
            // gets violet text on the choice background.
            case R.id.btn_suivre_cycle:
                choixUtilisation = "1";
                txtSuivreCycle.setTextColor(getResources().getColor(R.color.white));
                txtDescSuivreCycle.setTextColor(getResources().getColor(R.color.white));
                txtTomberEnceinte.setTextColor(getResources().getColor(R.color.violet));
                txtDescTomberEnceinte.setTextColor(getResources().getColor(R.color.violet));
                btnSuivreCycle.setBackgroundColor(getResources().getColor(R.color.rose2));
                btnTomberEnceinte.setBackgroundResource(R.drawable.bkg_button_choix);
                break;
            case R.id.btn_tomber_enceinte:
                choixUtilisation = "2";
                txtSuivreCycle.setTextColor(getResources().getColor(R.color.violet));
                txtDescSuivreCycle.setTextColor(getResources().getColor(R.color.violet));
                txtTomberEnceinte.setTextColor(getResources().getColor(R.color.white));
                txtDescTomberEnceinte.setTextColor(getResources().getColor(R.color.white));
                btnTomberEnceinte.setBackgroundColor(getResources().getColor(R.color.rose2));
                btnSuivreCycle.setBackgroundResource(R.drawable.bkg_button_choix);
                break;
            case R.id.txtEtapeSuivante:
                Intent intent = new Intent(getApplicationContext(), InscriptionEtape2Activity.class);
                // Reusing the incoming extras carries any earlier values forward. A new Bundle is
                // created when the screen was started without extras.
                Bundle params = getIntent().getExtras();
                if (params == null)
                    params = new Bundle();
                params.putString("choixUtilisation", choixUtilisation);
                intent.putExtras(params);
                startActivity(intent);
                break;
        }
    }


}

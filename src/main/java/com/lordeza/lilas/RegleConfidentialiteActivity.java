/*
 * Displays the privacy policy page with a titled header and a visible back button that finishes
 * the activity. The page stays open only while isConnected reports false: each resume checks it
 * and closes the screen once connected.
 */
package com.lordeza.lilas;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class RegleConfidentialiteActivity extends ApplicationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regle_confidentialite);
        ((TextView) findViewById(R.id.txtLibelleMenu)).setText(getString(R.string.titre_politique));
        findViewById(R.id.btnRetour).setVisibility(View.VISIBLE);
        findViewById(R.id.btnRetour).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isConnected(getApplicationContext()))
            finish();
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first; only btnRetour is acted on here.
        super.onClick(view);
        switch (view.getId()){
            case R.id.btnRetour:
                finish();
                break;

            default:
                break;

        }
    }
}

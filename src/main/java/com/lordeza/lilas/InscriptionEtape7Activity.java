/*
 * Final sign-up step: a single button that opens HomeActivity.
 */
package com.lordeza.lilas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class InscriptionEtape7Activity extends ApplicationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_etape7);

        findViewById(R.id.buttonLetsgo).setOnClickListener(this);

        setScreenNameAnalitycs("lets go");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // finish() removes this screen from the back stack, so Back from the home screen will not
        // reopen it.
        if (v.getId() == R.id.buttonLetsgo) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}

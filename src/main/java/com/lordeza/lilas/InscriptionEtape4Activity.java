/*
 * Fourth sign-up step: the user picks a cycle length in a NumberPicker, and "next" forwards it
 * with the extras received so far to step 5, or straight to step 6 when an "idFacebook" extra is
 * present.
 */
package com.lordeza.lilas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

public class InscriptionEtape4Activity extends ApplicationActivity {

    NumberPicker picker;
    /**
     * The default matches the picker's starting index 7 (7 + 21 = 28), so an untouched picker
     * still sends 28.
     */
    String jour_cycle = "28";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_etape4);
        picker = (NumberPicker) findViewById(R.id.datePicker);

        // Index i shows i + 21 days, so the 40 entries cover 21 to 60 days.
        String[] nums = new String[40];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = (i + 21) + " jours";
        }
        picker.setMinValue(0);
        picker.setMaxValue(nums.length - 1);
        picker.setDisplayedValues(nums);
        picker.setValue(7);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the number is kept, without " jours"; index 10 gives "31".
                jour_cycle = (picker.getValue() + 21) + "";
            }
        });

        setScreenNameAnalitycs("inscription etape 4");

        findViewById(R.id.btnRetour).setOnClickListener(this);
        findViewById(R.id.txtEtapeSuivante).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isConnected(getApplicationContext())) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.txtEtapeSuivante) {
            // The launching intent must carry extras; jour_cycle is added to them before they are
            // passed on.
            Bundle b = getIntent().getExtras();
            Intent intent;
            if (!b.containsKey("idFacebook")) {
                intent = new Intent(getApplicationContext(), InscriptionEtape5Activity.class);
            } else {
                intent = new Intent(getApplicationContext(), InscriptionEtape6Activity.class);
            }
            b.putString("jour_cycle", jour_cycle);
            intent.putExtras(b);
            startActivity(intent);
        }
    }
}

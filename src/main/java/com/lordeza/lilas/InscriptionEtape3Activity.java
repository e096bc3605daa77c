/*
 * Third sign-up step: the user picks the period length from 1 to 12 days on a NumberPicker and
 * keeps it as a string in "jour_regles". "Next" starts step 4 with the received extras plus that
 * value. The screen finishes on resume whenever isConnected returns true.
 */
package com.lordeza.lilas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

public class InscriptionEtape3Activity extends ApplicationActivity {
    NumberPicker picker;
    String jour_regles = "5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_etape3);
        picker = findViewById(R.id.datePicker);
        String[] strings = new String[12];
        for (int i = 0; i < strings.length; i++) {
            // Labels read "1 jour" for the first entry and "N jours" after it. Picker index i
            // stands for i + 1 days.
            strings[i] = (i + 1) + (i == 0 ? " jour" : " jours");
        }

        picker.setMinValue(0);
        picker.setMaxValue(strings.length - 1);
        picker.setDisplayedValues(strings);
        // Index 4 shows "5 jours", matching the "5" that jour_regles starts with.
        picker.setValue(4);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The stored value is the label's number, not the index. For example, index 6
                // gives "7".
                jour_regles = (picker.getValue() + 1) + "";
            }
        });
        setScreenNameAnalitycs("inscription etape 3");
        findViewById(R.id.btnRetour).setOnClickListener(this);
        findViewById(R.id.txtEtapeSuivante).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isConnected(getApplicationContext())){
            finish();
        }
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.txtEtapeSuivante:
                Intent intent = new Intent(getApplicationContext(), InscriptionEtape4Activity.class);
                // Adds "jour_regles" to the bundle carrying choixUtilisation and date from the
                // earlier steps.
                Bundle paramerters = getIntent().getExtras();
                paramerters.putString("jour_regles", jour_regles);

                intent.putExtras(paramerters);
                startActivity(intent);
                break;
        }
    }
}

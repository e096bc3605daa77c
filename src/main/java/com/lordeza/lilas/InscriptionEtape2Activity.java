/*
 * Second sign-up step: the user picks one day in a calendar capped at today, kept as a
 * "year-month-day" string without zero padding. "Next" starts step 3 with the received extras plus
 * "date". Like step 1, the screen finishes on resume whenever isConnected returns true.
 */
package com.lordeza.lilas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.exceptions.OutOfDateRangeException;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;

import java.util.ArrayList;
import java.util.Calendar;

public class InscriptionEtape2Activity extends ApplicationActivity {
    CalendarView calendarView;
    String date = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_etape2);


        calendarView = findViewById(R.id.calendarView);

        // The properties object is reached directly through the public mCalendarProperties field
        // to make this a single-day picker and set its colours.
        calendarView.mCalendarProperties.setCalendarType(CalendarView.ONE_DAY_PICKER);
        calendarView.setHeaderColor(R.color.transparent);
        calendarView.mCalendarProperties.setTodayLabelColor(getResources().getColor(R.color.violet3));
        calendarView.mCalendarProperties.setDaysLabelsColor(getResources().getColor(R.color.violet2));
        calendarView.mCalendarProperties.setSelectionColor(getResources().getColor(R.color.violet));
        calendarView.setCicle(new ArrayList<Calendar>(), new ArrayList<ArrayList<Calendar>>(), new ArrayList<ArrayList<Calendar>>(), 0, true);

        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. A day with MONTH 2 and DAY_OF_MONTH 5 gives
        // "year-3-5". Today is the value sent if no day is tapped.
        date = today.get(Calendar.YEAR) + "-" +  (today.get(Calendar.MONTH) + 1)+ "-" + today.get(Calendar.DAY_OF_MONTH);
        try {
            // setMaximumDate(today) keeps future days out of range. The range exception is only
            // logged.
            calendarView.setDate(today);
            calendarView.setMaximumDate(today);
        } catch (OutOfDateRangeException e) {
            e.printStackTrace();
        }

        // Each tap overwrites date using the same unpadded format as the default.
        calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {
                date = eventDay.getCalendar().get(Calendar.YEAR) + "-" + (eventDay.getCalendar().get(Calendar.MONTH) + 1)+ "-" + eventDay.getCalendar().get(Calendar.DAY_OF_MONTH);
            }
        });

        setScreenNameAnalitycs("inscription etape 2");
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
                Intent intent = new Intent(getApplicationContext(), InscriptionEtape3Activity.class);
                // Adds "date" to the bundle that step 1 built, so choixUtilisation travels on to
                // step 3.
                Bundle paramerters = getIntent().getExtras();
                paramerters.putString("date", date);

                intent.putExtras(paramerters);
                startActivity(intent);
                break;
        }
    }
}

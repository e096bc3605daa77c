/*
 * Lets the user pick one day, no later than today, on a calendar, then turns pregnancy mode off.
 * Save posts to updateAlertUser with that day as the new period date. The date field is kept as a
 * "year-month-day" string. Each tap on the calendar rewrites it, and the request parameters and
 * the reply handler read it. When the reply parses as JSON, the local user and the stored
 * preference are switched to "0", and the screen is popped.
 */
package com.lordeza.fragments;

import android.os.Bundle;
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
import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.exceptions.OutOfDateRangeException;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;
import com.lordeza.objet.AppController;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GrossesseFragment extends BaseFragment {

    /**
     * This string has no zero padding and uses a 1-based month. Month 3, day 5 gives "YYYY-3-5".
     */
    String date = "";
    CalendarView calendarView;
    View myFragmentView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_grossesse, container, false);
        ((TextView)myFragmentView.findViewById(R.id.txtLibelleMenu)).setText(getString(R.string.grossesse));

        calendarView = myFragmentView.findViewById(R.id.calendarView);
        // ONE_DAY_PICKER allows a single selected day. These properties are set directly on the
        // view's mCalendarProperties.
        calendarView.mCalendarProperties.setCalendarType(CalendarView.ONE_DAY_PICKER);
        calendarView.setHeaderColor(R.color.transparent);
        calendarView.mCalendarProperties.setTodayLabelColor(getResources().getColor(R.color.violet3));
        calendarView.mCalendarProperties.setDaysLabelsColor(getResources().getColor(R.color.violet2));
        calendarView.mCalendarProperties.setSelectionColor(getResources().getColor(R.color.violet));

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, hence the +1 so that the string carries the month number.
        int month = calendar.get(Calendar.MONTH)+1;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // The default is today, so pressing Save without tapping a day sends today's date.
        date = year+"-"+month+"-"+dayOfMonth;

        try{
            calendarView.setDate(calendar);
            // Today is the maximum, so future days cannot be picked. setDate throws
            // OutOfDateRangeException for a date outside the allowed range, and here it is only
            // logged.
            calendarView.setMaximumDate(calendar);
        }catch (OutOfDateRangeException e){ e.printStackTrace(); }

        calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override public void onDayClick(EventDay eventDay) {

                int year = eventDay.getCalendar().get(Calendar.YEAR);
                int month = eventDay.getCalendar().get(Calendar.MONTH)+1;
                int dayOfMonth = eventDay.getCalendar().get(Calendar.DAY_OF_MONTH);

                date = year+"-"+month+"-"+dayOfMonth;
            }
        });

        // Both buttons use this fragment's onClick, which passes every click to super.onClick
        // first.
        myFragmentView.findViewById(R.id.btnRetour).setOnClickListener(this);
        myFragmentView.findViewById(R.id.btnEnregistrer).setOnClickListener(this);
        setScreenNameAnalitycs("Desactiver mode grossesse");
        return myFragmentView;
    }

    /**
     * champs names the field to change and status its new value. The only caller here sends
     * "mode_grossesse" and 0.
     */
    void saveInformation(final String champs, final int status){

        String url = getResources().getString(R.string.url)+
                getResources().getString(R.string.api_mobile)+
                "updateAlertUser";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    new JSONObject(response);
                    // The user object is updated before the view check, so local state follows the
                    // server even when the screen is already gone.
                    user.setDateRegle(date);
                    user.setModeGrossesse("0");
                    // If the user left before the reply, there is no screen left to close.
                    if (getView() == null) return;
                    // The "0" is also written to the shared preference, so pregnancy mode stays
                    // off after restarts.
                    editor.putString(getContext().getResources().getString(R.string.mode_grossesse_pref),"0");
                    editor.apply();
                    HomeActivity.mNavController.popFragment();


                }catch (Exception e){
                    e.printStackTrace();
                    if (getView() != null) showMessagePopup(myFragmentView,getString(R.string.erreur_serveur));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (getView() != null) showMessagePopup(myFragmentView,getString(R.string.erreur_serveur));
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code_user",user.getCodeClient());
                params.put("champs",champs);
                params.put("status",""+status);
                // This reads the date field when Volley builds the body, not a copy taken when
                // Save was pressed.
                params.put("date_regle",date);
                Log.e("params",params.toString());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId()==R.id.btnEnregistrer){
            saveInformation("mode_grossesse",0);
        }
    }
}

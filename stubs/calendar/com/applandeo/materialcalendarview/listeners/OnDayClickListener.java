// Stand-in for the modified com.applandeo calendar (not served by any registry), written for this app:
// told about a tap on an enabled day of a CalendarView.
package com.applandeo.materialcalendarview.listeners;

import com.applandeo.materialcalendarview.EventDay;

public interface OnDayClickListener {
    void onDayClick(EventDay eventDay);
}

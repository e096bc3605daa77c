// Stand-in for the modified com.applandeo calendar (not served by any registry), written for this app:
// the day a CalendarView reports on a tap.
package com.applandeo.materialcalendarview;

import java.util.Calendar;

public class EventDay {
    private final Calendar day;

    public EventDay(Calendar day) {
        this.day = day;
    }

    /** A copy of the day, at local midnight (callers change what they get). */
    public Calendar getCalendar() {
        return (Calendar) day.clone();
    }
}

// Stand-in for the modified com.applandeo calendar (not served by any registry), written for this app:
// the public CalendarView.mCalendarPageAdapter, whose only use is to redraw after the cycle lists changed.
package com.applandeo.materialcalendarview;

public class CalendarPageAdapter {
    private final CalendarView calendarView;

    CalendarPageAdapter(CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    public void notifyDataSetChanged() {
        calendarView.redraw();
    }
}

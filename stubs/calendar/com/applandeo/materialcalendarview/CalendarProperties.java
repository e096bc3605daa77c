// Stand-in for the modified com.applandeo calendar (not served by any registry), written for this app:
// the public CalendarView.mCalendarProperties (type and colours); each change redraws the month.
package com.applandeo.materialcalendarview;

import android.graphics.Color;

public class CalendarProperties {
    private final CalendarView calendarView;
    int calendarType = CalendarView.CLASSIC;
    int todayLabelColor = Color.BLACK;
    int daysLabelsColor = Color.DKGRAY;
    int selectionColor = Color.GRAY;

    CalendarProperties(CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    public void setCalendarType(int calendarType) {
        this.calendarType = calendarType;
        calendarView.redraw();
    }

    public void setTodayLabelColor(int todayLabelColor) {
        this.todayLabelColor = todayLabelColor;
        calendarView.redraw();
    }

    public void setDaysLabelsColor(int daysLabelsColor) {
        this.daysLabelsColor = daysLabelsColor;
        calendarView.redraw();
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
        calendarView.redraw();
    }
}

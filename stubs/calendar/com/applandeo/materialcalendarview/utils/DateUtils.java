// Stand-in for the modified com.applandeo calendar (not served by any registry), written for this app.
package com.applandeo.materialcalendarview.utils;

import java.util.Calendar;

public class DateUtils {

    /** A new Calendar.getInstance() set to today 00:00:00.000. */
    public static Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}

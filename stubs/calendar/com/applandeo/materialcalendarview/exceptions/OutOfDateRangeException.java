// Stand-in for the modified com.applandeo calendar (not served by any registry), written for this app:
// thrown by CalendarView.setDate for a date after the maximum date.
package com.applandeo.materialcalendarview.exceptions;

public class OutOfDateRangeException extends Exception {
    public OutOfDateRangeException(String message) {
        super(message);
    }
}

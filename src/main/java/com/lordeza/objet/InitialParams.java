/*
 * Default cycle settings: a fixed last-period date parsed from a literal, a 28-day cycle and a
 * 5-day period.
 */
package com.lordeza.objet;

import com.applandeo.materialcalendarview.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InitialParams {

    public static Date DERNIER_REGLE(){

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            return simpleDateFormat.parse("2019-03-01");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return DateUtils.getCalendar().getTime();
    }


    /**
     * Not final, so any code can change these defaults for the whole process.
     */
    public static int DUREE_CICLE = 28;

    public static int DUREE_REGLE = 5;
}

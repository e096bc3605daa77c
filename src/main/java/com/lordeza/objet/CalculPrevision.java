/*
 * Builds a cycle forecast. For each recorded Regle it lists the period days, an ovulation day and
 * a seven-day fertile window, then works out the next start from the shared User. calculPrevision
 * appends nombrePrevision projected cycles to the same ResultatPrevision and stores that start
 * through bdd when it is already past. Each cycle adds one entry to each of the result's three
 * lists, so index i means the same cycle in all of them.
 */
package com.lordeza.objet;

import com.applandeo.materialcalendarview.utils.DateUtils;
import com.lordeza.base.BDD;
import com.lordeza.base.Regle;
import com.lordeza.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class CalculPrevision {

    public static ResultatPrevision baseEtCalculPrevision(int dureeCycle, int dureeRegle, Vector<Regle> listRegle, int nombrePrevision, BDD bdd) {

        ResultatPrevision results = new ResultatPrevision();

        Calendar dateOvulation;

        Calendar calendar = DateUtils.getCalendar();

        for (int i = 0; i < listRegle.size(); i++) {
            try {
                String dateDebut = listRegle.get(i).getDateDebut();

                // A start date not in yyyy-MM-dd format throws here, and the catch below skips the
                // whole record, adding nothing to any list.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date d = simpleDateFormat.parse(dateDebut);

                calendar.setTime(d);

                dateOvulation = null;

                ArrayList<Calendar> ovula = new ArrayList<>();

                int periodCycle = listRegle.get(i).getPeriodeCycle();

                // Ovulation is only placed when the cycle is longer than the period plus 14 days:
                // with a 28-day cycle and a 5-day period, 28 > 19 so it is computed; an 18-day
                // cycle is not, and the record gets a null ovulation and an empty fertile window
                // so the lists stay aligned.
                if (periodCycle > (listRegle.get(i).getPeriodeRegle() + 14)) {

                    // Every record but the last uses its own cycle length; the last uses the
                    // dureeCycle argument, though the test above still used the record's own
                    // length.
                    if (i < listRegle.size() - 1) {
                        dateOvulation = DateUtils.getCalendar();
                        dateOvulation.setTime(calendar.getTime());
                        // Ovulation falls 14 days before the cycle's end: a start on day 1 with a
                        // 28-day cycle gives day 15.
                        dateOvulation.add(Calendar.DAY_OF_MONTH, periodCycle - 14);
                    } else {
                        dateOvulation = DateUtils.getCalendar();
                        dateOvulation.setTime(calendar.getTime());
                        dateOvulation.add(Calendar.DAY_OF_MONTH, dureeCycle - 14);
                    }

                    //J-5
                    Calendar calendarNewJ5 = DateUtils.getCalendar();
                    // The window runs from five days before ovulation to one day after, seven
                    // Calendars in order; ovulation on day 15 gives days 10 to 16, each a separate
                    // copy so shifting one leaves the others alone.
                    calendarNewJ5.setTime(dateOvulation.getTime());
                    calendarNewJ5.add(Calendar.DAY_OF_MONTH, -5);
                    ovula.add(calendarNewJ5);

                    //J-4
                    Calendar calendarNewJ4 = DateUtils.getCalendar();
                    calendarNewJ4.setTime(dateOvulation.getTime());
                    calendarNewJ4.add(Calendar.DAY_OF_MONTH, -4);
                    ovula.add(calendarNewJ4);

                    //J-3
                    Calendar calendarNewJ3 = DateUtils.getCalendar();
                    calendarNewJ3.setTime(dateOvulation.getTime());
                    calendarNewJ3.add(Calendar.DAY_OF_MONTH, -3);
                    ovula.add(calendarNewJ3);

                    //J-2
                    Calendar calendarNewJ2 = DateUtils.getCalendar();
                    calendarNewJ2.setTime(dateOvulation.getTime());
                    calendarNewJ2.add(Calendar.DAY_OF_MONTH, -2);
                    ovula.add(calendarNewJ2);

                    //J-1
                    Calendar calendarNew = DateUtils.getCalendar();
                    calendarNew.setTime(dateOvulation.getTime());
                    calendarNew.add(Calendar.DAY_OF_MONTH, -1);
                    ovula.add(calendarNew);

                    //J
                    Calendar calendarNewJ = DateUtils.getCalendar();
                    calendarNewJ.setTime(dateOvulation.getTime());
                    ovula.add(calendarNewJ);

                    //J+1
                    Calendar calendarNewJplus = DateUtils.getCalendar();
                    calendarNewJplus.setTime(dateOvulation.getTime());
                    calendarNewJplus.add(Calendar.DAY_OF_MONTH, 1);
                    ovula.add(calendarNewJplus);
                }

                results.addOvulation(dateOvulation);
                results.addFertilite(ovula);

                ArrayList<Calendar> regle = new ArrayList<>();

                // Period days are the start plus 0 up to getPeriodeRegle minus 1: a 5-day period
                // from day 1 gives days 1 to 5, and a length of zero gives an empty list.
                for (int jour = 0; jour < listRegle.get(i).getPeriodeRegle(); jour++) {
                    Calendar calendarNewJplus = DateUtils.getCalendar();
                    calendarNewJplus.setTime(d);
                    calendarNewJplus.add(Calendar.DAY_OF_MONTH, jour);
                    regle.add(calendarNewJplus);
                }

                results.addRegles(regle);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        User user = User.getUser();

        // dateRegle must parse even when recorded cycles exist and replace it below; a null or
        // badly formatted value jumps to the catch, which returns only the recorded cycles.
        String dateDernierRegle = user.getDateRegle();

        Date dateDernier = null;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateDernier = dateFormat.parse(dateDernierRegle);

            if (listRegle.size() > 0) {

                // The next start is the last element's start plus the user's nbJourCycle, so the
                // caller's vector order decides which record counts as last.
                String dateFin = listRegle.lastElement().getDateDebut();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date dateFinRegle = null;
                dateFinRegle = format.parse(dateFin);

                Calendar calendarNewJplus = Calendar.getInstance();
                calendarNewJplus.setTime(dateFinRegle);
                calendarNewJplus.add(Calendar.DAY_OF_MONTH, Integer.parseInt(user.getNbJourCycle()));
                dateDernier = calendarNewJplus.getTime();
            }
            return calculPrevision(dateDernier, dureeCycle, dureeRegle, results, nombrePrevision, bdd);
        } catch (Exception e) {
            return results;
        }
    }

    public static ResultatPrevision calculPrevision(Date debutCycleIntent, int dureeCycle, int dureeRegle, ResultatPrevision results, int nombrePrevision, BDD bdd) {
        Calendar calendar = DateUtils.getCalendar();
        // calendar moves forward by dureeCycle after each projected cycle and always holds that
        // cycle's start.
        calendar.setTime(debutCycleIntent);

        Calendar maintenant = Calendar.getInstance();

        // Only the first projected start is checked: if it is before now, a Regle is inserted with
        // that date, both lengths and the current time passed twice.
        if (calendar.before(maintenant)) {
            String dm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(maintenant.getTime());
            String dd = new SimpleDateFormat("yyyy-MM-dd").format(debutCycleIntent);
            bdd.insertRegle(new Regle(dd, dureeRegle, dureeCycle, dm, dm, 0));
        }

        for (int i = 0; i < nombrePrevision; i++) {
            // Unlike the recorded cycles, no length test is made here, so a 10-day dureeCycle
            // still yields an ovulation, four days before the cycle's start.
            Calendar dateOvulation = DateUtils.getCalendar();
            dateOvulation.setTime(calendar.getTime());
            dateOvulation.add(Calendar.DAY_OF_MONTH, dureeCycle - 14);
            results.addOvulation(dateOvulation);

            ArrayList<Calendar> ovula = new ArrayList<>();

            //J-5
            Calendar calendarNewJ5 = DateUtils.getCalendar();
            calendarNewJ5.setTime(dateOvulation.getTime());
            calendarNewJ5.add(Calendar.DAY_OF_MONTH, -5);
            ovula.add(calendarNewJ5);

            //J-4
            Calendar calendarNewJ4 = DateUtils.getCalendar();
            calendarNewJ4.setTime(dateOvulation.getTime());
            calendarNewJ4.add(Calendar.DAY_OF_MONTH, -4);
            ovula.add(calendarNewJ4);

            //J-3
            Calendar calendarNewJ3 = DateUtils.getCalendar();
            calendarNewJ3.setTime(dateOvulation.getTime());
            calendarNewJ3.add(Calendar.DAY_OF_MONTH, -3);
            ovula.add(calendarNewJ3);

            //J-2
            Calendar calendarNewJ2 = DateUtils.getCalendar();
            calendarNewJ2.setTime(dateOvulation.getTime());
            calendarNewJ2.add(Calendar.DAY_OF_MONTH, -2);
            ovula.add(calendarNewJ2);

            //J-1
            Calendar calendarNew = DateUtils.getCalendar();
            calendarNew.setTime(dateOvulation.getTime());
            calendarNew.add(Calendar.DAY_OF_MONTH, -1);
            ovula.add(calendarNew);

            //J
            Calendar calendarNewJ = DateUtils.getCalendar();
            calendarNewJ.setTime(dateOvulation.getTime());
            ovula.add(calendarNewJ);

            //J+1
            Calendar calendarNewJplus = DateUtils.getCalendar();
            calendarNewJplus.setTime(dateOvulation.getTime());
            calendarNewJplus.add(Calendar.DAY_OF_MONTH, 1);
            ovula.add(calendarNewJplus);

            results.addFertilite(ovula);

            ArrayList<Calendar> regle = new ArrayList<>();

            for (int jour = 0; jour < dureeRegle; jour++) {
                Calendar calendarNewJplusR = DateUtils.getCalendar();
                calendarNewJplusR.setTime(debutCycleIntent);
                // Period days are offset from the original start by i times dureeCycle plus jour,
                // which matches the moving calendar: with 28-day cycles, the third cycle begins 56
                // days after the first.
                calendarNewJplusR.add(Calendar.DAY_OF_MONTH, i * dureeCycle + jour);
                regle.add(calendarNewJplusR);
            }

            results.addRegles(regle);

            calendar.add(Calendar.DAY_OF_MONTH, dureeCycle);
        }

        return results;
    }

    /**
     * Whole days from the millisecond difference, truncated toward zero: 36 hours gives 1, a
     * 23-hour day across a clock change gives 0, and the result is negative when dateNewer is
     * earlier.
     */
    public static int differenceBetween(Date dateNewer, Date dateOlder) {
        return (int) ((dateNewer.getTime() - dateOlder.getTime()) / 1000 / 60 / 60 / 24);
    }
}

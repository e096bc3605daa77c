package com.lordeza;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.lordeza.base.BDD;
import com.lordeza.base.Regle;
import com.lordeza.fragments.GrossesseFragment;
import com.lordeza.fragments.HomeFragment;
import com.lordeza.fragments.ModifierCalendrierFragment;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;
import com.lordeza.model.User;
import com.lordeza.objet.CalculPrevision;
import com.lordeza.objet.ResultatPrevision;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import static com.lordeza.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The calendar and the editing of period days, and the rules of CalculPrevision, the title panel and the editor. */
public class CalendarTest extends AppTest {
    private View calendar;
    private int month;

    static int months(Calendar c) {
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    /** Taps the day's cell, moving with the month arrows from the month shown (a new calendar shows today's). */
    void tapDay(View root, Calendar day) {
        View cal = root.findViewById(R.id.calendarView);
        if (cal != calendar) {
            calendar = cal;
            month = months(day(0));
        }
        for (; month < months(day); month++) find(cal, "\u203A").performClick();
        for (; month > months(day); month--) find(cal, "\u2039").performClick();
        find(cal, String.valueOf(day.get(Calendar.DAY_OF_MONTH))).performClick();
    }

    /** The title panel's three lines. */
    static List<String> panel(View root) {
        return Arrays.asList(text(root, R.id.txtTitre1).replaceAll("\\s+", " "), text(root, R.id.txtTitre2), text(root, R.id.txtTitre3));
    }

    /** The local table's rows as "start/period days/cycle days". */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Regle r : new BDD(RuntimeEnvironment.getApplication()).getAllRegle())
            rows.add(r.getDateDebut() + "/" + r.getPeriodeRegle() + "/" + r.getPeriodeCycle());
        return rows;
    }

    static List<String> ymds(List<Calendar> days) {
        List<String> l = new ArrayList<>();
        for (Calendar c : days) l.add(c == null ? null : ymd(c));
        return l;
    }

    /** n days in a row from today + first. */
    static List<String> run(int first, int n) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(ymd(day(first + i)));
        return l;
    }

    @Test
    public void calendarSeedsTheTableAndFillsTheTitlePanelForEachKindOfDay() throws Exception {
        // last period 60 days ago, 28-day cycles: recorded starts 60, 32 and 4 days ago
        signIn(newAccount("cal@test.tn", ymd(day(-60))));
        HomeActivity home = startApp(new Intent());
        View v = shown(home).getView();
        assertEquals(List.of(ymd(day(-60)) + "/5/28", ymd(day(-32)) + "/5/28", ymd(day(-4)) + "/5/28"), rows());

        // today is the 5th and last day of the period that began 4 days ago
        assertEquals(List.of("5ème jour", "Dernier jour de vos règles", ""), panel(v));
        tapDay(v, day(-4));
        assertEquals(List.of("1er jour", "Jours de règles restants : 4", ""), panel(v));
        tapDay(v, day(-2));
        assertEquals(List.of("3ème jour", "Jours de règles restants : 2", ""), panel(v));
        // ovulation 14 days after the start, fertile from 5 days before it
        tapDay(v, day(5));
        assertEquals(List.of("1er jour", "de votre période", "de fertilité"), panel(v));
        tapDay(v, day(10));
        assertEquals(List.of("Ovulation", "Chance élevée de tomber enceinte", ""), panel(v));
        // next period 28 days after the last start
        tapDay(v, day(20));
        assertEquals(List.of("4 jours", "restants avant vos règles", ""), panel(v));
        tapDay(v, day(23));
        assertEquals(List.of("1 jour", "restant avant vos règles", ""), panel(v));
    }

    @Test
    public void pregnancyModeShowsItsTitleAndIgnoresDayTaps() throws Exception {
        String code = newAccount("enceinte@test.tn", ymd(day(-3)));
        backend("updateAlertUser", "code_user", code, "champs", "mode_grossesse", "status", "1");
        signIn(code);
        HomeActivity home = startApp(new Intent());
        View v = shown(home).getView();

        tapDay(v, day(-3));
        assertEquals("Grossesse", text(v, R.id.txtTitre1));
        assertEquals(View.GONE, v.findViewById(R.id.txtTitre2).getVisibility());
        assertEquals("Désactiver le mode grossesse", text(v, R.id.btnEditDates));
        v.findViewById(R.id.btnEditDates).performClick();
        assertTrue(shown(home) instanceof GrossesseFragment);
    }

    @Test
    public void predictionsGiveOvulationFertileWindowAndPeriodsForEachCycleThenForecast() {
        User.getUser().setDateRegle(ymd(day(-60)));
        User.getUser().setNbJourCycle("28");
        BDD bdd = new BDD(RuntimeEnvironment.getApplication());
        Vector<Regle> recorded = new Vector<>(List.of(
                new Regle(ymd(day(-80)), 5, 30, "", "", 1),
                // 18 days is not more than 4 + 14: no ovulation in that cycle
                new Regle(ymd(day(-50)), 4, 18, "", "", 1),
                new Regle(ymd(day(-32)), 6, 28, "", "", 1)));

        ResultatPrevision r = CalculPrevision.baseEtCalculPrevision(26, 5, recorded, 2, bdd);

        // recorded cycles use their own cycle length, except the last, which takes the current one (26);
        // the forecast starts one profile cycle (28) after the last start, 4 days ago, and repeats every 26 days
        assertEquals(Arrays.asList(ymd(day(-64)), null, ymd(day(-20)), ymd(day(8)), ymd(day(34))), ymds(r.getOvulations()));
        assertEquals(run(-69, 7), ymds(r.getFertilites().get(0)));
        assertEquals(List.of(), r.getFertilites().get(1));
        assertEquals(run(-25, 7), ymds(r.getFertilites().get(2)));
        assertEquals(run(3, 7), ymds(r.getFertilites().get(3)));
        assertEquals(run(29, 7), ymds(r.getFertilites().get(4)));
        assertEquals(run(-80, 5), ymds(r.getRegles().get(0)));
        assertEquals(run(-50, 4), ymds(r.getRegles().get(1)));
        assertEquals(run(-32, 6), ymds(r.getRegles().get(2)));
        assertEquals(run(-4, 5), ymds(r.getRegles().get(3)));
        assertEquals(run(22, 5), ymds(r.getRegles().get(4)));
        // a forecast start already past is recorded
        assertEquals(List.of(ymd(day(-4)) + "/5/26"), rows());
    }

    @Test
    public void editedDaysAreSavedAndSentToTheServer() throws Exception {
        String code = newAccount("modif@test.tn", ymd(day(-3)));
        signIn(code);
        HomeActivity home = startApp(new Intent());
        shown(home).getView().findViewById(R.id.btnEditDates).performClick();
        View v = shown(home).getView();
        assertTrue(shown(home) instanceof ModifierCalendrierFragment);

        // the first day of the period is taken off
        tapDay(v, day(-3));
        v.findViewById(R.id.btnEnregistrer).performClick();
        assertTrue(shown(home) instanceof HomeFragment);
        assertEquals(List.of(ymd(day(-2)) + "/4/27"), rows());
        assertEquals(List.of("3ème jour", "Jours de règles restants : 1", ""), panel(shown(home).getView()));

        // sent: the server's answer then replaces the table, its rows marked as uploaded
        waitFor(() -> new BDD(home).getAllRegle().get(0).getUploaded() == 1);
        JSONArray onServer = backend("regleUser", "code_client", code).getJSONArray("results");
        assertEquals(1, onServer.length());
        assertEquals(ymd(day(-2)), onServer.getJSONObject(0).getString("dateDebut"));
        assertEquals("4", onServer.getJSONObject(0).getString("periodeRegle"));
        assertEquals("27", onServer.getJSONObject(0).getString("periodeCycle"));
        assertEquals(List.of(ymd(day(-2)) + "/4/27"), rows());
    }

    @Test
    public void togglingDaysExtendsShortensSplitsAndStartsPeriods() throws Exception {
        // the one recorded period is the 17th-21st of last month; a 50-day cycle puts the next one in the future
        Calendar first = day(0);
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.MONTH, -1);
        String code = newAccount("bascule@test.tn", ymd(plus(first, 16)));
        backend("updatePref", "code_user", code, "nb_jour_cycle", "50");
        signIn(code);
        HomeActivity home = startApp(new Intent());
        shown(home).getView().findViewById(R.id.btnEditDates).performClick();
        View v = shown(home).getView();

        tapDay(v, plus(first, -10)); // a month without period days: a whole period starts there
        tapDay(v, plus(first, 5));   // a lone day in a month with period days: a one-day period
        tapDay(v, plus(first, 15));  // the day before the period: added to it
        tapDay(v, plus(first, 21));  // the day after: added too, 16th-22nd
        tapDay(v, plus(first, 16));  // inside: split into 16th and 18th-22nd
        tapDay(v, plus(first, 21));  // last day taken off: 18th-21st
        v.findViewById(R.id.btnEnregistrer).performClick();

        // each saved cycle runs to the next start; the last one to the forecast 50 days after the recorded start
        assertEquals(List.of(ymd(plus(first, -10)) + "/5/15", ymd(plus(first, 5)) + "/1/10",
                ymd(plus(first, 15)) + "/1/2", ymd(plus(first, 17)) + "/4/49"), rows());
    }

    @Test
    public void tappingTodayWeeksAfterTheLastPeriodStartsAPeriodOfItsOwn() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Android's clock, which tells today, as on a device
        signIn(newAccount("aujourdhui@test.tn", ymd(day(-20))));
        HomeActivity home = startApp(new Intent());
        shown(home).getView().findViewById(R.id.btnEditDates).performClick();
        View v = shown(home).getView();
        tapDay(v, day(0));
        v.findViewById(R.id.btnEnregistrer).performClick();
        // today's period runs to the forecast start, 28 days after the recorded one
        assertEquals(List.of(ymd(day(-20)) + "/5/20", ymd(day(0)) + "/5/8"), rows());
    }

    @Test
    public void aDayInAMonthWithoutPeriodDaysStartsAWholePeriodWhatEarlierYearsHold() throws Exception {
        // periods every 60 days from the 1st of the month two months back, a year ago: none in that month this year
        Calendar month = day(0);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -2);
        Calendar yearAgo = (Calendar) month.clone();
        yearAgo.add(Calendar.YEAR, -1);
        String code = newAccount("annee@test.tn", ymd(yearAgo));
        backend("updatePref", "code_user", code, "nb_jour_cycle", "60");
        signIn(code);
        HomeActivity home = startApp(new Intent());
        shown(home).getView().findViewById(R.id.btnEditDates).performClick();
        View v = shown(home).getView();
        tapDay(v, plus(month, 14));
        v.findViewById(R.id.btnEnregistrer).performClick();
        assertTrue(rows().toString(), rows().stream().anyMatch(r -> r.startsWith(ymd(plus(month, 14)) + "/5/")));
    }

    static Calendar plus(Calendar c, int n) {
        Calendar d = (Calendar) c.clone();
        d.add(Calendar.DAY_OF_MONTH, n);
        return d;
    }
}

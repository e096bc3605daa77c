/*
 * Lets the user edit, on a calendar, the runs of consecutive days stored as Regle rows, then save
 * them back. getResults reads the user's day counts and every stored Regle from BDD, has
 * CalculPrevision compute a ResultatPrevision, and hands its runs, ovulation days and fertile days
 * to the CalendarView. A tap on a day up to the view's creation time first finds the run the day
 * falls in or precedes (rechercheIndex). updateDates then edits the list of runs held by resultat
 * in place, and the calendar is redrawn. The save button replaces all stored rows with the runs
 * that start on or before today, may add one row starting tomorrow, and leaves the screen.
 */
package com.lordeza.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.lordeza.base.BDD;
import com.lordeza.base.Regle;
import com.lordeza.lilas.ApplicationActivity;
import com.lordeza.lilas.R;
import com.lordeza.model.User;
import com.lordeza.objet.CalculPrevision;
import com.lordeza.objet.ResultatPrevision;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class ModifierCalendrierFragment extends BaseFragment implements View.OnClickListener{

    View myFragmentView;
    CalendarView calendarView;
    BDD base;
    int nb_jour_regle = 0;
    int nb_jour_cycle = 0;
    String date_regle;
    String codeUser;
    Vector<Regle> reglesBase ;
    /**
     * Holds the computed runs: getRegles() is a list of runs, each an ArrayList of Calendar days.
     * The tap and save code read the runs as ordered by date, since rechercheIndex stops at the
     * first run reaching the tapped day and synchroniserBase stops at the first run after today.
     */
    ResultatPrevision resultat;
    User user;
    Calendar minDate;
    Calendar maxDate;
    /**
     * Pattern of the start dates stored in Regle rows; loadAndCalcul takes the month as the second
     * "-"-separated field of such a value.
     */
    String format = "yyyy-MM-dd";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.activity_modifier_calendrier, container, false);
        codeUser =  PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getString(R.string.code_user_pref), "");
        user = User.getUser();
        base = new BDD(getContext());
        calendarView = myFragmentView.findViewById(R.id.calendarView);

        calendarView.mCalendarProperties.setCalendarType(CalendarView.CLASSIC);

        calendarView.setHeaderColor(R.color.transparent );

        calendarView.mCalendarProperties.setTodayLabelColor(getResources().getColor(R.color.violet3));
        calendarView.mCalendarProperties.setDaysLabelsColor(getResources().getColor(R.color.violet2));
        calendarView.mCalendarProperties.setSelectionColor(getResources().getColor(R.color.violet));
        // maxDate is the moment the view is built; it is passed to the calendar as its maximum
        // date and reused by the tap handler below.
        maxDate = Calendar.getInstance();
        calendarView.setMaximumDate(maxDate);
        int nbJourCycle = Integer.parseInt(user.getNbJourCycle());
        minDate = Calendar.getInstance();
        minDate.add(Calendar.DAY_OF_MONTH ,-nbJourCycle);

        calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {

                Log.e("OnDayClick", "date=" + eventDay.getCalendar().getTime());
                Calendar date = eventDay.getCalendar();

                // Days after maxDate are ignored; because maxDate keeps the build time, the first
                // day after midnight is refused while the same screen stays open.
                if (!date.after(maxDate)) {
                    resultat.logResults();
                    // The run the day belongs to, or the first one after it; the redraw comes
                    // after the edit so the calendar shows the changed runs.
                    int index = rechercheIndex(date);
                    updateDates(date, index);
                    resultat.logResults();
                    calendarView.mCalendarPageAdapter.notifyDataSetChanged();
                }


            }
        });

        myFragmentView.findViewById(R.id.btnEnregistrer).setOnClickListener(this);
        // Fills resultat, which both the tap handler and the save button read.
        getResults();
        setScreenNameAnalitycs( "Modifier regles");
        return myFragmentView;
    }

    /**
     * Edits the runs for one tapped day. A tap on today either cuts the run at today or adds
     * nbJourRegle days from today; a tap on another day removes, splits, extends, merges or starts
     * a run. index may move when a run is inserted before it.
     */
    private void updateDates(Calendar dateClick, int index) {

        // Today with hours, minutes and seconds zeroed but milliseconds kept; it is only used to
        // find today's position by calendar day, not by exact time.
        Calendar dateAjd = Calendar.getInstance();
        dateAjd.set(Calendar.HOUR_OF_DAY,0);
        dateAjd.set(Calendar.MINUTE,0);
        dateAjd.set(Calendar.SECOND,0);



            // isToday compares calendar days, so the time part of the tapped Calendar does not
            // matter here.
            if (DateUtils.isToday(dateClick.getTime().getTime())) {


                // contains uses Calendar.equals, so only a day holding exactly the same instant
                // counts, not merely the same date.
                if (resultat.getRegles().get(index).contains(dateClick)) {

                    //une règle déjà existé
                    int position = rechercheIndexDay(dateAjd, index);
                    int taille = resultat.getRegles().get(index).size();

                    // position is the first day of the run on today's date; removing at position
                    // taille - position times drops that day and every later one, since each
                    // removal shifts the next day into place. Example: a run over the 3rd to 7th
                    // tapped on the 5th keeps the 3rd and 4th.
                    for (int i = position; i < taille; i++) {
                        resultat.getRegles().get(index).remove(position);
                    }

                } else {
                    // Today is not in the run yet: either a run of nbJourRegle days from today is
                    // added or the previous run is continued.
                    int daysToAdd = Integer.parseInt(user.getNbJourRegle());

                    if(index > 0){
                        ArrayList<Calendar> lastMonth = resultat.getRegles().get(index - 1);
                        Calendar lastInLastMonth = lastElement(lastMonth);
                        // An empty previous run gives null, and the days then go into the run at
                        // index instead.
                        if(lastInLastMonth != null){
                            int difference = CalculPrevision.differenceBetween(dateClick.getTime(), lastInLastMonth.getTime());
                            // If the previous run ends the day before today, today continues it,
                            // so only the missing days are added. Example: nbJourRegle 5 and a
                            // 3-day run ending yesterday give 2 new days, 5 in total. Otherwise
                            // today starts a run of its own, put before the run at index, and
                            // index moves past it.
                            if(difference == 1) daysToAdd = daysToAdd - lastMonth.size();
                            else resultat.getRegles().add(index++, new ArrayList<Calendar>());
                            Log.e("daysToAdd", "daysToAdd=" + daysToAdd);
                            // These days go into the run before index: the previous one, or today's.
                            for (int i = 0; i < daysToAdd; i++) {

                                // Each day is a fresh Calendar copied from the tap and moved i
                                // days forward, so the tapped Calendar itself is not changed on
                                // this path.
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(dateClick.getTime());
                                calendar.add(Calendar.DAY_OF_MONTH, i);
                                resultat.getRegles().get(index - 1).add(calendar);

                            }
                        } else {
                            for (int i = 0; i < daysToAdd; i++) {

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(dateClick.getTime());
                                calendar.add(Calendar.DAY_OF_MONTH, i);
                                resultat.getRegles().get(index).add(calendar);

                            }
                        }
                    } else {
                        // With no earlier run to continue, the days are appended to the end of the
                        // run at index.
                        for (int i = 0; i < daysToAdd; i++) {

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(dateClick.getTime());
                            calendar.add(Calendar.DAY_OF_MONTH, i);
                            resultat.getRegles().get(index).add(calendar);

                        }
                    }

                }
            } else {


                // Same exact-instant test as above, here for a day other than today.
                if (resultat.getRegles().get(index).contains(dateClick)) {

                    //une règle déjà existe
                    int position = resultat.getRegles().get(index).indexOf(dateClick);
                    int taille = resultat.getRegles().get(index).size();

                    // A day strictly inside the run splits it: the days after it become a new run
                    // right after, and the tapped day and the rest are cut from the original.
                    // Example: run 1..5 tapped on 3, position 2, gives runs 1..2 and 4..5.
                    if (position > 0 && position < (taille - 1)) {
                        //différencier en deux liste si on clique au milieu un date de règle
                        List<Calendar> secondArray = resultat.getRegles().get(index).subList(position + 1, taille);
                        // The sublist is a view of the run, so it is copied before the removals
                        // below change that run.
                        ArrayList<Calendar> newRegles = new ArrayList<>(secondArray);
                        resultat.getRegles().add(index + 1, newRegles);
                        //supprime le reste de la première liste
                        for (int i = position; i < taille; i++) {
                            resultat.getRegles().get(index).remove(position);
                        }
                    } else {
                        // A first or last day is just removed; a one-day run is left as an empty
                        // list in its place.
                        resultat.getRegles().get(index).remove(position);

                    }

                } else {

                    // If a day of the same month is found before the scan passes the tap, the tap
                    // adds or links a single day; otherwise a whole new run is built.
                    if (monthConainsRegles(dateClick)) {
                        // A difference of 1 means the run at index starts the day after the tapped
                        // day.
                        int difference = CalculPrevision.differenceBetween(resultat.getRegles().get(index).get(0).getTime(), dateClick.getTime());

                        Calendar dateDernierMoisPrecedent = null;
                        if(index > 0 ) dateDernierMoisPrecedent = lastElement(resultat.getRegles().get(index - 1));

                        // Example: runs 1..2 and 4..5 with a tap on 3 give index 1; 3 is put in
                        // front of 4..5, and because 2 is the day before 3 that run is appended to
                        // 1..2 and removed, leaving one run 1..5.
                        if (difference == 1) {
                            resultat.getRegles().get(index).add(0, dateClick);
                            if(dateDernierMoisPrecedent != null) {
                                difference = CalculPrevision.differenceBetween(dateClick.getTime(), dateDernierMoisPrecedent.getTime());
                                if(difference == 1){
                                    resultat.getRegles().get(index - 1).addAll(resultat.getRegles().get(index));
                                    resultat.getRegles().remove(index);
                                }
                            }
                        }
                        else {
                            // The tap does not touch the next run: it extends the previous run if
                            // that run ends the day before, else it becomes a one-day run inserted
                            // at index, ahead of the run it precedes.
                            if(dateDernierMoisPrecedent != null) {
                                difference = CalculPrevision.differenceBetween(dateClick.getTime(), dateDernierMoisPrecedent.getTime());
                                if(difference == 1){
                                    resultat.getRegles().get(index - 1).add(dateClick);
                                } else {
                                    ArrayList<Calendar> arrayList = new ArrayList<>();
                                    arrayList.add(dateClick);
                                    resultat.getRegles().add(index, arrayList);
                                }
                            } else {
                                ArrayList<Calendar> arrayList = new ArrayList<>();
                                arrayList.add(dateClick);
                                resultat.getRegles().add(index, arrayList);
                            }
                        }
                    } else {
                        // No day of this month was found, so a new run of nbJourRegle days is
                        // built from the tap.
                        ArrayList<Calendar> arrayList = new ArrayList<>();
                        int daysToAdd = Integer.parseInt(user.getNbJourRegle());
                        boolean jumpedOver = false;
                        for (int i = 0; i < daysToAdd; i++) {
                            Calendar c = Calendar.getInstance();
                            // dateClick is moved one day forward per loop below, so each copy is
                            // the next day and the tapped Calendar ends past the new days.
                            c.setTime(dateClick.getTime());


                            // On an exact-instant match with the first day of the run at index the
                            // new days run into it. That run is replaced by the new days followed
                            // by its own. Example: nbJourRegle 5, a tap on the 10th and a run
                            // starting the 13th give one run from the 10th to that run's end.
                            if (c.equals(resultat.getRegles().get(index).get(0))) {
                                jumpedOver = true;
                                arrayList.addAll(resultat.getRegles().get(index));
                                // The insert moves the old run to index + 1, so removing there
                                // replaces it.
                                resultat.getRegles().add(index, arrayList);
                                resultat.getRegles().remove(index + 1);
                                break;
                            }

                            arrayList.add(c);
                            dateClick.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        // Without that match the new run is inserted at index, pushing the old run
                        // to index + 1. If that run starts the day after the new run's last day
                        // the two are joined. Example: nbJourRegle 5 and a tap on the 10th give
                        // days 10..14, which merge with a run starting on the 15th.
                        if(!jumpedOver) {
                            resultat.getRegles().add(index, arrayList);
                            if (index + 1 < resultat.getRegles().size()) {
                                Date d = resultat.getRegles().get(index).get(resultat.getRegles().get(index).size() - 1).getTime();
                                int difference = CalculPrevision.differenceBetween(resultat.getRegles().get(index + 1).get(0).getTime(), d);
                                if (difference == 1) {
                                    resultat.getRegles().get(index).addAll(resultat.getRegles().get(index + 1));
                                    resultat.getRegles().remove(index + 1);
                                }
                            }

                        }
                    }
                }

            }


    }

    /**
     * Returns the position in run index of the first day with the same year, month and day as
     * dateClick, ignoring the time, or -1 if there is none.
     */
    private int rechercheIndexDay(Calendar dateClick, int index){

        for (int i = 0; i < resultat.getRegles().get(index).size(); i++) {

            Date d = resultat.getRegles().get(index).get(i).getTime();
            if (d.getYear() == dateClick.getTime().getYear() && d.getMonth()  == dateClick.getTime().getMonth()
                    && d.getDate()  == dateClick.getTime().getDate()) {
                return i;

            }

        }
        return -1;
    }

    /**
     * Returns the first run holding a day on or after the selected instant, that is, the run the
     * day falls in or the next one; if every day is earlier it returns the last run. Example: runs
     * 3..7 January and 2..6 February with a tap on 20 January give 1. With no runs the result is
     * -1.
     */
    private int rechercheIndex(Calendar dateSelected){

        for(int i = 0 ; i < resultat.getRegles().size(); i ++){
            ArrayList<Calendar> dates = resultat.getRegles().get(i);
            for(int j = 0; j < dates.size() ; j++){
                if(!dates.get(j).getTime().before(dateSelected.getTime())){
                    // superieur
                    return i;
                }
            }
        }
        return resultat.getRegles().size() - 1;
    }

    /**
     * Callers read null as "no earlier run to join".
     */
    private Calendar lastElement(ArrayList<Calendar> list){
        if(list.size() > 0) return list.get(list.size() - 1);
        return null;
    }

    /**
     * Scans runs in order and answers true on the first day in the same month and year as the
     * click. The scan stops at the first day after the click.
     */
    private boolean monthConainsRegles(Calendar dateClick){



        for(int i = 0 ; i < resultat.getRegles().size(); i ++){
            ArrayList<Calendar> dates = resultat.getRegles().get(i);
            for(int j = 0 ; j < dates.size() ; j++){
                if(dateClick.getTime().getYear() == dates.get(j).getTime().getYear() && dateClick.getTime().getMonth() == dates.get(j).getTime().getMonth()){
                    return true;
                }
                // Tested after the month check, so a later day in the same month still answers
                // true; only a later month stops the scan.
                if(dates.get(j).getTime().after(dateClick.getTime())){
                    return false;
                }

            }
        }
        return false;

    }

    /**
     * The day counts are stored as strings on the user, so a non-numeric value makes parseInt
     * throw; they must be set here before loadAndCalcul reads them.
     */
    void getResults() {


        nb_jour_regle = Integer.parseInt(user.getNbJourRegle());
        nb_jour_cycle = Integer.parseInt(user.getNbJourCycle());
        date_regle = user.getDateRegle();
        reglesBase = base.getAllRegle();
        loadAndCalcul(reglesBase);

    }

    private void loadAndCalcul(Vector<Regle> allRegles){
        try {
            // With no stored rows, the user's own date stands for both the first and the last
            // start.
            String firstElementInBase = user.getDateRegle();
            String lastElementInBase = user.getDateRegle();

            if(allRegles.size() > 0){
                firstElementInBase = allRegles.get(0).getDateDebut();
                lastElementInBase = allRegles.get(allRegles.size() - 1).getDateDebut();
            }

            // Second field of a yyyy-MM-dd start, the month from 1 to 12; it is lowered by one
            // below to match java.util.Calendar months, which count from 0.
            String firstMonthInBase = firstElementInBase.split("-")[1];
            // The parsed value is not kept; a start not in the format throws here and skips both
            // the calculation and the calendar setup.
            new SimpleDateFormat(format).parse(lastElementInBase);


            resultat = CalculPrevision.baseEtCalculPrevision(nb_jour_cycle,nb_jour_regle,allRegles,1,
                    base);
            resultat.logResults();

            // The list returned by resultat.getRegles() is the same object the tap handler edits
            // later.
            calendarView.setCicle(resultat.getOvulations(), resultat.getRegles(), resultat.getFertilites(), Integer.parseInt(firstMonthInBase) - 1, true);

        }catch (ParseException e){
            e.printStackTrace();
        }


    }

    /**
     * Replaces every stored row with the edited runs, writing each run that starts on or before
     * today. Each row stores the run's start date, its length and the days to the next run's
     * start, or nbJourCycle when there is no next run.
     */
    private void synchroniserBase(){
        // All rows are removed first, so a failure later leaves only the rows inserted so far.
        base.removeAllRegle();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        Date today = calendar.getTime();
        // One timestamp with the time of day is shared by every row written in this call.
        String actualDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

        String lastInsertedDateDebut = "";

        for(int index = 0 ; index < resultat.getRegles().size(); index++ ){
            ArrayList<Calendar> arrayList = resultat.getRegles().get(index);
            try {
                // The first run that starts after today ends the loop, so that run and every later
                // one are dropped from storage. An empty run throws on get(0); the catch skips it
                // and the loop goes on.
                if (!arrayList.get(0).getTime().after(today)) {
                    Integer.parseInt(user.getNbJourRegle());
                    int periodeCycle = Integer.parseInt(user.getNbJourCycle());
                    String dateDebut = new SimpleDateFormat(format).format(arrayList.get(0).getTime());
                    int days = arrayList.size();
                    // Example: runs starting on the 1st and the 29th of one month give the first
                    // row a cycle of 28.
                    if (index + 1 < resultat.getRegles().size()) {
                        ArrayList<Calendar> secondArrayList = resultat.getRegles().get(index + 1);
                        if(secondArrayList.size() > 0) {
                            periodeCycle = CalculPrevision.differenceBetween(secondArrayList.get(0).getTime(), arrayList.get(0).getTime());
                        }
                    }
                    Regle regle = new Regle(dateDebut
                            , days, periodeCycle, actualDate, actualDate, 0);
                    Log.e("oopaaa","insertion base dateDebut=" + dateDebut + " periodeRegle=" + days + " periodeCycle=" + periodeCycle);
                    base.insertRegle(regle);
                    lastInsertedDateDebut = dateDebut;
                } else {
                    break;
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        try {
            // With no row inserted the empty string fails to parse, and nothing more is added.
            Date lastDateDebut = new SimpleDateFormat(format).parse(lastInsertedDateDebut);
            int difference = CalculPrevision.differenceBetween(today, lastDateDebut);
            // If a full cycle or more has passed since the last stored start, one more row with
            // the default lengths starts tomorrow. Example: nbJourCycle 28 and a last start 30
            // days ago give 30 >= 28.
            if(difference >= Integer.parseInt(user.getNbJourCycle())){
                calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY,0);
                calendar.set(Calendar.MINUTE,0);
                calendar.set(Calendar.SECOND,0);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                String newDateDebut = new SimpleDateFormat(format).format(calendar.getTime());
                int periodeRegle = Integer.parseInt(user.getNbJourRegle());
                int periodeCycle = Integer.parseInt(user.getNbJourCycle());
                Regle regle = new Regle(newDateDebut
                        , periodeRegle, periodeCycle, actualDate, actualDate, 0);
                Log.e("oopaaa","insertion base dateDebut=" + newDateDebut + " periodeRegle=" + periodeRegle + " periodeCycle=" + periodeCycle);
                base.insertRegle(regle);


            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            // Save writes the rows before sendBD runs on the host activity, which must be an
            // ApplicationActivity or the cast throws; then the screen closes.
            case R.id.btnEnregistrer:
                synchroniserBase();
                ((ApplicationActivity) getActivity()).sendBD(getContext());
                getActivity().onBackPressed();
            break;

        }
    }
}

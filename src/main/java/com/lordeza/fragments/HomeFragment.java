/*
 * Shows the menstrual-cycle calendar and a header that describes the selected day. Each onResume
 * checks the user's pregnancy flag: in pregnancy mode the calendar becomes a plain view whose day
 * clicks do nothing, and the title shows the pregnancy label. Otherwise getResults reads the
 * user's day counts and last period date, fills the local database with one period record per past
 * cycle if it is empty, and passes the records to loadAndCalcul. loadAndCalcul computes the
 * predictions, draws them on the calendar and selects the day returned by DateUtils.getCalendar().
 * Day clicks then go to dateSelected, which fills the header from the shared resultat.
 */
package com.lordeza.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.lordeza.base.BDD;
import com.lordeza.base.Regle;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;
import com.lordeza.objet.CalculPrevision;
import com.lordeza.objet.ResultatPrevision;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * Clicks from the edit-dates and advice buttons come back to this fragment's onClick; `user` and
 * `mFragmentNavigation` come from BaseFragment.
 */
public class HomeFragment extends BaseFragment  implements View.OnClickListener {

    View myFragmentView ;
    com.applandeo.materialcalendarview.CalendarView calendarView  ;
    BDD base;
    /**
     * The prediction lists that dateSelected reads; it must be set before any day is selected,
     * which loadAndCalcul does in normal mode before the first dateSelected call.
     */
    ResultatPrevision resultat  ;
    /**
     * Filled in getResults from the user's stored values; choix_utilisation is 1 unless the user
     * holds another number, and it picks which countdown dateSelected shows.
     */
    int nb_jour_regle,nb_jour_cycle ,choix_utilisation ;
    /**
     * The pattern used both to write and to parse every stored day string, so the month is always
     * the second "-" field.
     */
    String date_regle ,format = "yyyy-MM-dd";
    RelativeLayout layout_titre ;
    TextView txtTitre1 , txtTitre2 , txtTitre3  ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState){
        myFragmentView = inflater.inflate(R.layout.fragment_home, container, false);

        base=new BDD(getContext());

        layout_titre = (RelativeLayout)myFragmentView.findViewById(R.id.layout_titre) ;

        txtTitre1 = (TextView)myFragmentView.findViewById(R.id.txtTitre1) ;
        txtTitre2 = (TextView)myFragmentView.findViewById(R.id.txtTitre2) ;
        txtTitre3 = (TextView)myFragmentView.findViewById(R.id.txtTitre3) ;

        myFragmentView.findViewById(R.id.btnEditDates).setOnClickListener(this);
        myFragmentView.findViewById(R.id.btnConseilHeader).setOnClickListener(this);

        calendarView = (com.applandeo.materialcalendarview.CalendarView)myFragmentView.findViewById(R.id.calendarView) ;
        calendarView.setHeaderColor(R.color.transparent);
        calendarView.mCalendarProperties.setTodayLabelColor(getResources().getColor(R.color.violet3));
        calendarView.mCalendarProperties.setDaysLabelsColor(getResources().getColor(R.color.violet2));
        calendarView.mCalendarProperties.setSelectionColor(getResources().getColor(R.color.violet));

        // The tag is the mode marker that onClick reads: "0" opens the date editor, "1" opens the
        // pregnancy screen.
        myFragmentView.findViewById(R.id.btnEditDates).setTag("0");

        return myFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the exact string "1" turns pregnancy mode on; null or any other value takes the
        // normal branch.
        if(user.getModeGrossesse()!=null && user.getModeGrossesse().equals("1")){

            TextView btnEditDates = (TextView)myFragmentView.findViewById(R.id.btnEditDates);
            btnEditDates.setText(getString(R.string.desactiver_mode_grossesse));
            myFragmentView.findViewById(R.id.btnEditDates).setTag("1");

            layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_fertilite);
            txtTitre1.setText(getString(R.string.grossesse));
            txtTitre1.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);

            txtTitre2.setVisibility(View.GONE);
            txtTitre3.setVisibility(View.GONE);

            // No predictions are computed in this branch, so the calendar is switched to the
            // classic type and given a listener that ignores clicks; dateSelected, which needs
            // resultat, is never reached.
            calendarView.mCalendarProperties.setCalendarType(CalendarView.CLASSIC);
            calendarView.setOnDayClickListener(new OnDayClickListener() {
                @Override
                public void onDayClick(EventDay eventDay) {
                    // day clicks are ignored in pregnancy mode
                }
            });

        }else{

            // The tag, the button's text and the title lines are reset here because a resumed
            // fragment that left pregnancy mode would otherwise keep them.
            myFragmentView.findViewById(R.id.btnEditDates).setTag("0");
            ((TextView)myFragmentView.findViewById(R.id.btnEditDates)).setText(getString(R.string.modifier_dates));
            txtTitre2.setVisibility(View.VISIBLE);
            txtTitre3.setVisibility(View.VISIBLE);
            // The one-day-picker type makes a click select a single day, which the listener passes
            // on to dateSelected.
            calendarView.mCalendarProperties.setCalendarType(CalendarView.ONE_DAY_PICKER);
            calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {
                Log.e("OnDayClick2" , "date="+eventDay.getCalendar().getTime());
                dateSelected(eventDay.getCalendar());
           }
            });

            // This runs on every resume, so predictions and the header are rebuilt after the date
            // editor returns.
            getResults();
        }
    }


    /**
     * Expects the user's period and cycle lengths as numeric strings; Integer.parseInt throws
     * NumberFormatException on an empty or non-numeric value.
     */
    void getResults(){
        nb_jour_regle = Integer.parseInt(user.getNbJourRegle());
        nb_jour_cycle =  Integer.parseInt(user.getNbJourCycle());
        date_regle = user.getDateRegle() ;
        Calendar calendrier = Calendar.getInstance();
        String dateJour = new SimpleDateFormat(format).format(calendrier.getTime()) ;
        String dateHeure = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendrier.getTime()) ;

        // A missing, empty or all-zero last-period date is replaced by today and saved back on the
        // user. This ensures the user.getDateRegle() calls below get a parsable day.
        if(date_regle==null||date_regle.length()==0||date_regle.equals("0000-00-00")){
            date_regle = dateJour ;
            user.setDateRegle(date_regle);
        }

        choix_utilisation = 1 ;
        // An empty choice string keeps the default of 1; the value itself must not be null for
        // length() to work.
        if(user.getChoixUtilisation().length()>0)
            choix_utilisation = Integer.parseInt(user.getChoixUtilisation()) ;

        // Seeding happens only on an empty table. It inserts the last period date, then one record
        // per cycle length while the next start is still before now. Example: last period 70 days
        // ago with a 28-day cycle inserts day 0, then the starts 42 and 14 days ago; the next
        // start, 14 days ahead, ends the loop, for three records.
        if(base.getAllRegle().size()==0){

            Regle regle = new Regle(user.getDateRegle(), nb_jour_regle, nb_jour_cycle, dateHeure, dateHeure, 0);
            base.insertRegle(regle);

            Calendar calendrierCycle = Calendar.getInstance();
            try {
                calendrierCycle.setTime(new SimpleDateFormat(format).parse(user.getDateRegle()));
                calendrierCycle.add(Calendar.DAY_OF_MONTH, nb_jour_cycle);

                // Calendar.getInstance() is read again on each pass, so the loop compares against
                // the current instant, and a start at midnight today still counts as past.
                while (calendrierCycle.before(Calendar.getInstance())){

                    String _dateDebut = new SimpleDateFormat(format).format(calendrierCycle.getTime()) ;
                    Regle regleSuivante = new Regle(_dateDebut, nb_jour_regle, nb_jour_cycle, dateHeure, dateHeure, 0);
                    base.insertRegle(regleSuivante);
                    calendrierCycle.add(Calendar.DAY_OF_MONTH, nb_jour_cycle);

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

        // The records are read back from the base so a freshly seeded table and an existing one go
        // through the same path.
        Vector<Regle> ListRegle = base.getAllRegle();
        for(int i=0;i<ListRegle.size();i++){
            Log.e("from base" , ListRegle.get(i).getDateDebut());
        }

        loadAndCalcul(ListRegle);

    }

    /**
     * Falls back to the user's last period date when there are no records. Otherwise it takes the
     * start dates of the first and last records in the order getAllRegle returns them.
     */
    private void loadAndCalcul(Vector<Regle> ListRegle){

        try {

            String _dateDebut = user.getDateRegle() ;
            String _dateFin = user.getDateRegle() ;

            if(ListRegle.size()>0){
                _dateDebut = ListRegle.get(0).getDateDebut();
                _dateFin = ListRegle.get(ListRegle.size()-1).getDateDebut() ;
            }
            String moisCourant = _dateDebut.split("-")[1];
            new SimpleDateFormat("yyyy-MM-dd").parse(_dateFin);

            // The cycle and period lengths, the records, 12 and the base are handed over; the
            // result holds the ovulation days, the period lists and the fertile lists.
            resultat = CalculPrevision.baseEtCalculPrevision(nb_jour_cycle, nb_jour_regle, ListRegle, 12, base);
            calendarView.setCicle(resultat.getOvulations(), resultat.getRegles(), resultat.getFertilites(),Integer.parseInt(moisCourant)-1);

            // Fills the header at once so it is not left empty until the first click.
            dateSelected(com.applandeo.materialcalendarview.utils.DateUtils.getCalendar());

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks the header by priority: ovulation day, then a day inside a period, then a day inside a
     * fertile window, and otherwise a countdown. contains and indexOf rely on Calendar.equals, so
     * a day matches only when its instant and calendar settings are identical to a stored entry.
     */
    private void dateSelected(Calendar dateCalendar){

        Calendar prochainRegle = null ;
        Calendar prochainFertilite = null ;
        if(resultat.getOvulations().contains(dateCalendar)){

            layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_ovulation);
            txtTitre1.setText(getString(R.string.ovulation));
            txtTitre2.setText(getString(R.string.chance_eleve));
            txtTitre3.setText("");

        }else{

            boolean trouvee = true ;
            // Each inner list is one period, its first entry the first day. The loop stops at the
            // first period containing the day. It also stops at the first period, in list order,
            // whose first day is after the selected day, remembered as prochainRegle.
            for(int i=0;i<resultat.getRegles().size();i++){
                if(resultat.getRegles().get(i).size()>0){

                    if(resultat.getRegles().get(i).contains(dateCalendar)){

                        layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_regle);

                        if(resultat.getRegles().get(i).indexOf(dateCalendar)==0){
                            // The 1-based position gets the "er" or "ème" suffix: index 0 reads as
                            // the 1st day, index 2 as the 3rd.
                            txtTitre1.setText(Html.fromHtml(resultat.getRegles().get(i).indexOf(dateCalendar)+1+"<small><sup>er</sup></small>"+getString(R.string.jour)));
                        }
                        else {
                            txtTitre1.setText(Html.fromHtml(resultat.getRegles().get(i).indexOf(dateCalendar)+1+"<small><sup>ème</sup></small>"+getString(R.string.jour)));

                        }

                        // Days left after the selected one. In a 5-day period, index 2 leaves 5 −
                        // 3 = 2, and the last day, index 4, leaves 0, which switches to the
                        // last-day text.
                        int nbRegle = resultat.getRegles().get(i).size() -  (resultat.getRegles().get(i).indexOf(dateCalendar)+1);
                        txtTitre2.setText(getString(R.string.txt_regles)+" "+nbRegle);

                        if(nbRegle==0)
                            txtTitre2.setText(R.string.txt_regles_dernier);

                        txtTitre3.setText("");
                        // Clearing the flag skips the fertile search and the countdown below.
                        trouvee = false ;
                        break ;
                    }else{
                        if(resultat.getRegles().get(i).get(0).getTime().after(dateCalendar.getTime())){
                            prochainRegle = resultat.getRegles().get(i).get(0) ;
                            break;
                        }
                    }
                }
            }

            // Fertile windows are searched the same way, but only when no period matched. A loop
            // that ended by finding prochainRegle still leaves the flag true.
            if(trouvee) {
                for (int i = 0; i < resultat.getFertilites().size(); i++) {

                    if (resultat.getFertilites().get(i).size() > 0) {

                        if (resultat.getFertilites().get(i).contains(dateCalendar)) {

                            layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_fertilite);

                            if (resultat.getFertilites().get(i).indexOf(dateCalendar) == 0) {
                                txtTitre1.setText(Html.fromHtml(resultat.getFertilites().get(i).indexOf(dateCalendar) + 1 + "<small><sup>er</sup></small>" + getString(R.string.jour)));
                            } else{
                                txtTitre1.setText(Html.fromHtml(resultat.getFertilites().get(i).indexOf(dateCalendar) + 1 + "<small><sup>ème</sup></small>" + getString(R.string.jour)));
                            }
                            txtTitre2.setText(getString(R.string.txt_fertilite));
                            txtTitre3.setText(getString(R.string.txt_fertilite2));
                            trouvee = false;
                            break;

                        } else {
                            if (resultat.getFertilites().get(i).get(0).getTime().after(dateCalendar.getTime())) {
                                prochainFertilite = resultat.getFertilites().get(i).get(0);
                                break;
                            }
                        }
                    }
                }
            }

            // Reached when the day is in no period or fertile window.
            if(trouvee) {

                // Both upcoming dates must be known even though only one is shown, so missing
                // either gives an empty header on the period background.
                if (prochainRegle == null || prochainFertilite == null) {

                    layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_regle);
                    txtTitre1.setText("");
                    txtTitre2.setText("");
                    txtTitre3.setText("");

                }else{
                    // Choice 1 counts down to the next period; any other value counts down to the
                    // next fertile window.
                    if (choix_utilisation == 1) {

                        layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_regle);

                        // Whole days between two midnights: 259200000 ms gives 3. Rounded, so a
                        // 23- or 25-hour day at a clock change still counts as one.
                        long nbDay = Math.round((prochainRegle.getTime().getTime() - dateCalendar.getTime().getTime()) / 86400000.0);
                        String libelle = getString(R.string.jour);
                        // Only counts above 1 take the plural, so 1 reads "jour" and 2 reads
                        // "jours".
                        if (nbDay > 1)
                            libelle = libelle + "s";

                        txtTitre1.setText(nbDay + " " + libelle);

                        String txtJourRestant = getString(R.string.txt_jour_restant);
                        if (nbDay > 1)
                            txtJourRestant = getString(R.string.txt_jour_restants);

                        txtTitre2.setText(txtJourRestant);
                        txtTitre3.setText("");


                    } else {

                        layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_fertilite);

                        // Same rounding as the period countdown: a fertile window starting 5
                        // midnights later gives 5.
                        long nbDay = Math.round((prochainFertilite.getTime().getTime() - dateCalendar.getTime().getTime()) / 86400000.0);
                        String libelle = getString(R.string.jour);
                        if (nbDay > 1)
                            libelle = libelle + "s";

                        txtTitre1.setText(nbDay + " " + libelle);
                        txtTitre2.setText(getString(R.string.txt_jour_restants_fertilite));
                        txtTitre3.setText("");
                    }
                }

            }
        }

    }

    /**
     * Only the two buttons wired in onCreateView reach this method.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.btnConseilHeader:
                Log.e("click" , "click") ;
                // The advice screen opens only on API 21 or later, and only when the host is a
                // HomeActivity, because of the cast.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ((HomeActivity) getActivity()).conseilDuJour();
                }
                break ;

            case R.id.btnEditDates:

                // The tag set in onResume decides the destination: "1" goes to the pregnancy
                // screen, and anything else goes to the date editor when navigation is available.
                if(view.getTag()!=null && view.getTag().equals("1")){
                    GrossesseFragment grossesseFragment = new GrossesseFragment();
                    mFragmentNavigation.pushFragment(grossesseFragment);
                }else {
                    if (mFragmentNavigation != null) {
                        mFragmentNavigation.pushFragment(new ModifierCalendrierFragment());
                    }
                }

                break ;
        }
    }

}

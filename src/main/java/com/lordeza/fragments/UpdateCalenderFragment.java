/*
 * Drives the home calendar screen. On each resume it either shows a plain pregnancy view, or loads
 * the user's cycle settings, fills the local BDD with period records and asks CalculPrevision for
 * predicted ovulation, period and fertile days. The result lands in resultat: loadAndCalcul passes
 * it to the calendar, and dateSelected reads it to set the three title lines and the header
 * background for the chosen day. The edit button's tag, "0" or "1", carries the current mode from
 * onResume to onClick.
 */
package com.lordeza.fragments;

import android.content.Intent;
import android.os.Build;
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
import com.applandeo.materialcalendarview.utils.DateUtils;
import com.lordeza.base.BDD;
import com.lordeza.base.Regle;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;
import com.lordeza.objet.CalculPrevision;
import com.lordeza.objet.ResultatPrevision;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class UpdateCalenderFragment extends BaseFragment implements View.OnClickListener
{
    View myFragmentView;
    CalendarView calendarView;
    RelativeLayout layout_titre;
    TextView txtTitre1,txtTitre2,txtTitre3;

    /**
     * Period and cycle lengths in days, parsed from the user's strings in getResults;
     * nb_jour_cycle is also the step between projected start dates.
     */
    int nb_jour_regle,nb_jour_cycle;
    /**
     * 1 makes the countdown target the next period; any other value targets the next fertile
     * window. Stays 1 when the user's setting is empty.
     */
    int choix_utilisation;
    /**
     * Built by loadAndCalcul and read by dateSelected; null until getResults has run once, which
     * happens only in normal mode.
     */
    ResultatPrevision resultat;
    String date_regle;
    BDD base;
    /**
     * Pattern used for today's date and for every projected start date.
     */
    String format = "yyyy-MM-dd";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        myFragmentView = inflater.inflate(R.layout.fragment_home, container, false);

        base = new BDD(getContext());

        layout_titre = (RelativeLayout)myFragmentView.findViewById(R.id.layout_titre);

        txtTitre1 = (TextView)myFragmentView.findViewById(R.id.txtTitre1);
        txtTitre2 = (TextView)myFragmentView.findViewById(R.id.txtTitre2);
        txtTitre3 = (TextView)myFragmentView.findViewById(R.id.txtTitre3);

        myFragmentView.findViewById(R.id.btnEditDates).setOnClickListener(this);
        myFragmentView.findViewById(R.id.btnConseilHeader).setOnClickListener(this);

        calendarView = (CalendarView)myFragmentView.findViewById(R.id.calendarView);
        calendarView.setHeaderColor(R.color.transparent);
        calendarView.mCalendarProperties.setTodayLabelColor(getResources().getColor(R.color.violet3));
        calendarView.mCalendarProperties.setDaysLabelsColor(getResources().getColor(R.color.violet2));
        calendarView.mCalendarProperties.setSelectionColor(getResources().getColor(R.color.violet));

        // Default tag "0" means normal mode; onResume switches it to "1" in pregnancy mode and
        // onClick branches on it.
        myFragmentView.findViewById(R.id.btnEditDates).setTag("0");
        return myFragmentView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Pregnancy mode applies only when the stored flag is exactly "1"; the null check comes
        // first so equals is never called on null.
        if(user.getModeGrossesse()!=null&&user.getModeGrossesse().equals("1"))
        {
            ((TextView)myFragmentView.findViewById(R.id.btnEditDates)).setText(getString(R.string.desactiver_mode_grossesse));
            myFragmentView.findViewById(R.id.btnEditDates).setTag("1");
            layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_fertilite);
            txtTitre1.setText(getString(R.string.grossesse));
            txtTitre1.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
            txtTitre2.setVisibility(View.GONE);
            txtTitre3.setVisibility(View.GONE);
            // The empty listener replaces the one set by an earlier normal-mode resume, so taps no
            // longer reach dateSelected; getResults is not run in this mode.
            calendarView.mCalendarProperties.setCalendarType(CalendarView.CLASSIC);
            calendarView.setOnDayClickListener(new OnDayClickListener() {
                @Override
                public void onDayClick(EventDay eventDay) {}
            });
        }
        else
        {
            // The tag, the button's text and the title lines are reset on every resume because an
            // earlier resume may have left pregnancy mode's.
            myFragmentView.findViewById(R.id.btnEditDates).setTag("0");
            ((TextView)myFragmentView.findViewById(R.id.btnEditDates)).setText(getString(R.string.modifier_dates));
            txtTitre2.setVisibility(View.VISIBLE);
            txtTitre3.setVisibility(View.VISIBLE);
            calendarView.mCalendarProperties.setCalendarType(CalendarView.ONE_DAY_PICKER);
            calendarView.setOnDayClickListener(new OnDayClickListener()
            {
                @Override
                public void onDayClick(EventDay eventDay)
                {
                    Log.e("OnDayClick2","date="+eventDay.getCalendar().getTime());
                    dateSelected(eventDay.getCalendar());
                }
            });
            // Rebuilt on every resume, so settings changed on the edit screen are picked up when
            // the user returns.
            getResults();
        }
    }

    void getResults()
    {
        // Integer.parseInt throws NumberFormatException on an empty or non-numeric setting, and
        // nothing here catches it.
        nb_jour_regle = Integer.parseInt(user.getNbJourRegle());
        nb_jour_cycle = Integer.parseInt(user.getNbJourCycle());
        date_regle = user.getDateRegle();

        Calendar current = Calendar.getInstance();
        String currentDate=new SimpleDateFormat(format).format(current.getTime());

        // A null, empty or "0000-00-00" date falls back to today, which is also written back to
        // the user object so the reads below see it.
        if(date_regle==null||date_regle.equals("0000-00-00")||date_regle.length()==0)
        {
            date_regle = currentDate;
            user.setDateRegle(date_regle);
        }
        choix_utilisation = 1;
        if(user.getChoixUtilisation().length()>0)
        {
            choix_utilisation = Integer.parseInt(user.getChoixUtilisation());
        }

        Vector<Regle> regles = base.getAllRegle();
        // Seeding runs only while the table is empty: the user's start date is stored, then
        // further start dates are projected every nb_jour_cycle days up to now.
        if(regles.size()==0)
        {
            Regle regle = new Regle(user.getDateRegle(),nb_jour_regle,nb_jour_cycle,currentDate,currentDate,0);
            base.insertRegle(regle);

            current = Calendar.getInstance();

            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date strDate = sdf.parse(user.getDateRegle());

                current.setTime(strDate);
                // The first projected start is one cycle after the stored date. With a stored date
                // 70 days ago and a 28-day cycle, rows are added at day 28 and day 56; day 84 is
                // not before now, so the loop stops.
                current.add(Calendar.DATE, nb_jour_cycle);

                // The bound is the current moment, not midnight, so a projected date equal to
                // today (parsed as midnight) is still inserted.
                while(current.before(Calendar.getInstance()))
                {
                    String date=new SimpleDateFormat(format).format(current.getTime());
                    Regle regleSuivante = new Regle(date,nb_jour_regle,nb_jour_cycle,currentDate,currentDate,0);
                    base.insertRegle(regleSuivante);
                    current.add(Calendar.DATE, nb_jour_cycle);
                }

            }
            catch (ParseException e) {
                e.printStackTrace();
            }

        }
        // Re-read so the newly seeded rows take part in the calculation.
        regles = base.getAllRegle();
        for(int i=0;i<regles.size();i++)
        {
            Log.e("from base", regles.get(i).getDateDebut());
        }
        loadAndCalcul(regles);
    }
    private void loadAndCalcul(Vector<Regle> regles) {
        try
        {
            // With no rows, both dates fall back to the user's start date.
            String premiereDateRegle = user.getDateRegle();
            String derniereDateRegle = user.getDateRegle();

            if(regles.size()>0){
                premiereDateRegle = regles.get(0).getDateDebut();
                derniereDateRegle = regles.get(regles.size()-1).getDateDebut();
            }

            // The first start date must be yyyy-MM-dd: its second dash-separated part is the
            // month, e.g. "03" becomes 3, and 3 - 1 = 2 is passed to setCicle, matching
            // java.util.Calendar's zero-based months.
            String[] jourMonthSelect = premiereDateRegle.split("-");
            String moisPremiereRegle = jourMonthSelect[1];
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Only checks that the last date is well formed
            sdf.parse(derniereDateRegle);

            resultat = CalculPrevision.baseEtCalculPrevision(nb_jour_cycle, nb_jour_regle, regles, 12,base);

            calendarView.setCicle(resultat.getOvulations(),resultat.getRegles(),resultat.getFertilites(),Integer.parseInt(moisPremiereRegle)-1);

            // Selects the library's current-day Calendar on load, so the title shows a status
            // without a tap.
            dateSelected(DateUtils.getCalendar());
        }
        catch (ParseException e)
        {
            // A ParseException skips the calendar update and the initial selection; resultat keeps
            // its previous value because the parse happens before it is assigned.
            e.printStackTrace();
        }
    }

    /**
     * Fills the header for one day, checking in priority order: ovulation, then a period day, then
     * a fertile day, then a countdown. Matching uses List.contains, i.e. Calendar.equals, so a day
     * matches only when its instant and calendar settings equal those in the prediction, not
     * merely its date.
     */
    private void dateSelected(Calendar calendar)
    {
        Calendar dateFutureRegle = null;
        Calendar dateFutureFertilite = null;
        if(resultat.getOvulations().contains(calendar))
        {
            layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_ovulation);
            txtTitre1.setText(getString(R.string.ovulation));
            txtTitre2.setText(getString(R.string.chance_eleve));
            txtTitre3.setText("");
        }
        else
        {
            // Groups are scanned in list order and empty ones are skipped; the first group
            // starting after the day becomes the next period and ends the scan.
            for(int i=0;i<resultat.getRegles().size();i++)
            {
                if(resultat.getRegles().get(i).size()>0)
                {
                    if(resultat.getRegles().get(i).contains(calendar))
                    {
                        layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_regle);

                        // Day position is index + 1, with "er" for the first day and "ème"
                        // otherwise. In a 5-day group the third day has index 2, is shown as 3ème,
                        // and 5 - 3 = 2 days are left.
                        if(resultat.getRegles().get(i).indexOf(calendar)==0)
                        {
                            txtTitre1.setText(Html.fromHtml(""+(resultat.getRegles().get(i).indexOf(calendar)+1)+"<small><sup>er</sup></small>"+getString(R.string.jour)));
                        }
                        else
                        {
                            txtTitre1.setText(Html.fromHtml(""+(resultat.getRegles().get(i).indexOf(calendar)+1)+"<small><sup>ème</sup></small>"+getString(R.string.jour)));
                        }
                        txtTitre2.setText(getString(R.string.txt_regles)+" "+(resultat.getRegles().get(i).size()-(resultat.getRegles().get(i).indexOf(calendar)+1)));
                        txtTitre3.setText("");
                        // Returning here keeps the fertile checks below from overwriting the
                        // period text.
                        return;
                    }
                    else if(resultat.getRegles().get(i).get(0).getTime().after(calendar.getTime()))
                    {
                        dateFutureRegle = resultat.getRegles().get(i).get(0);
                        break;
                    }
                }
            }

            // Same scan for fertile windows; a match shows the day position with fixed fertility
            // texts.
            for(int i=0;i<resultat.getFertilites().size();i++)
            {
                if(resultat.getFertilites().get(i).size()>0)
                {
                    if(resultat.getFertilites().get(i).contains(calendar))
                    {
                        layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_fertilite);

                        if(resultat.getFertilites().get(i).indexOf(calendar)==0)
                        {
                            txtTitre1.setText(Html.fromHtml(""+(resultat.getFertilites().get(i).indexOf(calendar)+1)+"<small><sup>er</sup></small>"+getString(R.string.jour)));
                        }
                        else
                        {
                            txtTitre1.setText(Html.fromHtml(""+(resultat.getFertilites().get(i).indexOf(calendar)+1)+"<small><sup>ème</sup></small>"+getString(R.string.jour)));
                        }
                        txtTitre2.setText(getString(R.string.txt_fertilite));
                        txtTitre3.setText(getString(R.string.txt_fertilite2));
                        return;
                    }
                    else if(resultat.getFertilites().get(i).get(0).getTime().after(calendar.getTime()))
                    {
                        dateFutureFertilite = resultat.getFertilites().get(i).get(0);
                        break;
                    }
                }
            }

            // A countdown needs both an upcoming period and an upcoming fertile window, even
            // though only one of them is shown.
            if(dateFutureRegle!=null&&dateFutureFertilite!=null)
            {
                if(choix_utilisation==1)
                {
                    layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_regle);
                    long diff = dateFutureRegle.getTime().getTime() - calendar.getTime().getTime();
                    // Integer division truncates: 10 days and 23 hours (946,800,000 ms) gives 10.
                    long diffDay = diff / 1000 / 60 / 60 / 24;

                    txtTitre1.setText(diffDay+" "+getString(R.string.jour));
                    txtTitre2.setText(getString(R.string.txt_jour_restants));
                    txtTitre3.setText("");
                }
                else
                {
                    layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_fertilite);
                    long diff = dateFutureFertilite.getTime().getTime() - calendar.getTime().getTime();
                    long diffDay = diff / 1000 / 60 / 60 / 24;

                    txtTitre1.setText(diffDay+" "+getString(R.string.jour));
                    txtTitre2.setText(getString(R.string.txt_jour_restants_fertilite));
                    txtTitre3.setText("");
                }
            }
            else
            {
                // With no upcoming event in either list, the period background is shown with empty
                // lines.
                layout_titre.setBackgroundResource(R.mipmap.bg_titre_home_regle);
                txtTitre1.setText("");
                txtTitre2.setText("");
                txtTitre3.setText("");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btnEditDates:

                // Tag "1", set by onResume in pregnancy mode, pushes GrossesseFragment on the
                // navigation stack; otherwise an explicit Intent starts
                // ModifierCalendrierFragment.class as a separate activity.
                if(view.getTag()!=null&&view.getTag().equals("1"))
                {
                    GrossesseFragment grossesseFragment = new GrossesseFragment();
                    mFragmentNavigation.pushFragment(grossesseFragment);
                }
                else
                {
                    startActivity(new Intent(getContext(), ModifierCalendrierFragment.class));
                }
                break;

            case R.id.btnConseilHeader:
                Log.e("click","click");
                // The cast requires the host to be HomeActivity; below API 21 the tap does nothing
                // beyond the log.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    ((HomeActivity)getActivity()).conseilDuJour();
                }
                break;
        }
    }

}

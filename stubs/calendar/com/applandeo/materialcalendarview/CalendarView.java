// Stand-in for the modified com.applandeo calendar (Material-Calendar-View with public mCalendarProperties,
// mCalendarPageAdapter and setCicle), which no registry serves; written for this app from its callers.
// One month at a time: header (previous / title / next), weekday labels, 6 rows of 7 day cells.
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applandeo.materialcalendarview.exceptions.OutOfDateRangeException;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.applandeo.materialcalendarview.utils.DateUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class CalendarView extends LinearLayout {

    public static final int CLASSIC = 0;
    public static final int ONE_DAY_PICKER = 1;

    private static final int COULEUR_REGLE = 0xFFE91E63;
    private static final int COULEUR_FERTILITE = 0xFF66BB6A;
    private static final int COULEUR_OVULATION = 0xFF1E88E5;

    public CalendarProperties mCalendarProperties;
    public CalendarPageAdapter mCalendarPageAdapter;

    private final LinearLayout header;
    private final TextView titre;
    private final TextView precedent;
    private final TextView suivant;
    private final TextView[] joursSemaine = new TextView[7];
    private final TextView[] cellules = new TextView[42];
    private final float density;

    // first day of the month shown
    private final Calendar moisAffiche;
    private int dateMax = Integer.MAX_VALUE;
    private int jourSelectionne = 0;
    private OnDayClickListener onDayClickListener;

    // kept by reference and read at every redraw (ModifierCalendrierFragment edits regles in place)
    private ArrayList<Calendar> ovulations;
    private ArrayList<ArrayList<Calendar>> regles;
    private ArrayList<ArrayList<Calendar>> fertilites;
    private boolean reglesSeulement;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        density = getResources().getDisplayMetrics().density;
        mCalendarProperties = new CalendarProperties(this);
        mCalendarPageAdapter = new CalendarPageAdapter(this);

        moisAffiche = DateUtils.getCalendar();
        moisAffiche.set(Calendar.DAY_OF_MONTH, 1);

        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        precedent = texte(context, "\u2039", 28);
        titre = texte(context, "", 18);
        titre.setTypeface(Typeface.DEFAULT_BOLD);
        suivant = texte(context, "\u203A", 28);
        header.addView(precedent, new LayoutParams(dp(48), dp(48)));
        header.addView(titre, new LayoutParams(0, dp(48), 1));
        header.addView(suivant, new LayoutParams(dp(48), dp(48)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        precedent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moisAffiche.add(Calendar.MONTH, -1);
                redraw();
            }
        });
        suivant.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moisAffiche.add(Calendar.MONTH, 1);
                redraw();
            }
        });

        LinearLayout ligneSemaine = new LinearLayout(context);
        String[] noms = new DateFormatSymbols().getShortWeekdays();
        int premierJour = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            String nom = noms[(premierJour - 1 + i) % 7 + 1];
            joursSemaine[i] = texte(context, nom, 12);
            ligneSemaine.addView(joursSemaine[i], new LayoutParams(0, dp(28), 1));
        }
        addView(ligneSemaine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        OnClickListener clicJour = new OnClickListener() {
            @Override
            public void onClick(View v) {
                jourClique(v);
            }
        };
        for (int ligne = 0; ligne < 6; ligne++) {
            LinearLayout rangee = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                FrameLayout boite = new FrameLayout(context);
                TextView cellule = texte(context, "", 14);
                cellule.setOnClickListener(clicJour);
                boite.addView(cellule, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
                rangee.addView(boite, new LayoutParams(0, dp(42), 1));
                cellules[ligne * 7 + col] = cellule;
            }
            addView(rangee, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        redraw();
    }

    public void setHeaderColor(int colorRes) {
        header.setBackgroundColor(getResources().getColor(colorRes));
    }

    /** Shows the month of date and selects that day (visible in ONE_DAY_PICKER). */
    public void setDate(Calendar date) throws OutOfDateRangeException {
        if (cle(date) > dateMax) {
            throw new OutOfDateRangeException("date after the maximum date");
        }
        jourSelectionne = cle(date);
        moisAffiche.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1);
        redraw();
    }

    /** Days after this one are shown faded and do not report clicks. */
    public void setMaximumDate(Calendar maximumDate) {
        dateMax = cle(maximumDate);
        redraw();
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    public void setCicle(ArrayList<Calendar> ovulations, ArrayList<ArrayList<Calendar>> regles,
                         ArrayList<ArrayList<Calendar>> fertilites, int month) {
        setCicle(ovulations, regles, fertilites, month, false);
    }

    /**
     * reglesSeulement: true draws the period days only. It is true for the two screens that pick or
     * edit (sign-up step 2 with empty lists, and ModifierCalendrierFragment) and false (4-arg form) for
     * the display screens, which must show fertile and ovulation days. ModifierCalendrierFragment only
     * edits regles in place; its ovulations and fertilites are computed once and would no longer match
     * the edited periods, so that screen must not show them.
     * month (0-based month of the first recorded period) is not needed here: days are matched by date,
     * and every date CalculPrevision makes is on or after that first period, so nothing is drawn before
     * that month anyway; a cut on month alone (no year) would also hide periods the editor adds before it.
     */
    public void setCicle(ArrayList<Calendar> ovulations, ArrayList<ArrayList<Calendar>> regles,
                         ArrayList<ArrayList<Calendar>> fertilites, int month, boolean reglesSeulement) {
        this.ovulations = ovulations;
        this.regles = regles;
        this.fertilites = fertilites;
        this.reglesSeulement = reglesSeulement;
        redraw();
    }

    void redraw() {
        if (cellules[41] == null) {
            return;
        }
        CalendarProperties p = mCalendarProperties;
        String nomMois = new SimpleDateFormat("LLLL yyyy").format(moisAffiche.getTime());
        titre.setText(nomMois.substring(0, 1).toUpperCase() + nomMois.substring(1));
        titre.setTextColor(p.todayLabelColor);
        precedent.setTextColor(p.daysLabelsColor);
        suivant.setTextColor(p.daysLabelsColor);
        for (TextView t : joursSemaine) {
            t.setTextColor(p.daysLabelsColor);
        }

        Set<Integer> joursRegle = cles(regles);
        Set<Integer> joursFertilite = reglesSeulement ? new HashSet<Integer>() : cles(fertilites);
        Set<Integer> joursOvulation = new HashSet<>();
        if (ovulations != null && !reglesSeulement) {
            for (Calendar c : ovulations) {
                if (c != null) joursOvulation.add(cle(c));
            }
        }
        int aujourdhui = cle(Calendar.getInstance());

        int annee = moisAffiche.get(Calendar.YEAR);
        int mois = moisAffiche.get(Calendar.MONTH);
        int decalage = (moisAffiche.get(Calendar.DAY_OF_WEEK) - moisAffiche.getFirstDayOfWeek() + 7) % 7;
        int nbJours = moisAffiche.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < 42; i++) {
            TextView cellule = cellules[i];
            int jour = i - decalage + 1;
            if (jour < 1 || jour > nbJours) {
                cellule.setText("");
                cellule.setTag(null);
                cellule.setBackground(null);
                cellule.setEnabled(false);
                continue;
            }
            int cle = annee * 10000 + mois * 100 + jour;
            cellule.setText(String.valueOf(jour));
            cellule.setTag(cle);
            cellule.setEnabled(cle <= dateMax);
            cellule.setAlpha(cle <= dateMax ? 1f : 0.4f);

            int fond = 0;
            if (joursOvulation.contains(cle)) fond = COULEUR_OVULATION;
            else if (joursRegle.contains(cle)) fond = COULEUR_REGLE;
            else if (joursFertilite.contains(cle)) fond = COULEUR_FERTILITE;
            boolean selectionne = p.calendarType == ONE_DAY_PICKER && cle == jourSelectionne;

            GradientDrawable rond = new GradientDrawable();
            rond.setShape(GradientDrawable.OVAL);
            if (fond != 0) {
                rond.setColor(fond);
                if (selectionne) rond.setStroke(dp(3), p.selectionColor);
            } else if (selectionne) {
                rond.setColor(p.selectionColor);
            } else {
                rond.setColor(Color.TRANSPARENT);
            }
            cellule.setBackground(rond);
            cellule.setTextColor(fond != 0 || selectionne ? Color.WHITE
                    : cle == aujourdhui ? p.todayLabelColor : p.daysLabelsColor);
            cellule.setTypeface(cle == aujourdhui ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    private void jourClique(View v) {
        if (v.getTag() == null || !v.isEnabled()) {
            return;
        }
        int cle = (Integer) v.getTag();
        Calendar jour = DateUtils.getCalendar();
        jour.set(cle / 10000, (cle / 100) % 100, cle % 100);
        if (mCalendarProperties.calendarType == ONE_DAY_PICKER) {
            jourSelectionne = cle;
            redraw();
        }
        if (onDayClickListener != null) {
            onDayClickListener.onDayClick(new EventDay(jour));
        }
    }

    private static Set<Integer> cles(ArrayList<ArrayList<Calendar>> listes) {
        Set<Integer> cles = new HashSet<>();
        if (listes != null) {
            for (ArrayList<Calendar> liste : listes) {
                for (Calendar c : liste) {
                    cles.add(cle(c));
                }
            }
        }
        return cles;
    }

    // the calendar day as yyyyMMdd with a 0-based month, so keys compare in date order
    private static int cle(Calendar c) {
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private TextView texte(Context context, String s, int sp) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    private int dp(int v) {
        return Math.round(v * density);
    }
}

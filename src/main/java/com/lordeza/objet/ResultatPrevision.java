/*
 * Collects a forecast as three parallel lists filled cycle by cycle by CalculPrevision: one
 * ovulation Calendar per cycle, which may be null, the list of period days and the list of fertile
 * days. Index i refers to the same cycle in each list, so code that adds or removes entries must
 * keep the three in step.
 */
package com.lordeza.objet;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class ResultatPrevision {

    private ArrayList<Calendar> ovulations;
    private ArrayList<ArrayList<Calendar>> regles;
    private ArrayList<ArrayList<Calendar>> fertilites;

    public ResultatPrevision(){
        ovulations = new ArrayList<>();
        regles = new ArrayList<>();
        fertilites = new ArrayList<>();
    }

    /**
     * Getters return the live lists, so a caller's changes alter this result; setters replace a
     * list outright.
     */
    public ArrayList<Calendar> getOvulations() {
        return ovulations;
    }

    public void setOvulations(ArrayList<Calendar> ovulations) {
        this.ovulations = ovulations;
    }

    public void addOvulation(Calendar ovulation) {
        this.ovulations.add(ovulation);
    }

    public ArrayList<ArrayList<Calendar>> getRegles() {
        return regles;
    }

    public void setRegles(ArrayList<ArrayList<Calendar>> regles) {
        this.regles = regles;
    }

    public void addRegles(ArrayList<Calendar> regle) {
        this.regles.add(regle);
    }

    public ArrayList<ArrayList<Calendar>> getFertilites() {
        return fertilites;
    }

    public void setFertilites(ArrayList<ArrayList<Calendar>> fertilites) {
        this.fertilites = fertilites;
    }

    public void addFertilite(ArrayList<Calendar> fertilite) {
        this.fertilites.add(fertilite);
    }

    /**
     * Logs at error level; null ovulations are skipped, and empty day lists are logged with only
     * their index.
     */
    public void logResults(){
        Log.e("resultsOvulation", "size=" + ovulations.size());
        for (int i=0; i<ovulations.size(); i++){
            if(ovulations.get(i) != null )  Log.e("resultsOvulation", "" + i + "=" + ovulations.get(i).getTime().toString());
        }

        Log.e("resultsRegles", "size=" + regles.size());
        for (int i=0; i<regles.size(); i++){
            // Entries of regles and fertilites must not be null, since only their size is checked.
            if(regles.get(i).size() > 0) {
                for (int j=0; j<regles.get(i).size(); j++) {
                    Log.e("resultsRegles", "regles " + i + " / jour " + j + " =" + regles.get(i).get(j).getTime().toString());
                }
            } else
                Log.e("resultsRegles", "regles " + i);
        }

        Log.e("resultsFertilite", "size=" + fertilites.size());
        for (int i=0; i<fertilites.size(); i++) {
            if(fertilites.get(i).size() > 0) {
                for (int j=0; j<fertilites.get(i).size(); j++) {
                    Log.e("resultsFertilite", "fertilite " + i + " / jour " + j + " =" + fertilites.get(i).get(j).getTime().toString());
                }
            } else
                Log.e("resultsFertilite", "fertilite " + i + " vide");
        }

    }
}

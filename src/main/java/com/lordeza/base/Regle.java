/*
 * Holds one row of the regle table as plain mutable fields. BDD builds instances from query rows
 * with the seven-argument constructor and reads them back through the getters on insert and
 * update, writing every field except id to the column of the same meaning.
 */
package com.lordeza.base;

public class Regle {

    private int id;
    private String dateDebut;
    private int periodeRegle;
    private int periodeCycle;
    private String dateInsert;
    private String dateModif;

    private int uploaded;

    /**
     * Argument order matches the column order BDD reads from a cursor, id first and uploaded last;
     * swapping two String or two int arguments still compiles but fills the wrong fields.
     */
    public Regle(int id, String dateDebut, int periodeRegle, int periodeCycle, String dateInsert, String dateModif, int uploaded) {
        this.id = id;
        this.dateDebut = dateDebut;
        this.periodeRegle = periodeRegle;
        this.periodeCycle = periodeCycle;
        this.dateInsert = dateInsert;
        this.dateModif = dateModif;
        this.uploaded = uploaded;
    }

    /**
     * Leaves dateInsert null, and BDD's insert and update put every field into the row, so saving
     * such an object writes null into date_insertion.
     */
    public Regle(int id, String dateDebut, int periodeRegle, int periodeCycle, String dateModif, int uploaded) {
        this.id = id;
        this.dateDebut = dateDebut;
        this.periodeRegle = periodeRegle;
        this.periodeCycle = periodeCycle;
        this.dateModif = dateModif;
        this.uploaded = uploaded;
    }

    /**
     * Leaves id at 0. BDD.insertRegle does not write the id, so the database assigns one and
     * returns it while this object keeps 0 until setId is called; updateRegle matches rows on
     * getId, so it targets id 0 until then.
     */
    public Regle(String dateDebut, int periodeRegle, int periodeCycle, String dateInsert, String dateModif, int uploaded) {
        this.dateDebut = dateDebut;
        this.periodeRegle = periodeRegle;
        this.periodeCycle = periodeCycle;
        this.dateInsert = dateInsert;
        this.dateModif = dateModif;
        this.uploaded = uploaded;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDateDebut() {
        return dateDebut;
    }

    public void setDateDebut(String dateDebut) {
        this.dateDebut = dateDebut;
    }

    public int getPeriodeRegle() {
        return periodeRegle;
    }

    public void setPeriodeRegle(int periodeRegle) {
        this.periodeRegle = periodeRegle;
    }

    public int getPeriodeCycle() {
        return periodeCycle;
    }

    public void setPeriodeCycle(int periodeCycle) {
        this.periodeCycle = periodeCycle;
    }

    public String getDateInsert() {
        return dateInsert;
    }

    public void setDateInsert(String dateInsert) {
        this.dateInsert = dateInsert;
    }

    public String getDateModif() {
        return dateModif;
    }

    public void setDateModif(String dateModif) {
        this.dateModif = dateModif;
    }

    public int getUploaded() {
        return uploaded;
    }

    public void setUploaded(int uploaded) {
        this.uploaded = uploaded;
    }
}

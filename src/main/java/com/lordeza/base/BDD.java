package com.lordeza.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * Classe d'accès à la base de données.
 */


public class BDD {

    // Version de la base de données
    private static final int VERSION_BDD = 1;

    // Nom de la base de données
    private static final String NOM_BDD = "lila.db";

    // Variables de la classe
    private SQLiteDatabase bdd;
    /**
     * The helper defers creating or upgrading the file until the first call to open(), so building
     * it touches no disk.
     */
    private BaseSQLite maBaseSQLite;


    public BDD(Context context) {
        // Création de la BDD
        maBaseSQLite = new BaseSQLite(context, NOM_BDD, null, VERSION_BDD);
    }

    /**
     * Fonction pour ouvrir la base de données
     */
    public void open() {

        // On the first call this runs BaseSQLite.onCreate. When VERSION_BDD is raised above the
        // stored version, it runs onUpgrade first.
        bdd = maBaseSQLite.getWritableDatabase();
    }

    /**
     * Fonction pour fermer la base de données
     */
    public void close() {

        // Precondition: open() must have run; before that, bdd is null.
        bdd.close();
    }

    /**
     * Fonction pour récupérer la base de données
     */
    public SQLiteDatabase getBDD() {

        // Returns null before any open(). Every method below closes the database on exit, so after
        // any of them this handle is closed.
        return bdd;
    }

    /**
     * Opens and closes the database itself. The id column is not written, so AUTOINCREMENT assigns
     * it and regle.getId() is ignored. Returns the new row id, or -1 if the insert fails; the id
     * is not stored back into regle.
     */
    public long insertRegle(Regle regle) {
        //Ouverture de la BDD en ecriture
        this.open();

        //Transfert de la règle dans un ContentValues

        ContentValues values = new ContentValues();
        values.put(BaseSQLite.COL_DATE_DEBUT, regle.getDateDebut());
        values.put(BaseSQLite.COL_PERIODE_REGLE, regle.getPeriodeRegle());
        values.put(BaseSQLite.COL_PERIODE_CYCLE, regle.getPeriodeCycle());
        values.put(BaseSQLite.COL_DATE_INSERTION, regle.getDateInsert());
        values.put(BaseSQLite.COL_DATE_MODIFICATION, regle.getDateModif());
        values.put(BaseSQLite.COL_UPLOADED, regle.getUploaded());

        //Insertion de l'objet dans sa table
        long id = bdd.insert(BaseSQLite.TABLE_REGLE, null, values);

        //Fermeture de la BDD
        this.close();

        return id;
    }


    /**
     * Every column is overwritten, uploaded included, on the row whose id equals regle.getId().
     * Returns the number of rows changed, 0 when no row has that id.
     */
    public int updateRegle(Regle regle) {
        //modification de la règle sur base de son id
        this.open();

        //transfert de la règle dans un ContentValues
        ContentValues values = new ContentValues();
        values.put(BaseSQLite.COL_DATE_DEBUT, regle.getDateDebut());
        values.put(BaseSQLite.COL_PERIODE_REGLE, regle.getPeriodeRegle());
        values.put(BaseSQLite.COL_PERIODE_CYCLE, regle.getPeriodeCycle());
        values.put(BaseSQLite.COL_DATE_INSERTION, regle.getDateInsert());
        values.put(BaseSQLite.COL_DATE_MODIFICATION, regle.getDateModif());
        values.put(BaseSQLite.COL_UPLOADED, regle.getUploaded());


        int i = bdd.update(BaseSQLite.TABLE_REGLE, values, BaseSQLite.COL_ID + " = " + regle.getId(), null);

        this.close();

        return i;
    }

    public int removeRegleWithID(int id) {
        this.open();

        // Since id is the primary key, the result is 0 or 1.
        int i = bdd.delete(BaseSQLite.TABLE_REGLE, BaseSQLite.COL_ID + " = " + id, null);

        this.close();

        return i;
    }

    //supprime toutes les règles
    public int removeAllRegle() {
        this.open();

        // A null where clause deletes every row; the return value is how many were deleted.
        int i = bdd.delete(BaseSQLite.TABLE_REGLE, null, null);

        this.close();

        return i;
    }

    //recupere toutes les régles enregistrées
    public Vector<Regle> getAllRegle() {
        this.open();

        //Récupération des informations
        Cursor c = bdd.query(BaseSQLite.TABLE_REGLE,
                new String[]{
                        BaseSQLite.COL_ID,
                        BaseSQLite.COL_DATE_DEBUT,
                        BaseSQLite.COL_PERIODE_REGLE,
                        BaseSQLite.COL_PERIODE_CYCLE,
                        BaseSQLite.COL_DATE_INSERTION,
                        BaseSQLite.COL_DATE_MODIFICATION,
                        BaseSQLite.COL_UPLOADED},
                null, null, null, null, null);

        // Stays empty when the table has no rows.
        Vector<Regle> maRegle = new Vector<Regle>();


        if (c != null) {
            while (c.moveToNext()) {
                // The NUM_COL_ indexes follow the projection order above, which is also the argument
                // order of the seven-argument Regle constructor.
                maRegle.add(new Regle(c.getInt(BaseSQLite.NUM_COL_ID), c.getString(BaseSQLite.NUM_COL_DATE_DEBUT), c.getInt(BaseSQLite.NUM_COL_PERIODE_REGLE),
                        c.getInt(BaseSQLite.NUM_COL_PERIODE_CYCLE), c.getString(BaseSQLite.NUM_COL_DATE_INSERTION),
                        c.getString(BaseSQLite.NUM_COL_DATE_MODIFICATION), c.getInt(BaseSQLite.NUM_COL_UPLOADED)));
            }
        }
        //Fermeture du curseur
        c.close();


        this.close();

        return maRegle;

    }

    //recupere la dernière régle enregistrée
    public Regle getLastRegle() {
        // Returns null when the table is empty. AUTOINCREMENT never reuses an id, so the highest
        // id is the latest insert. The where clause spells out "id" and "regle", so renaming
        // COL_ID or TABLE_REGLE means editing this string too.
        this.open();

        //Récupération des informations
        Cursor c = bdd.query(BaseSQLite.TABLE_REGLE,
                new String[]{
                        BaseSQLite.COL_ID,
                        BaseSQLite.COL_DATE_DEBUT,
                        BaseSQLite.COL_PERIODE_REGLE,
                        BaseSQLite.COL_PERIODE_CYCLE,
                        BaseSQLite.COL_DATE_INSERTION,
                        BaseSQLite.COL_DATE_MODIFICATION,
                        BaseSQLite.COL_UPLOADED},
                "id= (SELECT MAX(id)  FROM regle)", null, null, null, null);

        //Boucle sur l'ensemble des enregistrements
        Regle maRegle = null;


        if (c != null) {
            while (c.moveToNext()) {
                // The subquery matches at most one row, so this runs at most once.
                maRegle = new Regle(c.getInt(BaseSQLite.NUM_COL_ID), c.getString(BaseSQLite.NUM_COL_DATE_DEBUT), c.getInt(BaseSQLite.NUM_COL_PERIODE_REGLE),
                        c.getInt(BaseSQLite.NUM_COL_PERIODE_CYCLE), c.getString(BaseSQLite.NUM_COL_DATE_INSERTION),
                        c.getString(BaseSQLite.NUM_COL_DATE_MODIFICATION), c.getInt(BaseSQLite.NUM_COL_UPLOADED));
            }
        }
        //Fermeture du curseur
        c.close();


        this.close();

        return maRegle;

    }

}

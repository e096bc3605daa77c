package com.lordeza.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 Classe permettant de créer la base de données et les tables
 */
public class BaseSQLite extends SQLiteOpenHelper {

    // variables statiques pour la table regle
    public static final String TABLE_REGLE = "regle";
    /**
     * Each NUM_COL_ constant is the column's index in a query that lists all columns in this
     * order. BDD reads by these indexes.
     */
    public static final String COL_ID = "id";
    public static final int NUM_COL_ID = 0;
    public static final String COL_DATE_DEBUT = "date_debut";
    public static final int NUM_COL_DATE_DEBUT = 1;
    public static final String COL_PERIODE_REGLE = "periode_regle";
    public static final int NUM_COL_PERIODE_REGLE = 2;
    public static final String COL_PERIODE_CYCLE = "periode_cycle";
    public static final int NUM_COL_PERIODE_CYCLE = 3;
    public static final String COL_DATE_INSERTION = "date_insertion";
    public static final int NUM_COL_DATE_INSERTION = 4;
    public static final String COL_DATE_MODIFICATION = "date_modification";
    public static final int NUM_COL_DATE_MODIFICATION = 5;
    public static final String COL_UPLOADED = "uploaded";
    public static final int NUM_COL_UPLOADED = 6;

    // Requete SQL pour la création des tables de la base de données
    public static final String CREATE_TABLE_REGLE = "CREATE TABLE " + TABLE_REGLE + " ("
            + "" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
            + "" + COL_DATE_DEBUT + " TEXT , "
            + "" + COL_PERIODE_REGLE + " INTEGER , "
            + "" + COL_PERIODE_CYCLE + " INTEGER ,"
            + "" + COL_DATE_INSERTION + " TEXT , "
            + "" + COL_DATE_MODIFICATION + " TEXT , "
            + "" + COL_UPLOADED + " INTEGER "
            + "); ";

    /**
     * The name and version come from BDD. A higher version than the one stored on the device
     * triggers onUpgrade.
     */
    public BaseSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }

    /**
     * Fonction pour créer les tables
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // The helper calls this only when the database file does not exist yet.
        sqLiteDatabase.execSQL(CREATE_TABLE_REGLE);
    }

    /**
     * Fonction pour supprimer puis recréer les tables
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        // Any version change discards every stored rule: the table is dropped and rebuilt empty,
        // whatever i and i1 are.
        sqLiteDatabase.execSQL("DROP TABLE " + TABLE_REGLE + ";");
        onCreate(sqLiteDatabase);
    }
}

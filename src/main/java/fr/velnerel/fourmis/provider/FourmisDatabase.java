/*
 * Opens the app's SQLite database at version 1 and, on first creation, makes one table per entry
 * of TABLES. Each table gets an autoincrement _id column in front of its listed columns.
 */
package fr.velnerel.fourmis.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de données de l'application : une table par contenu du FourmisProvider
 */
public class FourmisDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "fourmis.db";

    /**
     * A schema change needs a higher version; SQLiteOpenHelper then calls onUpgrade for databases
     * created earlier.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each entry is a table name, a space and its column list in parentheses; onCreate splits it
     * at the first '('.
     */
    private static final String[] TABLES = {
            "question (identifier INTEGER, label TEXT, idpreviousReponse INTEGER)",
            "reponse (identifier INTEGER, label TEXT, idfiche INTEGER, image TEXT, idpreviousquestion INTEGER,"
                    + " idnextquestion INTEGER, idquestion INTEGER)",
            "fiche (identifier INTEGER, name TEXT, type TEXT, espece TEXT, biologie TEXT, texte TEXT, carte TEXT,"
                    + " anecdote TEXT, photos BLOB, default_photo TEXT, descouvriere TEXT, essaimage TEXT, habitat TEXT)",
            "fourmi (identifier INTEGER, date INTEGER, image TEXT, idfiche INTEGER, longitude REAL, latitude REAL,"
                    + " note TEXT, isidentified INTEGER, fourmigallery BLOB)",
            "thematique (identifier INTEGER, intitule TEXT)",
            "thematique_expertquestion (idthematique INTEGER, idexpertquestion INTEGER, tid INTEGER)",
            "expertquestion (identifier INTEGER, type TEXT, question TEXT, reformulation TEXT, status TEXT,"
                    + " lastmod TEXT, deleteQuestion INTEGER)",
            "expertreponse (identifier INTEGER, idquestion INTEGER, repopnse TEXT, idauteur INTEGER,"
                    + " reformulation TEXT, deleteReponse INTEGER)",
            "auteur (identifier INTEGER, name TEXT, bio TEXT)",
            "auth (expoid INTEGER, url TEXT, vref TEXT)",
            "badge (badge TEXT)",
            "user (ref TEXT, email TEXT, pseudo TEXT, pushmine INTEGER, pushall INTEGER, senddata INTEGER)",
            "fourmisutils (mstatus TEXT, dateload TEXT, firstconnect INTEGER, message TEXT)",
            "questiontosend (questiontosend TEXT)"};

    public FourmisDatabase(Context context) {
        // A null cursor factory gives SQLite's default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table gets an "_id" key, which the provider's baseid routes and the CursorAdapters
        // need.
        for (String table : TABLES) {
            int columns = table.indexOf('(');
            // For "badge (badge TEXT)", indexOf('(') is 6, so this runs "CREATE TABLE badge (_id
            // INTEGER PRIMARY KEY AUTOINCREMENT, badge TEXT)"; the closing parenthesis comes from
            // the entry itself.
            db.execSQL("CREATE TABLE " + table.substring(0, columns) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + table.substring(columns + 1));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

package fr.velnerel.androkit.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Construit la clause WHERE d'un ContentProvider et exécute la requête, la mise à jour ou la
 * suppression sur la table (ou l'expression de jointure) donnée.
 */
public class SelectionBuilder {

    private String mTable = null;

    private final StringBuilder mSelection = new StringBuilder();

    private final List<String> mSelectionArgs = new ArrayList<String>();

    /**
     * La table ou l'expression de jointure, passée telle quelle à SQLite.
     */
    public SelectionBuilder table(String table) {
        // The builder is never reset, so clauses from earlier calls stay on every later query,
        // update or delete.
        mTable = table;
        return this;
    }

    /**
     * Ajoute une clause, combinée aux précédentes par AND ; ses arguments suivent ceux déjà
     * donnés. Une clause nulle ou vide n'ajoute rien.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            // Arguments without a clause would have no placeholder to bind to.
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause apart from the AND between clauses. For
        // example, where("a=? OR b=?") then where("c=?") gives "(a=? OR b=?) AND (c=?)".
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            // Argument order must follow placeholder order across all clauses.
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(getTable(), columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(getTable(), values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(getTable(), getSelection(), getSelectionArgs());
    }

    private String getTable() {
        // table() must be called before query, update or delete.
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
        return mTable;
    }

    private String getSelection() {
        // A null selection means no WHERE clause, so update and delete affect every row.
        return mSelection.length() == 0 ? null : mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }
}

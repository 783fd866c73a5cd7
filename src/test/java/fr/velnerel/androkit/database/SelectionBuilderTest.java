/*
 * Runs SelectionBuilder against an in-memory SQLite database. Chained where clauses on a joined
 * table filter rows, and a null clause adds nothing. The same builder shape drives update and
 * delete, which return their row counts. A builder used without a table must throw.
 */
package fr.velnerel.androkit.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {

    @Test
    public void joinsAndCombinesClausesAndIgnoresANullSelection() {
        // With a null path, create gives an in-memory database that disappears with the object, so
        // tests share no state.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE fourmi (_id INTEGER PRIMARY KEY, identifier INTEGER, idfiche INTEGER, note TEXT)");
        db.execSQL("CREATE TABLE fiche (_id INTEGER PRIMARY KEY, identifier INTEGER, name TEXT)");
        db.execSQL("INSERT INTO fiche (identifier, name) VALUES (3, 'lasius_niger')");
        db.execSQL("INSERT INTO fourmi (identifier, idfiche) VALUES (1, 3)");
        // Row 2 points to fiche 9, which does not exist. The LEFT OUTER JOIN would still return it
        // with a null name, so only the where clauses can remove it.
        db.execSQL("INSERT INTO fourmi (identifier, idfiche) VALUES (2, 9)");

        // Trace: rows 1 and 2 both pass the first clause, the null clause adds nothing, and the
        // third removes row 2, leaving one row.
        Cursor cursor = new SelectionBuilder()
                .table("fourmi LEFT OUTER JOIN fiche ON fiche.identifier=fourmi.idfiche")
                .where("fourmi.identifier=? OR fourmi.identifier=?", "1", "2")
                .where(null, (String[]) null)
                .where("fourmi.identifier<>?", "2")
                .query(db, new String[] {"fourmi.identifier", "name"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // Index 1 is "name" in the projection. Row 1 joins fiche 3, which holds this name.
        assertEquals("lasius_niger", cursor.getString(1));
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("note", "sous une pierre");
        // A null selection matches every row, so both fourmi rows are updated and the count is 2.
        assertEquals(2, new SelectionBuilder().table("fourmi").where(null).update(db, values));
        assertEquals(1, new SelectionBuilder().table("fourmi").where("identifier=?", "2").delete(db));
    }

    @Test(expected = IllegalStateException.class)
    public void refusesToRunWithoutATable() {
        // No table() call comes before delete, which is what the expected IllegalStateException
        // rests on.
        new SelectionBuilder().where("_id=?", "1").delete(SQLiteDatabase.create(null));
    }
}

/*
 * Robolectric tests of the app's content provider through the application's ContentResolver. The
 * first test inserts a Fiche so that a Fourmi row pointing to it can be read through a join, then
 * updates and deletes that row. The second checks that the uri returned by inserting a thematique
 * link finds the row again.
 */
package fr.velnerel.fourmis.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.velnerel.fourmis.model.Fourmi;

@RunWith(RobolectricTestRunner.class)
public class FourmisProviderTest {

    @Test
    public void insertsQueriesThroughTheJoinUpdatesAndDeletes() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues fiche = new ContentValues();
        fiche.put("identifier", 3);
        fiche.put("name", "lasius_niger");
        // Fiche 3 must exist so that the joined query can bring back its name.
        cr.insert(FourmisContract.Fiche.CONTENT_URI, fiche);
        ContentValues fourmi = new ContentValues();
        fourmi.put("identifier", 1);
        fourmi.put("idfiche", 3);
        fourmi.put("isidentified", 1);
        fourmi.put("longitude", -1.55);
        // Latitude is left unset so that it must come back as null.
        Uri inserted = cr.insert(FourmisContract.Fourmi.CONTENT_URI, fourmi);

        ContentValues note = new ContentValues();
        note.put("note", "sous une pierre");
        // update returns the number of rows changed, here the single fourmi 1.
        assertEquals(1, cr.update(FourmisContract.Fourmi.CONTENT_URI, note, "identifier=?", new String[] {"1"}));

        // Fourmi joined with Fiche; identifier is qualified with fourmi because both tables have
        // that column.
        Cursor c = cr.query(FourmisContract.Fourmi.buildUriFiche(), new String[] {"fourmi.identifier", "date",
                "isidentified", "note", "idfiche", "image", "latitude", "longitude", "name"}, null, null, null);
        c.moveToFirst();
        assertEquals("lasius_niger", c.getString(c.getColumnIndex("name")));
        // Fourmi(Cursor) reads its fields by column name: an unset latitude becomes null and
        // longitude comes back as exactly -1.55 (delta 0).
        Fourmi f = new Fourmi(c);
        assertEquals(1, f.getIsIdentified());
        assertEquals("sous une pierre", f.getNote());
        assertNull(f.getLatitude());
        assertEquals(-1.55, f.getLongitude(), 0.0);
        c.close();

        // delete reports one row and the table is then empty.
        assertEquals(1, cr.delete(FourmisContract.Fourmi.CONTENT_URI, "identifier=?", new String[] {"1"}));
        c = cr.query(FourmisContract.Fourmi.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        // The uri from the earlier insert belongs to the contract's authority.
        assertEquals(inserted.getAuthority(), FourmisContract.CONTENT_AUTHORITY);
    }

    @Test
    public void aThematiqueLinkIsFoundThroughTheUriItsInsertGives() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues link = new ContentValues();
        link.put("idexpertquestion", 101);
        link.put("idthematique", 3);
        // The link (question 101, thematique 3) is inserted through buildThematiqueUri("3");
        // querying the uri it returns finds exactly that row.
        Uri inserted = cr.insert(FourmisContract.ExpertQuestion.buildThematiqueUri("3"), link);
        Cursor c = cr.query(inserted, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}

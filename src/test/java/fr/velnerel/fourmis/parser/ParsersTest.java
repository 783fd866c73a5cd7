/*
 * Robolectric tests of the JSON parsers, each fed a string as an InputStream. Each test checks
 * either the rows the parser writes through the application's ContentResolver or the object it
 * returns. parseAndInsert stores into the provider and returns a result whose isError reports
 * failure; ParserVisites.parseDatas only returns a DataVisites. The last test shows that a
 * truncated response counts as an error for every parser and leaves rows already stored untouched.
 * The cr field and the json and stored helpers serve every test.
 */
package fr.velnerel.fourmis.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.velnerel.fourmis.model.Data;
import fr.velnerel.fourmis.model.DataVisites;
import fr.velnerel.fourmis.model.Fiche;
import fr.velnerel.fourmis.provider.FourmisContract;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Parsers write through this resolver and the assertions read back through it.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Wraps the text, encoded in UTF-8, as the byte stream the parsers read.
     */
    private static InputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parserDatasStoresFichesWithTheirPhotosAndTheBadge() {
        // One caste, one espece with two photos and a default photo, and a badge under results,
        // with status code 200.
        Data data = new ParserDatas().parseAndInsert(json("{\"status\":{\"m\":\"\",\"c\":200},"
                + "\"castes\":[{\"identifier\":1,\"name\":\"ouvriere\",\"texte\":\"texte_ouvriere\"}],"
                + "\"especes\":[{\"identifier\":32,\"name\":\"lasius_niger\",\"photos\":[\"photo_a\",\"photo_b\"],"
                + "\"default_photo\":\"photo_a\"}],\"results\":{\"badge\":\"B7\"}}"), cr);
        assertFalse(data.isError());

        // The espece with identifier 32 is stored as a Fiche row whose type is espece.
        Cursor c = cr.query(FourmisContract.Fiche.CONTENT_URI, null, "identifier=?", new String[] {"32"}, null);
        c.moveToFirst();
        assertEquals("espece", c.getString(c.getColumnIndex("type")));
        // Fiche(Cursor) rebuilds the model from the row; the two photos come back in their
        // original order.
        Fiche fiche = new Fiche(c);
        assertEquals("lasius_niger", fiche.getName());
        assertEquals(List.of("photo_a", "photo_b"), fiche.getPhotos());
        c.close();
        // The badge from results lands in the Badge table.
        c = cr.query(FourmisContract.Badge.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        assertEquals("B7", c.getString(c.getColumnIndex("badge")));
        c.close();
    }

    @Test
    public void parserExpertQuestionsStoresQuestionsAnswersAndThematiqueLinks() {
        // One question 101 with one thematique (tid 3) and one answer by auteur 7; the ids arrive
        // as strings.
        new ParserExpertQuestions().parseAndInsert(json("{\"status\":{\"m\":\"\",\"c\":200},\"results\":[{"
                + "\"id\":\"101\",\"question\":\"Q?\",\"lastmod\":\"2026-01-02 10:00:00\","
                + "\"thematiques\":[{\"tid\":3,\"thematique\":\"Biologie\"}],"
                + "\"reponses\":[{\"id\":\"5\",\"reponse\":\"R.\",\"auteur\":\"7\"}]}]}"), cr);

        Cursor c = cr.query(FourmisContract.ExpertReponse.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        // The string ids "101" and "7" read back as integers, from the column named repopnse.
        assertEquals("R.", c.getString(c.getColumnIndex("repopnse")));
        assertEquals(101, c.getInt(c.getColumnIndex("idquestion")));
        assertEquals(7, c.getInt(c.getColumnIndex("idauteur")));
        c.close();
        // buildThematiqueUri("101") lists question 101's thematique links; the only one points to
        // thematique 3.
        c = cr.query(FourmisContract.ExpertQuestion.buildThematiqueUri("101"), null, null, null, null);
        c.moveToFirst();
        assertEquals(3, c.getInt(c.getColumnIndex("idthematique")));
        c.close();
    }

    @Test
    public void parserVisitesKeepsTheVisitsOfExpo21AndReadsAMalformedStatusAsAnError() {
        // Only entries with expoid 21 are kept, whether it comes as a number (V1) or as a string
        // (V3); "4" drops V2 and the order is kept.
        DataVisites visites = new ParserVisites().parseDatas(json("{\"status\":{\"m\":\"\",\"c\":200},\"results\":["
                + "{\"expoid\":21,\"vref\":\"V1\"},{\"expoid\":\"4\",\"vref\":\"V2\"},{\"expoid\":\"21\",\"vref\":\"V3\"}]}"));
        assertFalse(visites.isError());
        assertEquals(List.of("V1", "V3"), visites.getVrefs());

        // A status without m counts as malformed: the result is an error and the vrefs are null,
        // not an empty list.
        DataVisites malformed = new ParserVisites().parseDatas(json("{\"status\":{\"c\":200},\"results\":[]}"));
        assertTrue(malformed.isError());
        assertNull(malformed.getVrefs());
    }

    /**
     * Reads one column of the row with identifier 7 in the given table, or null if there is none.
     */
    private String stored(Uri uri, String column) {
        Cursor c = cr.query(uri, new String[] {column}, "identifier=?", new String[] {"7"}, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void aCutResponseIsAnErrorAndKeepsTheStoredRows() {
        // Rows with identifier 7 are seeded in Auteur and Thematique; the cut response's first
        // entry would rename them to Nouveau if it were applied.
        ContentValues auteur = new ContentValues();
        auteur.put("identifier", "7");
        auteur.put("name", "Ancien");
        cr.insert(FourmisContract.Auteur.CONTENT_URI, auteur);
        ContentValues thematique = new ContentValues();
        thematique.put("identifier", "7");
        thematique.put("intitule", "Biologie");
        cr.insert(FourmisContract.Thematique.CONTENT_URI, thematique);
        // The JSON stops right after "id":, so it cannot be read to the end even though its first
        // entry is complete.
        String cut = "{\"status\":{\"m\":\"\",\"c\":200},\"results\":[{\"id\":\"7\",\"nom\":\"Nouveau\",\"intitule\":\"Nouveau\"},{\"id\":";

        assertTrue(new ParserExpertAuteurs().parseAndInsert(json(cut), cr).isError());
        // The old name survives: nothing from the complete first entry is written once the error
        // is found.
        assertEquals("Ancien", stored(FourmisContract.Auteur.CONTENT_URI, "name"));
        assertTrue(new ParserExpertThematiques().parseAndInsert(json(cut), cr).isError());
        assertEquals("Biologie", stored(FourmisContract.Thematique.CONTENT_URI, "intitule"));
        assertTrue(new ParserExpertQuestions().parseAndInsert(json(cut), cr).isError());
        // ParserDatas reads its lists under castes, so the key is renamed for the cut to fall
        // inside a list this parser reads.
        assertTrue(new ParserDatas().parseAndInsert(json(cut.replace("results", "castes")), cr).isError());
        assertTrue(new ParserVisites().parseDatas(json(cut)).isError());
    }
}

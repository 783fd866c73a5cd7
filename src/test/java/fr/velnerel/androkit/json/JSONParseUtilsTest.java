/*
 * Checks that JSONParseUtils fills an object from JSON by calling a setter for each listed key. It
 * also checks that validation signals a missing key by throwing JSONException, rather than by
 * returning false.
 */
package fr.velnerel.androkit.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParseUtilsTest {

    /**
     * The keys nom and habitat line up with setNom and setHabitat, which compute is expected to
     * reach by name. The fields are read back directly by the test.
     */
    public static class Espece {
        private String mNom;
        private String mHabitat;

        public void setNom(String nom) {
            mNom = nom;
        }

        public void setHabitat(String habitat) {
            mHabitat = habitat;
        }
    }

    @Test
    public void fillsTheObjectThroughItsSettersAndRefusesAMissingKey() throws Exception {
        JSONObject json = new JSONObject("{\"nom\":\"Lasius niger\",\"habitat\":\"jardins\"}");
        Espece espece = new Espece();

        assertTrue(JSONParseUtils.jsonObjectValid(new String[] {"nom", "habitat"}, json));
        // String.class is the parameter type of the setters to call for these keys.
        JSONParseUtils.compute(Espece.class, json, espece, new String[] {"nom", "habitat"}, String.class);
        assertEquals("Lasius niger", espece.mNom);
        assertEquals("jardins", espece.mHabitat);

        try {
            // No false return is accepted here: reaching the next line means no exception, and the
            // test fails.
            JSONParseUtils.jsonObjectValid(new String[] {"nom", "essaimage"}, json);
            throw new AssertionError("a missing key must be refused");
        } catch (JSONException expected) {
        }
    }
}

/*
 * Checks the JSON body that FourmisUtils.getBodyJsonEnregistrement builds for push registration,
 * reading each expected key from string resources rather than fixing it in the test.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FourmisUtilsTest {

    @Test
    public void pushRegistrationBodyUsesTheKeysOfTheResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The Android id is set in Robolectric's secure settings, so the deviceuid entry has a
        // known value to compare.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");

        JSONObject body = new JSONObject(FourmisUtils.getBodyJsonEnregistrement(context, "ref", "R1", true, false));

        assertEquals("R1", body.getString("ref"));
        assertEquals("device42", body.getString(context.getString(R.string.deviceuid_push)));
        assertEquals(context.getString(R.string.type_android_push), body.getString(context.getString(R.string.type_push)));
        JSONObject prop = body.getJSONObject(context.getString(R.string.prop_push));
        // The two boolean arguments, true then false, come back under the expertall and expertmine
        // keys of the nested prop object.
        assertTrue(prop.getBoolean(context.getString(R.string.expertall_push)));
        assertFalse(prop.getBoolean(context.getString(R.string.expertmine_push)));
    }
}

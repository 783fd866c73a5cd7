/*
 * Runs the identification key end to end against the web service stub. Three answers narrow the
 * species down to a sheet, and Oui stores the ant as identified. Once the share dialog is
 * accepted, statistics are sent, and the stub records them. The test ends by checking that Back on
 * that sheet opens a new main activity on its home page. PhotoTest also uses answer.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.RadioButton;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.velnerel.fourmis.activities.ActivityDetailFiche;
import fr.velnerel.fourmis.activities.ActivityIdentification;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.fragments.FragmentPagePrincipale;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.stubs.FourmisWebService;

@RunWith(RobolectricTestRunner.class)
public class IdentificationTest {

    private FourmisWebService mServer;

    @After
    public void stopServer() {
        // The only test sets mServer in its first step, so it is never null here.
        mServer.stop();
    }

    /**
     * Clicks the radio button whose view id is idReponse and returns the activity that settle
     * reports. That is still the key while answers remain, and the sheet once one species is left.
     */
    static Activity answer(AppHost host, Activity key, int idReponse) {
        ((RadioButton) key.findViewById(idReponse)).performClick();
        return host.settle();
    }

    @Test
    public void keyLeadsToASpeciesAndOuiStoresTheIdentifiedAntAndSendsTheStats() throws Exception {
        mServer = AppHost.startWebService();
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        main.selectItem(1);
        host.settle();
        main.findViewById(R.id.item_identifier__menu_identifier).performClick();
        Activity key = host.settle();
        assertTrue(key instanceof ActivityIdentification);
        assertTrue(AppHost.visibleTexts(key).contains("Votre fourmi a-t-elle des ailes ?"));

        answer(host, key, 1);
        List<String> texts = AppHost.visibleTexts(key);
        assertTrue(texts.contains("Quelle est sa couleur ?"));
        // One answer leaves three species, and the next one leaves two.
        assertTrue(texts.contains("3 espèces restantes"));
        answer(host, key, 3);
        assertTrue(AppHost.visibleTexts(key).contains("2 espèces restantes"));
        Activity sheet = answer(host, key, 5);

        assertTrue(sheet instanceof ActivityDetailFiche);
        assertTrue(AppHost.visibleTexts(sheet).contains("Fourmi noire des jardins"));
        sheet.findViewById(R.id.button_oui_fiche).performClick();
        // The sheet waits for a position, ten seconds at most, then asks once to share the data.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The positive button accepts sharing, so statistics go out. PhotoTest takes the negative
        // one instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending does not complete within the click, so the test polls until the stub has
        // recorded a set of statistics.
        host.until(() -> !mServer.stats.isEmpty());

        // After the ant is stored, the sheet hides its answer buttons.
        assertEquals(View.GONE, sheet.findViewById(R.id.layout_fiche_fourmi_buttons_fiche).getVisibility());
        try (Cursor c = sheet.getContentResolver().query(FourmisContract.Fourmi.CONTENT_URI, null, "isidentified=1", null, null)) {
            assertTrue(c.moveToFirst());
            // Sheet 10 is the one the three answers led to.
            assertEquals(10, c.getInt(c.getColumnIndex("idfiche")));
        }
        Map<String, String> stats = mServer.stats.get(mServer.stats.size() - 1);
        assertEquals("Fourmi noire des jardins", stats.get("e"));
        // The latitude sent is 0.0, as no position fix is delivered in the test.
        assertEquals("0.0", stats.get("lat"));

        // Back on the identified ant's sheet goes up to the home page.
        Activity home = host.back();
        // Back yields a new MainActivity instance, not the one started at the beginning, and its
        // content frame holds the home page fragment.
        assertTrue(home instanceof MainActivity && home != main);
        assertTrue(((MainActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPagePrincipale);
    }
}

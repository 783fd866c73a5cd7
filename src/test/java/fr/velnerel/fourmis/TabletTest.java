/*
 * Robolectric tests of ActivityMainTablet under a large landscape configuration with native
 * graphics. They check that on this layout the guide and photo flows swap fragments inside the one
 * activity instead of launching others. They also check that back and restart leave the expected
 * fragment in content_frame. shown() reads that frame, and PhotoTest.request and StartTest.count
 * are reused from the other tests.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.fragments.FragmentDetailFiche;
import fr.velnerel.fourmis.fragments.FragmentListeFichesGuide;
import fr.velnerel.fourmis.fragments.FragmentMenuPrendrePhoto;
import fr.velnerel.fourmis.fragments.FragmentValidationPhoto;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletTest {

    /**
     * The cast holds because every test here starts an ActivityMainTablet.
     */
    static Fragment shown(Activity tablet) {
        return ((ActivityMainTablet) tablet).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theGuideOpensASheetInTheSameActivityAndBackReturnsToTheList() {
        AppHost host = new AppHost();
        ActivityMainTablet tablet = (ActivityMainTablet) host.start();
        // Position 2 is the guide list, which back must later return to.
        tablet.selectItem(2);
        host.settle();
        ListView list = (ListView) tablet.findViewById(R.id.listview_fiches);
        // Clicks list position 3 with no view and id 0, as a tap would.
        list.performItemClick(null, 3, 0);

        // assertSame: the front activity after settling is still the tablet itself, so the sheet
        // opened as a fragment, titled "Fourmi noire des jardins".
        assertSame(tablet, host.settle());
        assertTrue(shown(tablet) instanceof FragmentDetailFiche);
        assertTrue(AppHost.visibleTexts(tablet).contains("Fourmi noire des jardins"));
        // Back pops the sheet fragment and shows the list again.
        host.back();
        assertTrue(shown(tablet) instanceof FragmentListeFichesGuide);
    }

    @Test
    public void aPictureLeadsToTheValidationScreenOnce() throws Exception {
        AppHost host = new AppHost();
        ActivityMainTablet tablet = (ActivityMainTablet) host.start();
        // Opens the picker through the library menu item and returns the intent the app sent.
        Intent picker = PhotoTest.request(host, tablet, R.id.item_acces_bibliotheque);

        // Answers the picker with a file uri to a test image, as a gallery would.
        host.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(AppHost.image("fourmi.png"))));
        assertTrue(shown(tablet) instanceof FragmentValidationPhoto);
        // The validate button is enabled only after the picture has been processed; until() waits
        // for that.
        host.until(() -> tablet.findViewById(R.id.button_valider_confirmer_photo).isEnabled());
        assertEquals(1, StartTest.count(fr.velnerel.fourmis.provider.FourmisContract.Fourmi.CONTENT_URI));

        // Back, then the app stopped and started again: the picture is not handed over twice.
        host.back();
        // Position 5 is the photo menu.
        tablet.selectItem(5);
        host.settle();
        assertTrue(shown(tablet) instanceof FragmentMenuPrendrePhoto);
        // Both after going back and after a restart, the photo menu stays shown and exactly one
        // Fourmi row exists, so the earlier picker result was not handled again.
        host.restart();
        assertTrue(shown(tablet) instanceof FragmentMenuPrendrePhoto);
        assertEquals(1, StartTest.count(fr.velnerel.fourmis.provider.FourmisContract.Fourmi.CONTENT_URI));
    }
}

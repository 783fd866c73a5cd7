/*
 * Covers the species guide and a publisher link on the home page. The first test binds every row
 * of the guide list's adapter, reusing views as a scrolling list would, and checks the names and
 * section headers. It then opens one sheet and zooms its photo. The second test checks the browser
 * intent a logo tap sends out of the app.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.velnerel.fourmis.activities.ActivityDetailFiche;
import fr.velnerel.fourmis.activities.ActivityPhoto;
import fr.velnerel.fourmis.activities.MainActivity;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Joins the texts shown in the row's header frame with a slash and returns null when none is
     * visible. A row whose header is hidden therefore compares equal to null.
     */
    static String header(View row) {
        FrameLayout frame = (FrameLayout) row.findViewById(R.id.framelayout_item_liste_fiche);
        List<String> texts = AppHost.visibleTexts(frame);
        return texts.isEmpty() ? null : String.join("/", texts);
    }

    @Test
    public void guideListsCastesThenSpeciesAndOpensTheSheetTapped() {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        main.selectItem(2);
        host.settle();

        ListView list = (ListView) main.findViewById(R.id.listview_fiches);
        ListAdapter adapter = list.getAdapter();
        // Six rows in all: three castes and then three species, in the order the names list below
        // requires.
        assertEquals(6, adapter.getCount());
        List<String> names = new ArrayList<>();
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are recycled as a scrolling list does; the first species reuses the castes' row.
            row = adapter.getView(i, i == 3 ? adapter.getView(0, null, list) : row, list);
            names.add(text(row, R.id.textview_fourmi_item_liste_fiche));
            // Only rows 0 and 3 open a section and show a header. Each other row must hide it,
            // even when its view last held a header row, as row 1 reuses row 0's view.
            if (i == 0) {
                assertEquals("Les castes", header(row));
            } else if (i == 3) {
                assertEquals("Les espèces courantes", header(row));
            } else {
                assertEquals(null, header(row));
            }
        }
        assertEquals(List.of("Reine", "Ouvrière", "Mâle", "Fourmi noire des jardins", "Fourmi rousse des bois",
                "Fourmi moissonneuse"), names);

        // Position 4 is Fourmi rousse des bois in the order checked above.
        list.performItemClick(null, 4, 0);
        Activity sheet = host.settle();
        assertTrue(sheet instanceof ActivityDetailFiche);
        List<String> texts = AppHost.visibleTexts(sheet);
        assertTrue(texts.contains("Fourmi rousse des bois"));
        assertTrue(texts.contains("Lisières et clairières des forêts de conifères."));
        assertFalse(texts.contains("Oui"));

        // A tap on the sheet's photo opens the zoom with that drawable.
        ViewPager pager = (ViewPager) sheet.findViewById(R.id.detail_fiche_viewpager);
        pager.getChildAt(0).performClick();
        Activity zoom = host.settle();
        assertTrue(zoom instanceof ActivityPhoto);
        PhotoView photo = (PhotoView) zoom.findViewById(R.id.photoview);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void aPublisherLogoOpensItsWebSite() {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();

        main.findViewById(R.id.imageview_palais_page_principale).performClick();
        host.settle();

        // The last intent the host recorded going out of the app is the one the logo tap sent.
        Intent browser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected address is read from the string resource rather than written into the test.
        assertEquals(main.getString(R.string.url_mille_milliards_de_fourmis), browser.getDataString());
    }
}

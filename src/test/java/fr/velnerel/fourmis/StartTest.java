/*
 * Robolectric tests of app start-up and drawer navigation; each starts an AppHost and inspects the
 * first screen and the content provider's tables. Offline, the database is filled from data
 * bundled with the app. Online, with FourmisWebService started, start-up also writes an Auth row,
 * records a passe on the stub and downloads thematiques. The static count helper counts the rows
 * behind any provider uri and is reused by TabletTest. mServer is shared with the @After hook,
 * which stops the stub only in tests that started one.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.fragments.FragmentListeFichesGuide;
import fr.velnerel.fourmis.fragments.FragmentMenuIdentifierFourmi;
import fr.velnerel.fourmis.fragments.FragmentMenuPrendrePhoto;
import fr.velnerel.fourmis.fragments.FragmentMenuQuestionsExperts;
import fr.velnerel.fourmis.fragments.FragmentOptions;
import fr.velnerel.fourmis.fragments.FragmentPagePrincipale;
import fr.velnerel.fourmis.fragments.FragmentTabsMaCollection;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.stubs.FourmisWebService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private FourmisWebService mServer;

    @After
    public void stopServer() {
        // Offline tests never set mServer, hence the check.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Queries every row and column through the application's resolver; try-with-resources closes
     * the cursor before the count is returned.
     */
    public static int count(Uri uri) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void offlineStartFillsTheDatabaseFromTheBundledFilesAndShowsHome() {
        // No server is started, so start-up takes the offline path.
        Activity screen = new AppHost().start();

        assertTrue(screen instanceof MainActivity);
        assertTrue(AppHost.visibleTexts(screen).containsAll(java.util.List.of("Identifier", "Guide", "Questions")));
        // Expected bundled content: 6 fiches, 3 questions and 2 auteurs; the Auth table stays
        // empty offline, while the online test expects one row.
        assertEquals(6, count(FourmisContract.Fiche.CONTENT_URI));
        assertEquals(3, count(FourmisContract.Question.CONTENT_URI));
        assertEquals(2, count(FourmisContract.Auteur.CONTENT_URI));
        assertEquals(0, count(FourmisContract.Auth.CONTENT_URI));

        // The bundled key, walked from question 1 by each question's first answer, ends on a species.
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The walk starts at question 1 with fiche 0; an answer whose idfiche is 0 leads to
        // another question rather than to a sheet.
        int question = 1;
        int fiche = 0;
        while (fiche == 0) {
            // Sorting by identifier makes moveToFirst pick each question's first answer.
            try (Cursor c = cr.query(FourmisContract.Reponse.CONTENT_URI, null, "idquestion=?",
                    new String[] {String.valueOf(question)}, "identifier")) {
                assertTrue(c.moveToFirst());
                // Both values come from the same row: a non-zero idfiche ends the loop, otherwise
                // the walk continues at idnextquestion, for example from question 1 to question 2.
                // The loop has no step limit, so it relies on the key ending on a fiche.
                fiche = c.getInt(c.getColumnIndex("idfiche"));
                question = c.getInt(c.getColumnIndex("idnextquestion"));
            }
        }
        // The fiche reached must describe a species, which means its type is espece.
        try (Cursor c = cr.query(FourmisContract.Fiche.CONTENT_URI, null, "identifier=?", new String[] {String.valueOf(fiche)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("espece", c.getString(c.getColumnIndex("type")));
        }
    }

    @Test
    public void onlineStartOpensAVisitAndShowsHome() throws Exception {
        mServer = AppHost.startWebService();
        Activity screen = new AppHost().start();

        assertTrue(screen instanceof MainActivity);
        // Online start stores one Auth row and one passe, and adds 2 thematiques; the fiche count
        // stays at 6, as offline.
        assertEquals(1, count(FourmisContract.Auth.CONTENT_URI));
        assertEquals(1, mServer.passes.size());
        assertEquals(2, count(FourmisContract.Thematique.CONTENT_URI));
        assertEquals(6, count(FourmisContract.Fiche.CONTENT_URI));
    }

    @Test
    public void drawerPositionsOpenTheirScreens() {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        // The index in this array equals the drawer position.
        Class<?>[] screens = {FragmentPagePrincipale.class, FragmentMenuIdentifierFourmi.class, FragmentListeFichesGuide.class,
                FragmentMenuQuestionsExperts.class, FragmentTabsMaCollection.class, FragmentMenuPrendrePhoto.class, FragmentOptions.class};
        // Going from 6 down to 0 makes every selection replace a different screen, ending on home,
        // which was shown at start.
        for (int position = 6; position >= 0; position--) {
            main.selectItem(position);
            host.settle();
            // The fragment in content_frame is the screen on display.
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[position], shown.getClass());
        }
    }

    @Test
    public void aVisitorWithoutAVisitReachesHome() throws Exception {
        mServer = AppHost.startWebService();
        // An Auth row holding only expoid 21 is inserted before start-up; start must still reach
        // MainActivity with it.
        ContentValues auth = new ContentValues();
        auth.put("expoid", 21);
        RuntimeEnvironment.getApplication().getContentResolver().insert(FourmisContract.Auth.CONTENT_URI, auth);

        assertTrue(new AppHost().start() instanceof MainActivity);
    }

    @Test
    public void comingBackToTheAppKeepsTheScreenShown() {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        main.selectItem(6);
        host.settle();
        Fragment options = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // After host.restart() the same fragment instance (compared with ==, not just by class)
        // must still fill content_frame, so coming back does not rebuild the screen.
        host.restart();
        assertTrue(options == main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }
}

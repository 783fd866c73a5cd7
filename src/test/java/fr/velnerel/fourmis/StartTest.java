package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.nio.file.Paths;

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
        if (mServer != null) {
            mServer.stop();
        }
    }

    static int count(Uri uri) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    static FourmisWebService startServer() throws Exception {
        FourmisWebService server = new FourmisWebService(8089, Paths.get("stubs/webservice/donnees.properties"));
        server.start();
        return server;
    }

    @Test
    public void offlineStartFillsTheDatabaseFromTheBundledFilesAndShowsHome() {
        Activity screen = new AppHost().start();

        assertTrue(screen instanceof MainActivity);
        assertTrue(AppHost.visibleTexts(screen).containsAll(java.util.List.of("Identifier", "Guide", "Questions")));
        assertEquals(6, count(FourmisContract.Fiche.CONTENT_URI));
        assertEquals(3, count(FourmisContract.Question.CONTENT_URI));
        assertEquals(2, count(FourmisContract.Auteur.CONTENT_URI));
        assertEquals(0, count(FourmisContract.Auth.CONTENT_URI));
    }

    @Test
    public void onlineStartOpensAVisitAndShowsHome() throws Exception {
        mServer = startServer();
        Activity screen = new AppHost().start();

        assertTrue(screen instanceof MainActivity);
        assertEquals(1, count(FourmisContract.Auth.CONTENT_URI));
        assertEquals(1, mServer.passes.size());
        assertEquals(2, count(FourmisContract.Thematique.CONTENT_URI));
        assertEquals(6, count(FourmisContract.Fiche.CONTENT_URI));
    }

    @Test
    public void drawerPositionsOpenTheirScreens() {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        Class<?>[] screens = {FragmentPagePrincipale.class, FragmentMenuIdentifierFourmi.class, FragmentListeFichesGuide.class,
                FragmentMenuQuestionsExperts.class, FragmentTabsMaCollection.class, FragmentMenuPrendrePhoto.class, FragmentOptions.class};
        for (int position = 6; position >= 0; position--) {
            main.selectItem(position);
            host.settle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[position], shown.getClass());
        }
    }
}

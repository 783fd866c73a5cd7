/*
 * Drives WebServiceHelper end to end against FourmisWebService. Each query is started with a
 * ResultReceiverFourmis and followed by host.settle(), so the request runs and its result is
 * stored before the next step reads it. Values pass from step to step through the provider: the
 * badge from creebadge feeds passe and auth, and the vref that auth stores is used to create and
 * then fetch expert questions. Results records the type of every success and failure as it
 * arrives, so the final list checks both that every query succeeded and the order they completed
 * in.
 */
package fr.velnerel.fourmis.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.velnerel.fourmis.AppHost;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.stubs.FourmisWebService;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /** What a screen of the app would receive. */
    public static class Results implements IReceiver {
        public final List<Integer> successes = new ArrayList<>();
        public final List<Integer> failures = new ArrayList<>();
        /**
         * The Handler belongs to the test's thread; results sent to the receiver are posted to it
         * and delivered while the host settles.
         */
        public final ResultReceiverFourmis receiver =
                new ResultReceiverFourmis(RuntimeEnvironment.getApplication(), this, new Handler());

        @Override
        public void onReceiveQuerySuccess(int type, Bundle resultData) {
            successes.add(type);
        }

        @Override
        public void onReceiveQueryFailure(int type, String errorMessage) {
            failures.add(type);
        }

        @Override
        public boolean isFragmentAlive() {
            return true;
        }

        @Override
        public boolean isFragmentAttached() {
            return true;
        }

        @Override
        public boolean isFragmentAccessible() {
            return true;
        }
    }

    private FourmisWebService mServer;

    @After
    public void stopServer() {
        // Every test here starts the stub, so it is stopped unconditionally.
        mServer.stop();
    }

    /**
     * Returns the column from the first row at uri, or null when there are no rows.
     */
    public static String read(android.net.Uri uri, String column) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /**
     * setDoOutput makes the request a POST: a form-encoded answer by auteur 7 under thematique 3
     * for question id, sent to the local admin path, which must reply 200.
     */
    public static void answer(int id, String text) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/admin/answer").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("id=" + id + "&auteur=7&thematique=3&reponse=" + text).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void visitQuestionAndAnswerTravelThroughTheAppsProcessors() throws Exception {
        mServer = AppHost.startWebService();
        AppHost host = new AppHost();
        Results results = new Results();
        WebServiceHelper ws = WebServiceHelper.getInstance(RuntimeEnvironment.getApplication());

        // Creates the badge for expo 21; its value is then read back from the Badge table.
        ws.startQueryBadge(results.receiver, "creebadge", "v3", 21);
        host.settle();
        String badge = read(FourmisContract.Badge.CONTENT_URI, "badge");
        ws.startQueryPasse(results.receiver, "passe", "v3", 21, badge, "couleur");
        host.settle();
        ws.startQueryAuth(results.receiver, "auth", "v3", badge);
        host.settle();
        String vref = read(FourmisContract.Auth.CONTENT_URI, "vref");
        // The vref stored by auth must be the visit the stub recorded for this badge.
        assertEquals(mServer.visits.get(badge), vref);

        ws.startQueryExpertCreateQuestion(results.receiver, "expertcreatequestion", "v3", "fourmi", 21, "Que mangent-elles ?", vref, 0);
        host.settle();
        // The question text reached the stub; its stub-side id is then used to answer it.
        assertEquals("Que mangent-elles ?", mServer.questions.get(0).text);
        answer(mServer.questions.get(0).id, "Du miellat de pucerons.");

        // Fetching the visit's questions brings the answer back: the question's status becomes the
        // order_repondu string and the text lands in ExpertReponse.
        ws.startQueryExpertVisitesQuestion(results.receiver, "expertvisitequestions", "v3", 21, "fourmi", vref);
        host.settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.order_repondu),
                read(FourmisContract.ExpertQuestion.CONTENT_URI, "status"));
        assertEquals("Du miellat de pucerons.", read(FourmisContract.ExpertReponse.CONTENT_URI, "repopnse"));
        assertTrue(results.failures.isEmpty());
        // The types are the query_* string resource ids, one per query, in the order the queries
        // were started.
        assertEquals(List.of(R.string.query_badge, R.string.query_passe, R.string.query_auth,
                R.string.query_expertcreatequestion, R.string.query_expertvisitesquestions), results.successes);
    }
}

/*
 * Checks a pushed expert answer. A question is asked through the stub and answered there. A C2DM
 * RECEIVE broadcast of type suivi, with the question id as its link, then makes the app store the
 * answer and post a notification. The notification's pending intent must hold a stack ending in
 * the questions list and then the question, and starting its last intent shows the answer.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.velnerel.fourmis.activities.ActivityDetailQuestionMinePush;
import fr.velnerel.fourmis.activities.ActivityMesQuestions;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.service.WebServiceTest;
import fr.velnerel.fourmis.stubs.FourmisWebService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private FourmisWebService mServer;

    @After
    public void stopServer() {
        // The only test sets mServer in its first step.
        mServer.stop();
    }

    @Test
    public void anAnswerPushedStoresTheAnswerAndItsNotificationOpensTheQuestion() throws Exception {
        mServer = AppHost.startWebService();
        AppHost host = new AppHost();
        host.start();
        MainActivity main = QuestionsTest.questionsMenu(host);
        QuestionsTest.ask(host, main, "Combien de temps vit une ouvrière ?");
        // The stub's first recorded question is the one just asked, and its id ties the push to
        // it.
        int id = mServer.questions.get(0).id;
        // The answer is set on the stub before the broadcast, since the broadcast itself carries
        // only the message and the link.
        WebServiceTest.answer(id, "Une à deux années.");

        // The push service delivers the message, as the host would.
        main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(main.getPackageName())
                .putExtra("type", "suivi").putExtra("message", "Un expert a répondu").putExtra("link", String.valueOf(id)));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits for a notification to appear and from then on expects the answer row to
        // be stored already.
        host.until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        try (Cursor c = main.getContentResolver().query(FourmisContract.ExpertReponse.CONTENT_URI, null, "idquestion=?",
                new String[] {String.valueOf(id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Une à deux années.", c.getString(c.getColumnIndex("repopnse")));
        }
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Un expert a répondu", shadowOf(notification).getContentText().toString());
        // The saved intents are the pending intent's stack, read as a list so the last two entries
        // can be picked.
        List<Intent> stack = shadowOf(notification.contentIntent).getSavedIntents() == null ? null
                : java.util.Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
        assertNotNull(stack);
        // The entry before last is the questions list, placed under the question screen.
        assertEquals(ActivityMesQuestions.class.getName(), stack.get(stack.size() - 2).getComponent().getClassName());
        Intent open = stack.get(stack.size() - 1);
        assertEquals(id, open.getIntExtra("identifiant question", -1));

        // Starting the last intent directly takes the place of a tap on the notification.
        Activity question = host.start(open);
        assertTrue(question instanceof ActivityDetailQuestionMinePush);
        assertTrue(AppHost.visibleTexts(question).contains("Une à deux années."));
    }
}

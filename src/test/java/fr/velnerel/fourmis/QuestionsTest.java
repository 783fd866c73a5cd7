/*
 * Covers the expert questions menu against the web service stub. The tests ask a question online,
 * queue one offline and send it on the next start, and filter the answers list by theme. They also
 * cover a queued question that cannot be sent, and visitor questions being dropped when the user's
 * ref has no visit. questionsMenu and ask are also used by PushTest. Tests that start no stub
 * leave mServer null, which is why stopServer checks it.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.velnerel.fourmis.activities.ActivityConsulterReponses;
import fr.velnerel.fourmis.activities.ActivityDetailQuestion;
import fr.velnerel.fourmis.activities.ActivityMesQuestions;
import fr.velnerel.fourmis.activities.ActivityPoserQuestion;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.service.WebServiceTest;
import fr.velnerel.fourmis.stubs.FourmisWebService;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    private FourmisWebService mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Opens the questions menu, declining the first visit's offer to register. */
    static MainActivity questionsMenu(AppHost host) {
        // Relies on the caller having started the host already, since it takes the current
        // activity as the main one.
        MainActivity main = (MainActivity) host.current();
        main.selectItem(3);
        host.settle();
        AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();
        // The offer may be absent or already closed, as on later visits, so only a dialog still
        // showing gets declined.
        if (register != null && register.isShowing()) {
            register.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.settle();
        }
        return main;
    }

    /**
     * Opens the ask screen, types the question and sends it, then settles on whatever screen
     * follows.
     */
    static void ask(AppHost host, MainActivity main, String question) {
        main.findViewById(R.id.item_poser_question).performClick();
        Activity ask = host.settle();
        assertTrue(ask instanceof ActivityPoserQuestion);
        ((EditText) ask.findViewById(R.id.edittext_poser_question)).setText(question);
        ask.findViewById(R.id.button_envoyer_question).performClick();
        host.settle();
    }

    @Test
    public void aQuestionAskedOnlineIsAnsweredInMyQuestions() throws Exception {
        mServer = AppHost.startWebService();
        AppHost host = new AppHost();
        host.start();
        MainActivity main = questionsMenu(host);
        ask(host, main, "Les fourmis dorment-elles ?");
        // The stub records each question it receives, and this is the first.
        assertEquals("Les fourmis dorment-elles ?", mServer.questions.get(0).text);

        // The answer is set on the stub before My questions opens, so the list shows it.
        WebServiceTest.answer(mServer.questions.get(0).id, "Oui, par courtes siestes.");
        main.findViewById(R.id.item_suivi_questions).performClick();
        Activity mine = host.settle();
        assertTrue(mine instanceof ActivityMesQuestions);
        List<String> texts = AppHost.visibleTexts(mine);
        // Passing the texts as the message prints the whole screen if the heading is missing.
        assertTrue(texts.toString(), texts.contains("Réponses à vos questions"));
        assertTrue(texts.contains("Les fourmis dorment-elles ?"));

        ListView list = (ListView) mine.findViewById(R.id.listview_mesquestions);
        list.performItemClick(null, 0, 0);
        Activity detail = host.settle();
        assertTrue(detail instanceof ActivityDetailQuestion);
        texts = AppHost.visibleTexts(detail);
        assertTrue(texts.toString(), texts.contains("Oui, par courtes siestes."));
        // The expert's name sits inside a longer line, so the joined texts are searched for it.
        assertTrue(String.join("\n", texts).contains("Claire Myrmeco"));
    }

    @Test
    public void aQuestionAskedOfflineIsQueuedAndSentAtTheNextStart() throws Exception {
        AppHost host = new AppHost();
        host.start();
        MainActivity main = questionsMenu(host);
        main.findViewById(R.id.item_poser_question).performClick();
        Activity ask = host.settle();
        // A send with the field still empty is refused, and the ask screen stays current.
        ask.findViewById(R.id.button_envoyer_question).performClick();
        host.settle();
        assertTrue(host.current() instanceof ActivityPoserQuestion);
        ((EditText) ask.findViewById(R.id.edittext_poser_question)).setText("Où hivernent-elles ?");
        ask.findViewById(R.id.button_envoyer_question).performClick();
        host.settle();
        // With no stub running, the question is kept in QuestionToSend rather than lost.
        assertEquals(1, StartTest.count(FourmisContract.QuestionToSend.CONTENT_URI));

        mServer = AppHost.startWebService();
        // A second start with the stub up sends the queued question and empties the table.
        new AppHost().start();
        assertEquals("Où hivernent-elles ?", mServer.questions.get(0).text);
        assertEquals(0, StartTest.count(FourmisContract.QuestionToSend.CONTENT_URI));
    }

    @Test
    public void aThematiqueFilterKeepsOnlyItsQuestions() {
        AppHost host = new AppHost();
        host.start();
        MainActivity main = questionsMenu(host);
        main.findViewById(R.id.item_consulter_reponses).performClick();
        Activity answers = host.settle();
        assertTrue(answers instanceof ActivityConsulterReponses);
        ListView list = (ListView) answers.findViewById(R.id.listview_consulterreponses);
        // Header views are subtracted so only answer rows are counted: two with no filter.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());

        answers.findViewById(R.id.linearlayout_categories).performClick();
        host.settle();
        AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the category dialog is Biologie, and picking it leaves one row and shows the
        // chosen category on the screen.
        assertEquals("Biologie", categories.getListView().getAdapter().getItem(1));
        shadowOf(categories).clickOnItem(1);
        host.settle();

        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertTrue(AppHost.visibleTexts(answers).contains("Biologie"));
    }

    @Test
    public void aQueuedQuestionThatCannotGoLeavesTheMenuUsable() throws Exception {
        mServer = AppHost.startWebService();
        AppHost host = new AppHost();
        host.start();
        // The stub is stopped after the start, so the queued question has no server to go to when
        // the menu opens.
        mServer.stop();
        mServer = null;
        ContentValues cv = new ContentValues();
        cv.put("questiontosend", "Où hivernent-elles ?");
        host.current().getContentResolver().insert(FourmisContract.QuestionToSend.CONTENT_URI, cv);
        MainActivity main = questionsMenu(host);

        assertTrue(ShadowToast.showedToast(main.getString(R.string.question_non_envoyee)));
        // After the failure no progress dialog fragment remains, and the question stays queued for
        // a later try.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.progress_dialog)));
        assertEquals(1, StartTest.count(FourmisContract.QuestionToSend.CONTENT_URI));
    }

    @Test
    public void myQuestionsWithoutAVisitDropsTheVisitorQuestions() throws Exception {
        mServer = AppHost.startWebService();
        AppHost host = new AppHost();
        host.start();
        // The user row that the online start made gets a ref that has no visit.
        ContentValues user = new ContentValues();
        user.put("ref", "U-sans-visite");
        // The update has no selection and so changes every User row, so a result of 1 also checks
        // that the start left exactly one.
        assertEquals(1, host.current().getContentResolver().update(FourmisContract.User.CONTENT_URI, user, null, null));
        ContentValues question = new ContentValues();
        question.put("identifier", 5);
        // A visitor question with identifier 5, which opening My questions must remove.
        question.put("type", "question visiteur");
        question.put("question", "Ancienne ?");
        host.current().getContentResolver().insert(FourmisContract.ExpertQuestion.CONTENT_URI, question);
        MainActivity main = questionsMenu(host);
        main.findViewById(R.id.item_suivi_questions).performClick();
        Activity mine = host.settle();

        assertTrue(mine instanceof ActivityMesQuestions);
        try (Cursor c = mine.getContentResolver().query(FourmisContract.ExpertQuestion.CONTENT_URI, null, "identifier=?", new String[] {"5"}, null)) {
            // Opening the list with a ref that has no visit removed the visitor question from the
            // provider.
            assertEquals(0, c.getCount());
        }
    }
}

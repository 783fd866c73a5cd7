/*
 * Robolectric tests of user registration and of the push-notification boxes, driven through
 * MainActivity's options screen, either against the FourmisWebService that AppHost.startWebService
 * starts or with no service at all. Each test starts an AppHost and calls host.settle() after
 * every click or drawer selection, so activity changes and background work finish before anything
 * is asserted. The register helper goes from the drawer to the registration form, fills it in and
 * confirms any dialog. The tests then check the stub's recorded users and registrations, the
 * provider's User table, toasts, and what the options screen shows.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.velnerel.fourmis.activities.ActivityEnregistrerUser;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.stubs.FourmisWebService;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Set only by tests that need the network; offline tests leave it null.
     */
    private FourmisWebService mServer;

    @After
    public void stopServer() {
        // The null check lets offline tests share this hook with the online ones.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Returns the form activity so callers can tell whether the app left it (accepted) or stayed
     * on it (refused); main must be the host's current activity.
     */
    static Activity register(AppHost host, MainActivity main, String pseudo, String email) {
        // Position 6 is the options screen, as drawerPositionsOpenTheirScreens in StartTest
        // checks.
        main.selectItem(6);
        host.settle();
        main.findViewById(R.id.linearlayout_options_mail).performClick();
        // settle() returns the activity now in front, which must be the form that the mail row
        // launched.
        Activity form = host.settle();
        assertTrue(form instanceof ActivityEnregistrerUser);
        ((EditText) form.findViewById(R.id.edittext_enregistrer_user_pseudo)).setText(pseudo);
        ((EditText) form.findViewById(R.id.edittext_enregistrer_user_email)).setText(email);
        form.findViewById(R.id.button_enregistrer_user).performClick();
        host.settle();
        // Submitting may raise a confirmation AlertDialog; the latest one recorded by Robolectric
        // is taken.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still on screen is confirmed, so a flow that shows none returns with the
        // form still in front.
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
        }
        return form;
    }

    @Test
    public void registeringStoresTheUserAndOptionsShowItsEmail() throws Exception {
        mServer = AppHost.startWebService();
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();

        register(host, main, "Myrmica", "myrmica@fourmis.example");

        // The stub starts empty, so after one registration its only key is the reference given to
        // this user; next() throws if nothing reached the server.
        String ref = mServer.users.keySet().iterator().next();
        // Index 1 of the stored array holds the email.
        assertEquals("myrmica@fourmis.example", mServer.users.get(ref)[1]);
        assertEquals(1, mServer.userBadges.get(ref).size());
        // The local User row must carry the same reference that the server handed out.
        try (Cursor c = main.getContentResolver().query(FourmisContract.User.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(ref, c.getString(c.getColumnIndex("ref")));
        }
        // A successful registration closes the form and returns to MainActivity.
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(ShadowToast.showedToast("Infos enregistrées"));
        // Selecting options again rebuilds the screen, so the email shown comes from the stored
        // user.
        main.selectItem(6);
        host.settle();
        assertEquals("myrmica@fourmis.example", ((TextView) main.findViewById(R.id.textview_options_email)).getText().toString());
    }

    @Test
    public void aPushBoxReachesTheServiceAndStaysChecked() throws Exception {
        mServer = AppHost.startWebService();
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        main.selectItem(6);
        host.settle();
        ((CheckBox) main.findViewById(R.id.checkbox_push_all_questions)).performClick();
        host.settle();

        // The stub keys push registrations by the device's registration id; the raw body doubles
        // as the failure message.
        String body = mServer.pushRegistrations.get(MainActivity.getRegistrationId(main));
        assertTrue(body, body.contains("\"expertall\":true"));
        // Leaving for home and coming back rebuilds the options screen, so the box must be checked
        // from saved state.
        main.selectItem(0);
        host.settle();
        main.selectItem(6);
        host.settle();
        assertTrue(((CheckBox) main.findViewById(R.id.checkbox_push_all_questions)).isChecked());
    }

    /**
     * No server is started and no user is registered, so the push request cannot succeed.
     */
    @Test
    public void offlineWithoutAUserAPushBoxRevertsWithItsMessage() {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        main.selectItem(6);
        host.settle();
        CheckBox pushMine = (CheckBox) main.findViewById(R.id.checkbox_push_mes_questions);
        // The click checks the box; after the failure the app must uncheck it again and show its
        // network error toast.
        pushMine.performClick();
        host.settle();

        assertTrue(ShadowToast.showedToast(main.getString(R.string.erreur_reseau_options)));
        assertTrue(!pushMine.isChecked());
    }

    @Test
    public void anInvalidEmailIsRefused() throws Exception {
        mServer = AppHost.startWebService();
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();

        // The address has nothing after the @.
        Activity form = register(host, main, "Myrmica", "myrmica@");

        // Identity check: the app stayed on the very same form activity.
        assertTrue(host.current() == form);
        assertTrue(ShadowToast.showedToast("Adresse e-mail invalide"));
        // A refused address must never reach the server.
        assertTrue(mServer.users.isEmpty());
    }
}

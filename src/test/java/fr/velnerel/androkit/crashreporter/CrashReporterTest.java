/*
 * Checks the crash reporter over two simulated starts of the app under Robolectric. Creating an
 * ActivityPhoto installs a CrashReporter as the default uncaught-exception handler, and handing it
 * an exception writes stacktrace.txt in the app's files directory. A later ActivityPhoto creation
 * finds that file and shows a dialog offering to send it. The default handler is cleared before
 * each creation so that each activity behaves as a fresh process, and the handler found at
 * construction is put back after the test.
 */
package fr.velnerel.androkit.crashreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.velnerel.fourmis.activities.ActivityPhoto;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /**
     * Read when the test instance is built, before the test changes the default handler, so
     * restoreHandler can put back whatever the runner had installed.
     */
    private final Thread.UncaughtExceptionHandler mOriginal = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mOriginal);
    }

    @Test
    public void writesTheReportAndOffersItOnTheNextStart() throws Exception {
        // Cleared so that the instanceof check below proves the activity's creation installed the
        // reporter, rather than a handler left over from an earlier test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The app's activities install the reporter when they are created.
        Activity activity = Robolectric.buildActivity(ActivityPhoto.class).create().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReporter);

        // Called directly instead of throwing, so the test thread survives. The report is read
        // right after, so the file must be written before this call returns.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("fourmi perdue 100%"));
        String report = new String(Files.readAllBytes(new File(activity.getFilesDir(), "stacktrace.txt").toPath()),
                StandardCharsets.UTF_8);
        // The label and its odd spacing are checked exactly as the report writes them.
        assertTrue(report.contains("Application :Fourmis"));
        assertTrue(report.contains("Device model: "));
        assertTrue(report.contains("fourmi perdue 100%"));

        // Next start: a new process installs a new reporter, which finds the report.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Activity next = Robolectric.buildActivity(ActivityPhoto.class).create().get();
        // The dialog can appear only after the main looper has run, so each round runs the looper
        // and sleeps 20 ms, for up to 5 seconds. The assertion after the loop reports a timeout.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);

        // Sending hands the mail app the private report through a uri it may read.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser intent does, so
        // the mail intent is unwrapped from there.
        Intent mail = shadowOf(next).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Without this grant, the receiving app could not open a content uri that points to a file
        // private to this app.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the uri resolves to the same report that was
        // written above.
        try (InputStream in = next.getContentResolver().openInputStream(uri)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("fourmi perdue 100%"));
        }
    }
}

/*
 * Covers both sources of the Photo screen, the picker and the camera. request opens the screen and
 * returns the intent the app sent out, and host.answer plays the other app's result back. The
 * tests check that an unidentified ant row is stored with the picture's uri and blob and that the
 * key can then identify it. They also check that a camera result after the kept path is lost
 * leaves the main activity on screen.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import fr.velnerel.fourmis.activities.AbstractActivityMain;
import fr.velnerel.fourmis.activities.ActivityDetailFiche;
import fr.velnerel.fourmis.activities.ActivityIdentification;
import fr.velnerel.fourmis.activities.ActivitySelectionnerPhoto;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.utils.ActivityPhotoUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** Opens the Photo screen and taps one of its items; returns the app's request to another app. */
    static Intent request(AppHost host, AbstractActivityMain main, int item) {
        // Selecting item 5 and settling comes first, so the item clicked next exists in the view
        // tree.
        main.selectItem(5);
        host.settle();
        main.findViewById(item).performClick();
        host.settle();
        // The last entry of outsideIntents is the request this click made.
        return host.outsideIntents.get(host.outsideIntents.size() - 1);
    }

    @Test
    public void aPickedPictureBecomesAnAntThatTheKeyIdentifies() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        Intent picker = request(host, main, R.id.item_acces_bibliotheque);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        Uri picture = Uri.fromFile(AppHost.image("fourmi.png"));
        Activity validation = host.answer(picker, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(validation instanceof ActivitySelectionnerPhoto);
        // The provider is read only once the validation button turns enabled, the point at which
        // this test expects the row to be written.
        host.until(() -> validation.findViewById(R.id.button_valider_confirmer_photo).isEnabled());
        try (Cursor c = main.getContentResolver().query(FourmisContract.Fourmi.CONTENT_URI, null, "isidentified=0", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(picture.toString(), c.getString(c.getColumnIndex("image")));
            // fourmigallery is the blob column that AdapterCollection decodes into a tile, as
            // CollectionTest's cursors show.
            assertNotNull(c.getBlob(c.getColumnIndex("fourmigallery")));
        }

        validation.findViewById(R.id.button_valider_confirmer_photo).performClick();
        Activity key = host.settle();
        assertTrue(key instanceof ActivityIdentification);
        // Answers 1 and then 4 lead to a different sheet than IdentificationTest's path, which is
        // checked below as sheet 11.
        IdentificationTest.answer(host, key, 1);
        Activity sheet = IdentificationTest.answer(host, key, 4);
        assertTrue(sheet instanceof ActivityDetailFiche);
        sheet.findViewById(R.id.button_oui_fiche).performClick();
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The negative button declines sharing, yet the ant must still be stored as identified.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();

        try (Cursor c = main.getContentResolver().query(FourmisContract.Fourmi.CONTENT_URI, null, null, null, null)) {
            // A single row in all: the picked picture's row was updated in place rather than a
            // second row being added.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("isidentified")));
            assertEquals(11, c.getInt(c.getColumnIndex("idfiche")));
            assertEquals(picture.toString(), c.getString(c.getColumnIndex("image")));
        }
    }

    @Test
    public void aCameraPictureLeadsToTheValidationScreenAndIsStoredWithItsFile() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        Intent capture = request(host, main, R.id.item_prendre_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The camera app writes the picture through the uri it was given.
        File picture = AppHost.image("photo.png");
        // Writing through the EXTRA_OUTPUT uri with the content resolver plays the camera's part.
        // Below SDK 30 that uri comes from HostMediaProvider's scan_file, and its openFile maps
        // the uri back to the app's file.
        try (OutputStream out = main.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(picture.toPath(), out);
        }
        // The camera result carries no data intent, so the picture has to be found through the
        // path the app kept before launching it.
        Activity validation = host.answer(capture, Activity.RESULT_OK, null);
        assertTrue(validation instanceof ActivitySelectionnerPhoto);
        host.until(() -> validation.findViewById(R.id.button_valider_confirmer_photo).isEnabled());
        try (Cursor c = main.getContentResolver().query(FourmisContract.Fourmi.CONTENT_URI, null, "isidentified=0", null, null)) {
            assertTrue(c.moveToFirst());
            Uri image = Uri.parse(c.getString(c.getColumnIndex("image")));
            assertEquals("file", image.getScheme());
            assertEquals(picture.length(), new File(image.getPath()).length());
        }
    }

    @Test
    public void aCameraResultWithoutItsKeptPathLeavesThePhotoScreen() {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start();
        Intent capture = request(host, main, R.id.item_prendre_photo);
        // The process was killed while the camera ran: the path kept for its result is gone.
        ReflectionHelpers.setStaticField(ActivityPhotoUtils.class, "mCurrentPhotoPath", null);

        // With the kept path cleared, answering the capture leaves the main activity current
        // instead of opening the validation screen.
        assertTrue(host.answer(capture, Activity.RESULT_OK, new Intent()) == main);
    }
}

/*
 * Drives the ant collection through Robolectric, checking its grid, edit mode, detail, note, map
 * and next-ant screens. Rows go into the app's content provider, and then the collection screen is
 * opened from the main activity. Two tests build AdapterCollection straight on a MatrixCursor to
 * check which photo a recycled tile ends with when a decode finishes late. Tests that need the web
 * service stub start it through collection, and stopServer stops it after each test.
 */
package fr.velnerel.fourmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fr.velnerel.fourmis.activities.ActivityAjouterNote;
import fr.velnerel.fourmis.activities.ActivityDetailFourmiCollection;
import fr.velnerel.fourmis.activities.ActivityMapFourmis;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.adapters.AdapterCollection;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.stubs.FourmisWebService;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    /**
     * Web service stub started by collection. It stays null in the two adapter tests, which is why
     * stopServer checks it first.
     */
    private FourmisWebService mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Inserts one ant row through the content resolver with a fixed image name, date and position.
     * The identified argument goes into isidentified, and only rows with 1 appear in the grid:
     * three rows inserted give a count of 2 below.
     */
    static void fourmi(int identifier, int idfiche, int identified, double latitude, double longitude) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("identifier", identifier);
        cv.put("idfiche", idfiche);
        cv.put("isidentified", identified);
        cv.put("image", "photo_formica_rufa");
        cv.put("date", 1780000000000L);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cr.insert(FourmisContract.Fourmi.CONTENT_URI, cv);
    }

    /**
     * Starts the stub and the app and inserts two identified ants, on sheets 10 and 11, and one
     * unidentified ant. It then selects item 4 and settles, so the grid looked up by the callers
     * exists and is filled.
     */
    private MainActivity collection(AppHost host) throws Exception {
        mServer = AppHost.startWebService();
        MainActivity main = (MainActivity) host.start();
        fourmi(1, 10, 1, 47.21, -1.55);
        fourmi(2, 11, 1, 48.85, 2.35);
        fourmi(3, 0, 0, 45.76, 4.83);
        main.selectItem(4);
        host.settle();
        return main;
    }

    @Test
    public void gridListsTheIdentifiedAntsAndEditModeDeletesOne() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = collection(host);
        GridView grid = (GridView) main.findViewById(R.id.gridview_collection);
        // Three rows were inserted, but only the two with isidentified 1 are tiles.
        assertEquals(2, grid.getAdapter().getCount());

        TextView modifier = ((FourmisItemCollection) main.findViewById(R.id.item_header_collection)).getTextViewModifier();
        // The first click enters edit mode, which turns the modifier text into OK. The tap on tile
        // 0 picks that ant, and the second click ends the mode and removes it.
        modifier.performClick();
        assertEquals("OK", modifier.getText().toString());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        modifier.performClick();
        host.settle();

        assertEquals(1, grid.getAdapter().getCount());
        // The grid drops to one tile while the provider still holds two of the three rows: the
        // unidentified ant and the identified one kept.
        assertEquals(2, StartTest.count(FourmisContract.Fourmi.CONTENT_URI));
    }

    @Test
    public void detailShowsTheSavedNoteAndTheMapPlacesEveryAnt() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = collection(host);
        GridView grid = (GridView) main.findViewById(R.id.gridview_collection);
        // A click on position 0 with no view opens the detail screen, which settle returns and
        // which names the species Fourmi noire des jardins.
        grid.performItemClick(null, 0, 0);
        Activity detail = host.settle();
        assertTrue(detail instanceof ActivityDetailFourmiCollection);
        assertTrue(AppHost.visibleTexts(detail).contains("Fourmi noire des jardins"));

        detail.findViewById(R.id.linearlayout_note_detail_collection).performClick();
        Activity note = host.settle();
        assertTrue(note instanceof ActivityAjouterNote);
        ((EditText) note.findViewById(R.id.edittext_ajouter_note)).setText("Sous une pierre, au soleil");
        // Saving brings the detail screen back, and it must show the note just typed rather than
        // an empty one.
        note.findViewById(R.id.button_enregistrer_note).performClick();
        detail = host.settle();
        assertTrue(detail instanceof ActivityDetailFourmiCollection);
        assertEquals("Sous une pierre, au soleil",
                ((TextView) detail.findViewById(R.id.textview_note_detail_collection)).getText().toString());

        detail.findViewById(R.id.linearlayout_carte_detail_collection).performClick();
        Activity map = host.settle();
        assertTrue(map instanceof ActivityMapFourmis);
        String markers = String.join("\n", AppHost.visibleTexts(map));
        // The marker icon is looked up by resource name, so the expected text holds whatever id
        // the build gives the drawable.
        int pink = map.getResources().getIdentifier("picto_map_pink", "drawable", map.getPackageName());
        // The ant open in the detail screen is listed in brackets with the pink icon's id, and the
        // other identified ant is listed plainly. The unidentified ant's position is not asserted
        // either way.
        assertTrue(markers, markers.contains("[Fourmi noire des jardins] (47.21, -1.55) icône " + pink));
        assertTrue(markers, markers.contains("Fourmi rousse des bois (48.85, 2.35)"));
    }

    @Test
    public void theNextAntShowsOnlyItsOwnNameDateAndPhoto() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = collection(host);
        // Ant 4 is identified with sheet 99 but has no image, date or position, so the screen that
        // Next reaches has none of these of its own.
        ContentValues cv = new ContentValues();
        cv.put("identifier", 4);
        cv.put("idfiche", 99);
        cv.put("isidentified", 1);
        main.getContentResolver().insert(FourmisContract.Fourmi.CONTENT_URI, cv);
        host.settle();
        ((GridView) main.findViewById(R.id.gridview_collection)).performItemClick(null, 1, 0);
        // Position 1 opens the second tile's ant, and the Next button then moves the same detail
        // activity to the following ant.
        Activity detail = host.settle();
        detail.findViewById(R.id.button_suivant_collection).performClick();
        host.settle();

        // Empty texts and a null drawable show that the previous ant's name, date and photo did
        // not stay in the reused views.
        assertEquals("", ((TextView) detail.findViewById(R.id.textview_identification)).getText().toString());
        assertEquals("", ((TextView) detail.findViewById(R.id.textview_date_observation)).getText().toString());
        assertNull(((ImageView) detail.findViewById(R.id.imageview_photo_fourmi_collection)).getDrawable());
    }

    /**
     * Encodes a blank ARGB bitmap of the given width and a height of 8 as PNG bytes. The width
     * later tells which row a decoded drawable came from.
     */
    private static byte[] png(int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRecycledTileShowsItsOwnRowsPhoto() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "image", "fourmigallery"});
        // The two rows' fourmigallery blobs are 10 and 20 pixels wide, which tells them apart once
        // decoded.
        cursor.addRow(new Object[] {1, "content://photos/tile_a", png(10)});
        cursor.addRow(new Object[] {2, "content://photos/tile_b", png(20)});
        AdapterCollection adapter = new AdapterCollection(RuntimeEnvironment.getApplication(), cursor);
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        // The tile is recycled for the next row while the first row's photo still decodes.
        View tile = adapter.getView(0, null, grid);
        // The same tile is bound again to row 1 before row 0's decode completes. Its final
        // drawable must come from row 1.
        adapter.getView(1, tile, grid);
        ImageView photo = (ImageView) tile.findViewById(R.id.imageview_collection);
        // Polls until the tile's ImageView holds a BitmapDrawable, so both decodes have had their
        // chance to land.
        new AppHost().until(() -> photo.getDrawable() instanceof BitmapDrawable);

        // A width of 20 shows that row 0's late result did not overwrite the tile now bound to row
        // 1.
        assertEquals(20, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTileRecycledToASpeciesRowKeepsTheSpeciesDrawing() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "image", "fourmigallery"});
        cursor.addRow(new Object[] {1, "content://photos/tile_a", png(10)});
        // Row 2 has the image value fourmi and no blob. The drawable the tile holds right after
        // this binding is captured as species below.
        cursor.addRow(new Object[] {2, "fourmi", null});
        AdapterCollection adapter = new AdapterCollection(RuntimeEnvironment.getApplication(), cursor);
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        View tile = adapter.getView(0, null, grid);
        adapter.getView(1, tile, grid);
        ImageView photo = (ImageView) tile.findViewById(R.id.imageview_collection);
        Object species = photo.getDrawable();
        // A new tile for the first row decodes after the recycled tile's own task.
        ImageView other = (ImageView) adapter.getView(0, null, grid).findViewById(R.id.imageview_collection);
        // Once this new tile's bitmap appears, the recycled tile's earlier row-0 task has also
        // run, so the check below sees its final state.
        new AppHost().until(() -> other.getDrawable() instanceof BitmapDrawable);

        // assertSame requires the very drawable set when binding row 2, not a bitmap from row 0's
        // finished decode.
        assertSame(species, photo.getDrawable());
    }
}

package fr.velnerel.androkit.imagedownloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library's example (see the README): an ImageDownloader loads an image from an HTTP server on
 * this machine into an ImageView and prints the size of the bitmap it got.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderExample {

    @Test
    public void loadAnImage() throws Exception {
        ImageServer server = new ImageServer(320, 200);
        // RAM and disk caches are on, as in the README example.
        ImageDownloader downloader = new ImageDownloader.Builder(RuntimeEnvironment.getApplication(), 0)
                .setUseRamCache(true).setUseDiskCache(true).build();
        ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());

        downloader.download(server.url(), imageView);
        // Returns null if no image arrives within about 10 seconds, and the print below then fails
        // on the null bitmap.
        Bitmap bitmap = ImageDownloaderTest.waitForBitmap(imageView, null);
        System.out.println("Image " + server.url() + " loaded: " + bitmap.getWidth() + "x" + bitmap.getHeight());

        // Releases the downloader, then stops the server at once.
        downloader.finish();
        server.stop();
    }
}

/*
 * Checks ImageDownloader end to end against a local ImageServer. A first download fills an
 * ImageView over HTTP. A second download of the same url must fill another view with no waiting.
 * The disk cache then holds the image under the key the HTTP downloader uses. Native graphics mode
 * gives bitmaps their real pixel sizes, and waitForBitmap drives the main looper because results
 * reach the view through it.
 */
package fr.velnerel.androkit.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fr.velnerel.androkit.cache.CacheImagesDisk;
import fr.velnerel.androkit.network.HttpBitmapDownloader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest {

    /**
     * Polls for up to 10 seconds. Each round runs 100 ms of main-looper time, then returns the
     * view's bitmap once the drawable is a BitmapDrawable whose bitmap is not the placeholder. It
     * returns null on timeout. The comparison is by identity, so a null placeholder accepts any
     * bitmap.
     */
    static Bitmap waitForBitmap(ImageView view, Bitmap placeholder) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (view.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) view.getDrawable()).getBitmap() != placeholder) {
                return ((BitmapDrawable) view.getDrawable()).getBitmap();
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void downloadsIntoTheViewThenServesTheCachedImage() throws Exception {
        ImageServer server = new ImageServer(64, 48);
        try {
            ImageDownloader downloader = new ImageDownloader.Builder(RuntimeEnvironment.getApplication(), 0)
                    .setUseRamCache(true).setUseDiskCache(true).setUseAutoCalculateSampleSize(false).setNoBenchmark().build();
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            downloader.download(server.url(), view);
            Bitmap bitmap = waitForBitmap(view, null);
            assertNotNull(bitmap);
            assertEquals(64, bitmap.getWidth());

            ImageView second = new ImageView(RuntimeEnvironment.getApplication());
            downloader.download(server.url(), second);
            // There is no wait here: the second view must already hold the bitmap when download
            // returns, which the RAM cache filled by the first download allows.
            assertEquals(64, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
            downloader.finish();
            // The count is taken after finish, so the comparison below measures only the direct
            // HTTP call.
            int requests = server.requests.get();

            // The disk cache holds the image under the key the HTTP downloader looks it up with.
            Bitmap cached = new HttpBitmapDownloader(RuntimeEnvironment.getApplication()).downloadImageWithAutoSampleSize(server.url(), 64, 48).bitmap;
            assertEquals(48, cached.getHeight());
            // Exactly one more request than before, so the direct call fetched the image from the
            // server once.
            assertEquals(requests + 1, server.requests.get());
            // The key is the url plus the sample size, here 1 for a 64x48 request of a 64x48
            // image.
            assertNotNull(CacheImagesDisk.getInstance(RuntimeEnvironment.getApplication()).getBitmapInfoFromCache(server.url() + "#subsample=1"));
        } finally {
            server.stop();
        }
    }
}

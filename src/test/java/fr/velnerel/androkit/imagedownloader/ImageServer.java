/*
 * Builds one PNG of the requested size, filled with a single colour, once at construction. It then
 * serves those same bytes for every request to /image.png on a loopback port chosen by the system.
 * Each request is counted, and tests read the count to tell cache hits from network fetches.
 */
package fr.velnerel.androkit.imagedownloader;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on this machine serving one PNG image at /image.png, counting requests. */
class ImageServer {

    /**
     * Incremented on the server's handler thread and read by the test thread, hence the atomic
     * type.
     */
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer mServer;

    ImageServer(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x8B, 0x45, 0x13));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port. A backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/image.png", exchange -> {
            requests.incrementAndGet();
            // The length is sent as the exact byte count before the body, so clients know where
            // the image ends.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
    }

    String url() {
        // The port is read from the bound address because it is only known after binding.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/image.png";
    }

    void stop() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        mServer.stop(0);
    }
}

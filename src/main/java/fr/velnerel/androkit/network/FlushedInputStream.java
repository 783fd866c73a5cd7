package fr.velnerel.androkit.network;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Flux dont skip avance vraiment du nombre d'octets demandé, ce dont BitmapFactory a besoin sur
 * un flux réseau lent.
 */
public class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
        // n of 0 or less returns 0 at once.
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
            long bytesSkipped = in.skip(n - totalBytesSkipped);
            // A zero skip may be a stall or the end. Reading one byte tells them apart. -1 ends
            // the loop with fewer than n skipped.
            if (bytesSkipped == 0L) {
                if (read() < 0) {
                    break;
                }
                bytesSkipped = 1;
            }
            // For example, n = 100 with skips of 30, then 0 plus one byte read, then 69, totals
            // 100.
            totalBytesSkipped += bytesSkipped;
        }
        return totalBytesSkipped;
    }
}

/*
 * Tests the memory check of BitmapFileHelper. The test writes a tiny PNG file whose header
 * declares a huge image and checks that decoding is refused with NOT_ENOUGH_MEMORY and no bitmap.
 */
package fr.velnerel.androkit.bitmaphelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import fr.velnerel.androkit.imagedownloader.DecodedBitmap;
import fr.velnerel.androkit.imagedownloader.DownloadError;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapFileHelperTest {

    /**
     * Writes one PNG chunk: data length, type, data, then a CRC computed over the type and the
     * data, as the PNG format requires.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        // CRC32 returns a long; the cast keeps its low 32 bits, which is all the chunk stores.
        out.writeInt((int) crc.getValue());
    }

    /** A PNG announcing width x height pixels, with the first row of pixel data only. */
    static File pngHeader(int width, int height) throws Exception {
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(ihdr);
        data.writeInt(width);
        data.writeInt(height);
        data.write(new byte[] {8, 6, 0, 0, 0});
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
            // For a width of 30000 this deflates 120001 zero bytes, which compress to a few
            // hundred bytes, so the file stays small.
            deflater.write(new byte[width * 4 + 1]);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        // Eight-byte PNG signature, followed by the IHDR, IDAT and IEND chunks.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        File file = File.createTempFile("huge", ".png");
        Files.write(file.toPath(), png.toByteArray());
        return file;
    }

    @Test
    public void refusesToDecodeAnImageLargerThanTheFreeMemory() throws Exception {
        // A 30000 by 30000 image is nine hundred million pixels, while the file holds only one row
        // of pixel data.
        DecodedBitmap decoded = BitmapFileHelper.fileDecoderMemorySafe(pngHeader(30000, 30000).getAbsolutePath());

        assertNull(decoded.bitmap);
        assertEquals(DownloadError.NOT_ENOUGH_MEMORY, decoded.downloadError);
    }
}

package fr.velnerel.androkit.imagedownloader;

import android.graphics.Bitmap;

/**
 * Résultat d'un décodage : l'image (null en cas d'échec), l'erreur (null en cas de succès) et
 * l'échantillonnage utilisé.
 */
public class DecodedBitmap {

    public Bitmap bitmap;

    public DownloadError downloadError;

    public int sampleSize;

    /**
     * Nothing here enforces that exactly one of bitmap and downloadError is null.
     */
    public DecodedBitmap(Bitmap bitmap, DownloadError downloadError, int sampleSize) {
        this.bitmap = bitmap;
        this.downloadError = downloadError;
        this.sampleSize = sampleSize;
    }
}

package fr.velnerel.androkit.imageprocessing;

import android.graphics.Bitmap;

/**
 * Traitements appliqués à une image téléchargée ; le sous-échantillonnage est fait au décodage,
 * si bien qu'aucun autre traitement n'est configuré et l'image est rendue telle quelle.
 */
public class ImageProcessor {

    /**
     * @return the processed image, or null for a null image
     */
    public Bitmap processAndDestroyInterBitmap(Bitmap bitmap) {
        // Returns its argument as is, so null stays null and no bitmap is recycled.
        return bitmap;
    }
}

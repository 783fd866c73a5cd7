package fr.velnerel.androkit.imagedownloader;

import android.widget.ImageView;

/**
 * Appelé juste avant et juste après qu'une image soit mise dans son ImageView
 */
public interface OnShowBitmapInImageViewListener {

    /**
     * Called before the bitmap is set, while the view still shows its earlier content.
     */
    void onPrepareBitmapToBePutInImageView(String url, ImageView imageView);

    void onBitmapPuttedInImageView(String url, ImageView imageView);
}

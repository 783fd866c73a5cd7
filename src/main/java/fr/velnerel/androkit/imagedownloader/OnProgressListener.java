package fr.velnerel.androkit.imagedownloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Gestion de la progression pour les vues conteneurs (une ProgressBar et une ImageView)
 */
public interface OnProgressListener {

    /**
     * Every method receives the container view. The two getters return its parts.
     */
    void onStartProgress(View view);

    void onShowBitmapInView(View view, String url, Bitmap bitmap);

    ImageView getImageView(View view);

    ProgressBar getProgressBar(View view);
}

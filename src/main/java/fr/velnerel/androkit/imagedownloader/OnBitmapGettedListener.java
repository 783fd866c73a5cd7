package fr.velnerel.androkit.imagedownloader;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Écouteur des images obtenues ou non, appelé sur le thread UI
 */
public interface OnBitmapGettedListener {

    void onImageGetted(String url, Bitmap bitmap);

    /**
     * view may be null. The downloader's own failure report passes none.
     */
    void onImageNotGetted(String url, View view, DownloadError downloadError);
}

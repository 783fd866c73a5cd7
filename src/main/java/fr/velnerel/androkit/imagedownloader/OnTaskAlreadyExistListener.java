package fr.velnerel.androkit.imagedownloader;

import android.view.View;

/**
 * Appelé quand une vue demande une adresse déjà en cours de téléchargement
 */
public interface OnTaskAlreadyExistListener {

    /**
     * url names the existing download. view is the one that asked again.
     */
    void onTaskAlreadyExist(String url, View view);
}

package fr.velnerel.androkit.imagedownloader;

/**
 * Raison pour laquelle une image n'a pas été obtenue
 */
public enum DownloadError {
    /** Aucun flux n'a pu être ouvert pour l'adresse */
    WRONG_URL,
    /** La mémoire libre ne suffit pas : aucun décodage n'a été tenté */
    NOT_ENOUGH_MEMORY,
    /** BitmapFactory n'a pas pu décoder l'image */
    COULDNT_BE_DECODE
}

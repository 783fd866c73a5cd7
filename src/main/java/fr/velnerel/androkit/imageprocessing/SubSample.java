package fr.velnerel.androkit.imageprocessing;

/**
 * Sous-échantillonnage d'une image
 */
public class SubSample {

    /**
     * @return the cache-key suffix of an image decoded at this sample size
     */
    public static String getIdentification(int sampleSize) {
        // For example, 2 gives "#subsample=2". Different samples give different cache keys.
        return "#subsample=" + sampleSize;
    }
}

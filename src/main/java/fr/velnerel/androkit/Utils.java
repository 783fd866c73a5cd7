package fr.velnerel.androkit;

import android.os.Environment;

/**
 * Utilitaires de la bibliothèque
 */
public class Utils {

    /**
     * @return 0 when external storage cannot be used, 1 when it is read-only, 2 when it can be
     *         read and written
     */
    public static int externalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED means read-write. Every state besides read-only, such as removed or
        // unmounted, gives 0.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 2;
        }
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? 1 : 0;
    }
}

package fr.velnerel.androkit.utils;

import android.util.Log;

/**
 * Mémoire encore disponible pour l'application
 */
public class MemoryUtils {

    private static final String TAG = MemoryUtils.class.getSimpleName();

    /**
     * @return the bytes the application can still allocate: the largest heap less what is used
     */
    public static long getTheoreticalFreeSize() {
        Runtime runtime = Runtime.getRuntime();
        // For example, max 256 MB, total 100 MB and free 40 MB leave 60 MB used, giving 196 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Logs the heap figures when log is true.
     */
    public static void logHeap(boolean log) {
        if (log) {
            Runtime runtime = Runtime.getRuntime();
            // Integer division truncates each figure to whole megabytes.
            Log.d(TAG, "heap max " + runtime.maxMemory() / (1024 * 1024) + "M, used "
                    + (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024) + "M, free "
                    + getTheoreticalFreeSize() / (1024 * 1024) + "M");
        }
    }
}

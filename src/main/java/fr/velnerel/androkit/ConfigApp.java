package fr.velnerel.androkit;

/**
 * Interrupteurs de log de la bibliothèque : DEBUG pour Log.d, VERBOSE pour Log.v, ERROR pour
 * Log.e et les traces d'exceptions.
 */
public final class ConfigApp {

    /**
     * Compile-time constants, so javac drops any branch guarded by a false one.
     */
    public static final boolean DEBUG = false;

    public static final boolean VERBOSE = false;

    public static final boolean ERROR = true;

    private ConfigApp() {
    }
}

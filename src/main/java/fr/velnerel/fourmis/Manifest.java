/*
 * Exposes the app-scoped C2D_MESSAGE permission name as a compile-time constant.
 */
package fr.velnerel.fourmis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "fr.velnerel.fourmis.permission.C2D_MESSAGE";
    }
}

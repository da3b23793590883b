/*
 * Holds one permission name as a string constant for other code to reference.
 */
package info.pelrenor.hdwallpaper;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="info.pelrenor.hdwallpaper.permission.C2D_MESSAGE";
    }
}

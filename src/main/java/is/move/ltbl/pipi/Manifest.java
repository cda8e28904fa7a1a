/*
 * Holds the app's custom Android permission names as string constants, which other code can
 * reference instead of literals.
 */
package is.move.ltbl.pipi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "is.move.ltbl.pipi.permission.C2D_MESSAGE";
        public static final String FEED = "is.move.ltbl.pipi.permission.FEED";
        public static final String GO_KILL_YOURSELF_AS_SOON_AS_POSSIBLE = "is.move.ltbl.pipi.permission.GO_KILL_YOURSELF_AS_SOON_AS_POSSIBLE";
    }
}

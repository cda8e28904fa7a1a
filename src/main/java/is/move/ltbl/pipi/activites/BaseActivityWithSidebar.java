package is.move.ltbl.pipi.activites;

/**
 * Base of the screens reached from the rooms home.
 */
public abstract class BaseActivityWithSidebar extends BaseActivity {
}

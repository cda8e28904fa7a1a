/*
 * Covers the app lock and session teardown without a server. A PIN is set on the lock screen,
 * after which a later screen starts the unlock screen for result. A wrong PIN is refused with a
 * toast, and the right one finishes the unlock screen. Web page screens are the screens the lock
 * gates here; they also load their intent's URL and perform the logout.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import is.move.ltbl.pipi.App;
import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.Shared;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockAndSessionTest {

    /**
     * Idling the main looper lets whatever the click posted, such as a toast or finishing, run
     * before the asserts.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pinSetTwiceLocksLaterScreensUntilTheRightPinIsTyped() {
        AppLockActivity_ lock = Robolectric.buildActivity(AppLockActivity_.class).setup().get();
        // The PIN must be typed twice the same; 1234 then 4321 is refused with a mismatch toast,
        // and the lock screen stays open.
        type(lock, R.id.passwordText, "1234");
        click(lock, R.id.lockButton);
        type(lock, R.id.passwordText, "4321");
        click(lock, R.id.lockButton);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_lockpasswordmismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        // Two matching entries finish the screen and store the PIN under lockPassword in the
        // shared preferences.
        type(lock, R.id.passwordText, "1234");
        click(lock, R.id.lockButton);
        type(lock, R.id.passwordText, "1234");
        click(lock, R.id.lockButton);
        assertTrue(lock.isFinishing());
        assertEquals("1234", Shared.getPreferences(lock).getString("lockPassword", null));

        WebPageActivity_ screen = Robolectric.buildActivity(WebPageActivity_.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/notice"))).setup().get();
        // With a PIN set, opening a later screen immediately asks for the unlock screen for
        // result.
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AppUnlockActivity_.class.getName(), next.getComponent().getClassName());

        AppUnlockActivity_ unlock = Robolectric.buildActivity(AppUnlockActivity_.class, next).setup().get();
        type(unlock, R.id.passwordText, "0000");
        click(unlock, R.id.unlockButton);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_wronglockpassword), ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        // Typing the right PIN finishes the unlock screen without a button press, returns
        // RESULT_OK and clears the app's locked state.
        type(unlock, R.id.passwordText, "1234");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(((App) RuntimeEnvironment.getApplication()).isLocked());
        // Handing RESULT_OK back keeps the gated screen open.
        shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void webPageLoadsTheUrlOfItsIntent() {
        WebPageActivity_ page = Robolectric.buildActivity(WebPageActivity_.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/notice"))).setup().get();
        assertEquals("http://localhost/notice", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void logoutClearsTheSessionAndDataAndReturnsToSignIn() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Session values that logout should remove, alongside a flag and an API base that it
        // should keep.
        Shared.getPreferences(app).edit().putString("uid", "1").putString("token", "secret").putBoolean("hadCreateHelperActivity", true)
                .putString("apiBase", "http://localhost:1/v1").commit();
        app.setCachedGroupName("7", "Trip");
        app.setCachedProfile(new JSONObject());
        // An empty file at the app's Realm database path shows whether logout deletes the
        // database.
        File database = new File(app.getFilesDir(), "default.realm");
        assertTrue(database.createNewFile());
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/notice"));
        // Two screens are open, so the check covers closing every screen, not only the one that
        // logs out.
        WebPageActivity_ other = Robolectric.buildActivity(WebPageActivity_.class, page).setup().get();
        WebPageActivity_ screen = Robolectric.buildActivity(WebPageActivity_.class, page).setup().get();

        screen.logout();
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = Shared.getPreferences(app);
        assertNull(prefs.getString("uid", null));
        assertNull(prefs.getString("token", null));
        assertTrue(prefs.getBoolean("hadCreateHelperActivity", false));
        assertEquals("http://localhost:1/v1", prefs.getString("apiBase", null));
        assertNull(app.getCachedGroupName("7"));
        assertNull(app.getCachedProfile());
        assertFalse(database.exists());
        assertEquals(SignupPrepareActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
        assertTrue(screen.isFinishing());
    }
}

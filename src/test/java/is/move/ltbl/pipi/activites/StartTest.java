/*
 * Robolectric tests of the first-run flow. They resolve the launcher activity from the manifest
 * and check that its WebView loads a page ending in "/v1/auth/orbi" and that it starts
 * HelpActivity_ as a tour. Paging the tour shows its done button, and clicking it finishes only
 * the tour and stores "hadCreateHelperActivity". A second launch in the same test then starts no
 * tour.
 */
package is.move.ltbl.pipi.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.Shared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher activity as Android does, from the manifest's MAIN/LAUNCHER entry. */
    static ActivityController<? extends BaseActivity> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Taking entry 0 assumes the package has a launcher entry; an empty result throws
        // IndexOutOfBoundsException instead of returning null.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // asSubclass throws ClassCastException if the launcher activity does not extend
        // BaseActivity.
        Class<? extends BaseActivity> cls = Class.forName(info.activityInfo.name).asSubclass(BaseActivity.class);
        // The class name makes the MAIN intent explicit. setup() drives the activity through
        // create, start and resume before returning the controller.
        return Robolectric.buildActivity(cls, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup();
    }

    @Test
    public void firstStartShowsSignInAndTourOnceUntilDone() throws Exception {
        BaseActivity signIn = launch().get();
        WebView webView = (WebView) signIn.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/v1/auth/orbi"));

        Intent tour = shadowOf(signIn).getNextStartedActivity();
        assertEquals(HelpActivity_.class.getName(), tour.getComponent().getClassName());
        HelpActivity_ help = Robolectric.buildActivity(HelpActivity_.class, tour).setup().get();
        // Work that the tour posted to the main looper during setup runs here, before the done
        // button's visibility is read.
        ShadowLooper.idleMainLooper();
        View done = help.findViewById(R.id.doneButton);
        assertEquals(View.GONE, done.getVisibility());
        ((ViewPager) help.findViewById(R.id.pager)).setCurrentItem(4);
        // setCurrentItem(4) moves to the fifth page, and only there is the done button expected to
        // become visible.
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertTrue(help.isFinishing());
        // Finishing the tour must leave the sign-in screen running underneath it.
        assertTrue(!signIn.isFinishing());
        assertTrue(Shared.getPreferences(help).getBoolean("hadCreateHelperActivity", false));

        // Preferences persist within the test, so the flag the tour wrote stops the second launch
        // from starting any activity.
        BaseActivity again = launch().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}

/*
 * Checks the settings menu, the notification settings and the profile screen against a stub
 * server, signing in inside each test through TestSupport.signIn. Screens are built from intents
 * made as the app makes them, with implicit intents resolved through SignInTest.resolved, and each
 * change is checked in the views and again through direct API reads with the returned token.
 * Profile fields are edited through edit, which taps a field, runs the editor the tap starts,
 * saves, and brings the profile back.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.type;
import static is.move.ltbl.pipi.TestSupport.waitFor;
import static is.move.ltbl.pipi.activites.SignInTest.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndProfileTest {
    StubServer server;
    /**
     * Read to check that logging out removes the stored token.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        prefs = Shared.getPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String text(ProfileActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsRowsOpenMyProfileAndLogOut() throws Exception {
        String[] me = TestSupport.signIn(server, "ann", "Ann");
        // The intent names the class given by Shared.getWrappedClass while the controller builds
        // SettingsActivity_, so the screen receives the intent the app would send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Shared.getWrappedClass(SettingsActivity.class));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity_.class, intent).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.settingsMenuList);
        // Four menu rows; row 1 opens the profile and row 3 logs out.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(settings.getString(R.string.gotoprofile), ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        assertEquals(settings.getString(R.string.logout), ((TextView) list.getAdapter().getView(3, null, list)).getText().toString());

        shadowOf(list).performItemClick(1);
        // The profile intent is implicit; resolved finds ProfileActivity in the manifest, and the
        // path must be /profile/ followed by the signed-in uid.
        Intent profile = resolved(shadowOf(settings).getNextStartedActivity());
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("/profile/" + me[0], profile.getData().getPath());

        shadowOf(list).performItemClick(3);
        // Logout's effects appear only after the main looper runs: the sign-up start screen is
        // launched, the token is gone and settings is finishing.
        ShadowLooper.idleMainLooper();
        assertEquals(SignupPrepareActivity_.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs.getString("token", null));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void notificationKindsComeFromTheServerAndTogglingOrPausingChangesThem() throws Exception {
        String[] me = TestSupport.signIn(server, "bob", "Bob");
        // Disables like on the server before the screen opens, so its checkbox must come back
        // unchecked from the server.
        APIHelper.requestPost("/u/me/notification", new String[] { "disable[]", "like" }, me[1]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Shared.getWrappedClass(NotificationSettingsActivity.class));
        NotificationSettingsActivity settings = Robolectric.buildActivity(NotificationSettingsActivity_.class, intent).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.settingsMenuList);
        // Row 0 pauses all notifications; rows 6 and 7 are the like and comment kinds.
        CheckedTextView pause = (CheckedTextView) list.getAdapter().getView(0, null, list);
        CheckedTextView like = (CheckedTextView) list.getAdapter().getView(6, null, list);
        CheckedTextView comment = (CheckedTextView) list.getAdapter().getView(7, null, list);
        // Comment becomes checked only once the server's kinds arrive, so waiting on it also waits
        // for the load.
        waitFor(() -> comment.isChecked());
        assertFalse(like.isChecked());
        assertFalse(pause.isChecked());

        shadowOf(list).performItemClick(7);
        waitFor(() -> !comment.isChecked());
        // The toggle is sent to the server, which must now report comment as off.
        assertFalse(APIHelper.requestGet("/u/me/notification", me[1]).getJSONObject("kinds").getBoolean("comment"));

        shadowOf(list).performItemClick(0);
        // Item 3 of the pause dialog is the choice the toast then reports as six hours.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> pause.isChecked());
        assertEquals(settings.getString(R.string.dialog_willpausenotifications, "6 hours"), ShadowToast.getTextOfLatestToast());
        JSONObject stored = APIHelper.requestGet("/u/me/notification", me[1]);
        assertTrue(stored.getBoolean("paused"));
        // Six hours is 6 * 3600 = 21600 seconds; paused_until minus now must fall within the last
        // 100 seconds of that, so up to 100 seconds may pass between the request and this check.
        long left = stored.getLong("paused_until") - System.currentTimeMillis();
        assertTrue(left > 21500 * 1000L && left <= 21600 * 1000L);
    }

    /** Taps a field of my profile, saves the editor it opens, and comes back to the profile. */
    void edit(ActivityController<ProfileActivity> profile, int field, String typed) throws Exception {
        profile.get().findViewById(field).performClick();
        Intent next = shadowOf(profile.get()).getNextStartedActivity();
        // The profile is paused and stopped while the editor runs and restarted afterwards, as
        // when returning from another screen, so it can show the saved value.
        profile.pause().stop();
        // The editor is also a ProfileActivity, reached through the implicit intent the tap
        // started.
        ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class, resolved(next)).setup().get();
        // A null value edits gender by tapping the female checkbox; any other value first checks
        // that the editor starts with the field's current text, then replaces it.
        if (typed == null) {
            editor.findViewById(R.id.femaleCheckBox).performClick();
        } else {
            assertEquals(text(profile.get(), field), text(editor, R.id.editLabel));
            type(editor, R.id.editLabel, typed);
        }
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Waits for the editor to finish after the save menu item, before the profile comes back.
        waitFor(() -> editor.isFinishing());
        profile.restart().resume();
    }

    @Test
    public void myProfileShowsAndEditsEachFieldAndAnotherUsersProfileOnlyShows() throws Exception {
        String[] other = TestSupport.session(server, "cid", "Cid");
        // Cid gets a school and a 64x64 picture so the read-only profile has both to show.
        APIHelper.changeMySchool("Hill School", other[1]);
        APIHelper.changeMyImageTo(new ByteArrayInputStream(TestSupport.jpeg(64, 64)), other[1]);
        String[] me = TestSupport.signIn(server, "dee", "Dee");
        TestSupport.noContacts();
        APIHelper.changeMyLocation("Reykjavik", me[1]);

        // Opening profile/ with the signed-in uid gives the editable profile; the same screen with
        // another uid only shows.
        ActivityController<ProfileActivity> mine = Robolectric.buildActivity(ProfileActivity.class, TestSupport.pathIntent("profile/" + me[0])).setup();
        ProfileActivity profile = mine.get();
        waitFor(() -> text(profile, R.id.profileName).equals("Dee"));
        assertEquals("Reykjavik", text(profile, R.id.profileLocation));
        assertEquals("남", text(profile, R.id.profileGender));

        edit(mine, R.id.profileName, "Dee Lee");
        edit(mine, R.id.profileGrade, "3");
        edit(mine, R.id.profileSchool, "Lake School");
        edit(mine, R.id.profileLocation, "Akureyri");
        edit(mine, R.id.profileComment, "Hi all");
        edit(mine, R.id.profileGender, null);
        // Gender is edited last and checked by waiting, since its label changes only after the
        // profile has resumed.
        waitFor(() -> text(profile, R.id.profileGender).equals("여"));
        assertEquals("Dee Lee", text(profile, R.id.profileName));
        assertEquals("3", text(profile, R.id.profileGrade));
        assertEquals("Lake School", text(profile, R.id.profileSchool));
        assertEquals("Akureyri", text(profile, R.id.profileLocation));
        assertEquals("Hi all", text(profile, R.id.profileComment));
        // The server keeps grade as score, location as local, comment as signature, and gender as
        // 1 once the female box was tapped.
        JSONObject stored = APIHelper.requestGet("/u/me", me[1]).getJSONObject("profile");
        assertEquals("Dee Lee", stored.getString("name"));
        assertEquals("3", stored.getString("score"));
        assertEquals("Lake School", stored.getString("school"));
        assertEquals("Akureyri", stored.getString("local"));
        assertEquals("Hi all", stored.getString("signature"));
        assertEquals(1, stored.getInt("gender"));

        ProfileActivity theirs = Robolectric.buildActivity(ProfileActivity.class, TestSupport.pathIntent("profile/" + other[0])).setup().get();
        waitFor(() -> text(theirs, R.id.profileName).equals("Cid"));
        assertEquals("Hill School", text(theirs, R.id.profileSchool));
        JSONObject image = APIHelper.requestGet("/u/" + other[0], me[1]).getJSONObject("profile").getJSONObject("image");
        // The profile image view must load exactly the image URL the server reports for Cid.
        assertEquals(image.getString("url"), theirs.imageViews.get(theirs.findViewById(R.id.profileImage)).getUrl());
        theirs.findViewById(R.id.profileSchool).performClick();
        // Fields on another user's profile start nothing when tapped.
        assertNull(shadowOf(theirs).getNextStartedActivity());
    }
}

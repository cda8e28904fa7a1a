/*
 * Tests the invitation, contacts, feed, album settings and room info screens against a stub
 * server, checking both what each screen shows and what the server holds afterwards. A nested
 * content provider serves a fake address book under the contacts authority, filled per test
 * through a shared static list that setup clears. Static helpers build rooms, read server lists,
 * wait for a dialog with a given message, press its positive button while running the main looper,
 * and drive the album menu. Tests chain these in the order the screens expect: open, wait for
 * rows, act, confirm, then verify on the server.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RoomInfoAndInvitationsTest {

    /** The device's address book, as the contacts provider serves it: name and number per row. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Each entry is {display name, phone number}; being static, it is shared by the tests and
         * the provider instance Robolectric creates, and setUp clears it so entries never carry
         * over between tests.
         */
        static final List<String[]> rows = new ArrayList<String[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone lookups use Phone.CONTENT_URI, whose path starts with "/data/phones"; any
            // other URI is answered as the contacts table.
            boolean phones = uri.getPath().startsWith("/data/phones");
            MatrixCursor cursor = new MatrixCursor(phones
                    ? new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER }
                    : new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
            for (int i = 0; i < rows.size(); i++) {
                // Contact row i gets id i + 1 and its phone row carries the same CONTACT_ID, so a
                // contact and its number join; every query returns all rows, ignoring selection
                // and order, and each contact reports HAS_PHONE_NUMBER 1.
                cursor.addRow(phones ? new Object[] { i + 1, rows.get(i)[1] } : new Object[] { i + 1, rows.get(i)[0], 1 });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    StubServer server;
    String[] me;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        DeviceContacts.rows.clear();
        // Registering under ContactsContract.AUTHORITY routes the app's contacts queries to
        // DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Element 0 of this array serves as the user id in member lists and invites, element 1 as
        // the token.
        me = TestSupport.signIn(server, "me", "Me");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds the flat key/value array createRoom takes, with "uids[]" repeated per member: room(t,
     * "Trip", u) sends {"name", "Trip", "uids[]", u}. The creator is a member too, as the member
     * counts below show.
     */
    static String room(String token, String name, String... uids) throws Exception {
        List<String> kv = new ArrayList<String>();
        kv.add("name");
        kv.add(name);
        for (String uid : uids) {
            kv.add("uids[]");
            kv.add(uid);
        }
        return APIHelper.createRoom(null, kv.toArray(new String[0]), token).getId();
    }

    static JSONArray list(JSONObject response) throws Exception {
        return response.getJSONObject("list").getJSONArray("elements");
    }

    static AlertDialog alertShown(final String message) throws Exception {
        // The message must match exactly; String.valueOf turns a missing message into "null", so
        // the check does not throw while another dialog is up.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's positive button; its listener runs from the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static boolean progressShowing() {
        // Every dialog shown so far is scanned, so a progress dialog still open behind the latest
        // alert is caught.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void invitationsAreShownOneByOneAndAcceptedOrDeclinedOnTheServer() throws Exception {
        String[] alice = TestSupport.session(server, "alice", "Alice");
        String[] carol = TestSupport.session(server, "carol", "Carol");
        String trip = room(alice[1], "Trip", carol[0]);
        String party = room(alice[1], "Party");
        APIHelper.sendInviteToRoom(party, new String[] { me[0] }, alice[1]);
        APIHelper.sendInviteToRoom(trip, new String[] { me[0] }, alice[1]);

        final InvitationActivity_ screen = Robolectric.buildActivity(InvitationActivity_.class, TestSupport.pathIntent("invitation")).setup().get();
        final TextView title = (TextView) screen.findViewById(R.id.actionbarTitleText);
        // The title ends with a position counter; "(1/2)" is the first of two, which is Trip
        // although Party was invited first.
        waitFor(() -> title.getText().toString().endsWith("(1/2)"));
        assertEquals("Alice invited you to Trip.", ((TextView) screen.findViewById(R.id.invitationMessageLabel)).getText().toString());
        // Two member photos: the creator and the one added member.
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.invitationMemberPhotos)).getChildCount());

        screen.findViewById(R.id.acceptInvitationButton).performClick();
        ok(alertShown(string(R.string.dialog_acceptedinvitation)));
        // Accepting makes this user the room's third member.
        assertEquals(3, list(APIHelper.requestGet("/g/" + trip + "/members", me[1])).length());
        // Once the accept notice is dismissed the screen moves to the next invitation without a
        // wait.
        assertTrue(title.getText().toString().endsWith("(2/2)"));
        assertEquals("Alice invited you to Party.", ((TextView) screen.findViewById(R.id.invitationMessageLabel)).getText().toString());

        screen.findViewById(R.id.declineInvitationButton).performClick();
        ok(alertShown(string(R.string.dialog_declinedinvitation)));
        // With the last invitation declined none are left, so the screen opens the rooms list and
        // finishes.
        assertEquals(0, list(APIHelper.requestGet("/u/me/invitations/received", me[1])).length());
        assertEquals(RoomsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A fresh screen with no invitations shows only the notice, with no progress dialog left
        // open, and closes when it is acknowledged.
        final InvitationActivity_ none = Robolectric.buildActivity(InvitationActivity_.class, TestSupport.pathIntent("invitation")).setup().get();
        alertShown(string(R.string.dialog_noreceivedinvitations));
        assertFalse(progressShowing());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(none.isFinishing());
    }

    @Test
    public void contactsShowRegisteredUsersApartAndReturnThePickedPhones() throws Exception {
        // The number is registered in encrypted form; the auth code is looked up under the
        // country-prefixed number without dashes.
        String phone = APIHelper.encryptPhone("+82:010-1111-2222");
        APIHelper.requestPost("/auth/phone/prepare", new String[] { "phone", phone });
        APIHelper.requestPostMultipart("/auth/phone/signup",
                new String[] { "phone", phone, "authcode", TestSupport.authCode(server, "+82:01011112222"), "name", "Mina", "password", "secret" },
                new String[] { "image" }, new String[] { "image/jpeg" }, new InputStream[] { null });
        // The first device contact has the registered number under a different name; the second
        // number is unregistered.
        DeviceContacts.rows.add(new String[] { "Mina Kim", "010-1111-2222" });
        DeviceContacts.rows.add(new String[] { "Jun", "010-3333-4444" });

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity_.class).putExtra("allow_skip", false);
        final ContactsActivity_ screen = Robolectric.buildActivity(ContactsActivity_.class, intent).setup().visible().get();
        assertEquals(string(R.string.dialog_registeredcontacts), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        final ListView contacts = (ListView) screen.findViewById(R.id.contactsList);
        // Waits for both adapter rows and laid-out children, since the checks read child views:
        // header, registered user, header, plain contact.
        waitFor(() -> contacts.getAdapter().getCount() == 4 && contacts.getChildCount() == 4);
        assertEquals(string(R.string.section_registeredusers), ((TextView) contacts.getChildAt(0)).getText().toString());
        // The registered contact shows the server name, not the address-book name.
        assertEquals("Mina", ((TextView) contacts.getChildAt(1).findViewById(R.id.memberNameLabel)).getText().toString());
        assertEquals(string(R.string.section_contacts), ((TextView) contacts.getChildAt(2)).getText().toString());
        assertEquals("Jun", ((TextView) contacts.getChildAt(3).findViewById(R.id.contactNameLabel)).getText().toString());

        screen.findViewById(R.id.actionbarRightImageButton).performClick();
        // Pressing the action button with nothing chosen warns instead of returning; dismissing by
        // back and by OK both keep the screen open.
        alertShown(string(R.string.dialog_nocontactstoinvite)).onBackPressed();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.actionbarRightImageButton).performClick();
        ok(alertShown(string(R.string.dialog_nocontactstoinvite)));
        assertFalse(screen.isFinishing());

        shadowOf(contacts).performItemClick(1);
        // Positions 1 and 3 are the registered user and the plain contact; the header rows are
        // skipped.
        shadowOf(contacts).performItemClick(3);
        waitFor(() -> ((CheckBox) contacts.getChildAt(3).findViewById(R.id.memberCheckbox)).isChecked());
        screen.findViewById(R.id.actionbarRightImageButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result lists the chosen numbers in the address book's own formatting, in list order.
        assertArrayEquals(new String[] { "010-1111-2222", "010-3333-4444" }, shadowOf(screen).getResultIntent().getStringArrayExtra("phones"));
    }

    @Test
    public void feedListsMyItemsWithTheirMessagesAndOpensTheirPaths() throws Exception {
        String[] alice = TestSupport.session(server, "alice", "Alice");
        String trip = room(alice[1], "Trip", me[0]);
        String pid = APIHelper.requestPostMultipart("/p", new String[] { "group", trip }, new String[] { "image" }, new String[] { "image/jpeg" },
                new InputStream[] { new ByteArrayInputStream(TestSupport.jpeg(640, 640)) }, alice[1]).getJSONObject("photo").getString("id");
        APIHelper.requestPost("/p/" + pid + "/comment", new String[] { "comment", "Nice" }, alice[1]);

        final FeedActivity_ screen = Robolectric.buildActivity(FeedActivity_.class, TestSupport.pathIntent("userfeeds")).setup().visible().get();
        final ListView feed = (ListView) screen.findViewById(R.id.mListView);
        // Newest first: the comment row comes before the post row.
        waitFor(() -> feed.getChildCount() == 2);
        assertEquals("Alice commented on a photo in Trip", ((TextView) feed.getChildAt(0).findViewById(R.id.feed)).getText().toString());
        assertEquals("Alice posted a photo in Trip", ((TextView) feed.getChildAt(1).findViewById(R.id.feed)).getText().toString());

        shadowOf(feed).performItemClick(1);
        // The post row opens the photo's content URI with from=feed in the query.
        assertEquals("content://is.move.ltbl.pipi/photo/" + trip + "/" + pid + "?from=feed", shadowOf(screen).getNextStartedActivity().getDataString());
    }
    /** Opens the album menu of the named album and picks one of its entries. */
    static void albumMenu(AlbumSettingsActivity_ screen, String name, int entry) throws Exception {
        final ListView albums = (ListView) screen.findViewById(R.id.settingsMenuList);
        // The click happens inside the wait, once, as soon as the named row is laid out; matching
        // by text still works after a rename reorders rows.
        waitFor(() -> {
            for (int i = 0; i < albums.getChildCount(); i++) {
                if (((TextView) albums.getChildAt(i)).getText().toString().equals(name)) {
                    shadowOf(albums).performItemClick(i);
                    return true;
                }
            }
            return false;
        });
        // Entries as the tests use them: 0 rename, 1 change cover, 2 member info, 3 leave or
        // remove; running the looper lets the chosen entry's handler act.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        ShadowLooper.idleMainLooper();
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.confirmationDialogCheckbox)).setChecked(true);
        ok(dialog);
    }

    @Test
    public void albumSettingsRenameChangeTheCoverShowMembersAndLeaveOrRemove() throws Exception {
        final String[] alice = TestSupport.session(server, "alice", "Alice");
        final String trip = room(me[1], "Trip", alice[0]);
        final String solo = room(me[1], "Solo");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumSettingsActivity_.class);
        final AlbumSettingsActivity_ screen = Robolectric.buildActivity(AlbumSettingsActivity_.class, intent).setup().visible().get();
        final ListView albums = (ListView) screen.findViewById(R.id.settingsMenuList);
        waitFor(() -> albums.getChildCount() == 2);
        // Solo comes before Trip, and after the rename Beach comes first, which matches name
        // order.
        assertEquals("Solo", ((TextView) albums.getChildAt(0)).getText().toString());
        assertEquals("Trip", ((TextView) albums.getChildAt(1)).getText().toString());

        albumMenu(screen, "Trip", 0);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.newGroupNameText)).setText("Beach");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> ((TextView) albums.getChildAt(0)).getText().toString().equals("Beach"));
        // The rename is read with the other member's token, so it is visible to the whole room.
        assertEquals("Beach", APIHelper.getRoomInfo(trip, alice[1]).getName());

        albumMenu(screen, "Beach", 1);
        // Choosing the gallery source leads into the same pick flow the upload tests use.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BaseActivityWithCamera.SOURCE_GALLERY);
        TestSupport.pickPicture(screen);
        waitFor(() -> string(R.string.dialog_changedalbumimage).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(640, APIHelper.getRoomInfo(trip, alice[1]).getCoverImage().getInt("width"));

        albumMenu(screen, "Beach", 2);
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals("content://is.move.ltbl.pipi/roomies/" + trip, info.getDataString());
        // Confirms that the roomies path routes to the room info screen tested below.
        assertEquals(InfoActivity_.class.getName(), TestSupport.pathIntent("roomies/" + trip).getComponent().getClassName());

        albumMenu(screen, "Beach", 3);
        confirm();
        waitFor(() -> albums.getChildCount() == 1);
        // Leaving drops the album from this list and leaves the other member alone in it.
        assertEquals(1, list(APIHelper.requestGet("/g/" + trip + "/members", alice[1])).length());

        albumMenu(screen, "Solo", 3);
        // Where this user is the only member, the same entry asks to remove the album instead.
        assertEquals(string(R.string.dialog_albumremovalconfirmation),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmationDialogText)).getText().toString());
        confirm();
        waitFor(() -> albums.getChildCount() == 0);
        assertEquals(0, list(APIHelper.requestGet("/u/me/groups", me[1])).length());
    }

    static int pendingInvitations(String token) {
        // Failures are rethrown unchecked, so the call can sit inside the waitFor condition below
        // without a try block.
        try {
            return list(APIHelper.requestGet("/u/me/invitations/received", token)).length();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void roomInfoListsMembersInvitesRenamesAndLeaves() throws Exception {
        String[] alice = TestSupport.session(server, "alice", "Alice");
        final String[] carol = TestSupport.session(server, "carol", "Carol");
        room(carol[1], "Carol's", me[0]);
        String trip = room(me[1], "Trip", alice[0]);

        final InfoActivity_ screen = Robolectric.buildActivity(InfoActivity_.class, TestSupport.pathIntent("roomies/" + trip)).setup().visible().get();
        final ListView members = (ListView) screen.findViewById(R.id.albumMembersList);
        // Four rows once loaded: two leading rows, of which row 1 starts the invite flow, then the
        // members at rows 2 and 3.
        waitFor(() -> members.getChildCount() == 4);
        assertEquals("Me", ((TextView) members.getChildAt(2).findViewById(R.id.memberNameLabel)).getText().toString());
        assertEquals("Alice", ((TextView) members.getChildAt(3).findViewById(R.id.memberNameLabel)).getText().toString());

        members.getChildAt(1).performClick();
        // Robolectric only records the picker started for a result, so the test builds it from
        // that intent and hands its result back by hand.
        Intent select = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(SelectMemberActivity.class, select).setup().get();
        final ListView roomies = (ListView) picker.findViewById(R.id.memberList);
        waitFor(() -> roomies.getChildCount() > 2 && ((TextView) roomies.getChildAt(2).findViewById(R.id.memberNameLabel)).getText().toString().equals("Carol"));
        // Row 2 of the picker is the third user; pressing done puts that choice in the result
        // intent.
        roomies.performItemClick(roomies.getChildAt(2), 2, 2);
        picker.findViewById(R.id.selectDoneButton).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, picked);
        // Receiving the result sends the invite asynchronously, so the third user's received
        // invitations are polled until one arrives.
        waitFor(() -> pendingInvitations(carol[1]) == 1);

        screen.findViewById(R.id.changeGroupNameButton).performClick();
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.newGroupNameText)).setText("Beach");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> string(R.string.dialog_changedalbumname).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Beach", APIHelper.getRoomInfo(trip, alice[1]).getName());

        screen.findViewById(R.id.leaveRoomButton).performClick();
        // After confirming, the screen finishes and reopens the rooms list with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        confirm();
        waitFor(() -> screen.isFinishing());
        assertEquals(1, list(APIHelper.requestGet("/g/" + trip + "/members", alice[1])).length());
        Intent rooms = shadowOf(screen).getNextStartedActivity();
        assertEquals(RoomsActivity.class.getName(), rooms.getComponent().getClassName());
        assertTrue((rooms.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void cancellingTheUnlockScreenClosesRoomInfo() throws Exception {
        // A stored lockPassword makes the info screen ask for unlocking first; commit writes it
        // synchronously before the activity is built.
        Shared.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("lockPassword", "1234").commit();
        InfoActivity_ screen = Robolectric.buildActivity(InfoActivity_.class, TestSupport.pathIntent("roomies/" + room(me[1], "Trip"))).setup().get();
        Intent unlock = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AppUnlockActivity_.class.getName(), unlock.getComponent().getClassName());
        // A cancelled unlock result closes the room info screen.
        shadowOf(screen).receiveResult(unlock, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }
}

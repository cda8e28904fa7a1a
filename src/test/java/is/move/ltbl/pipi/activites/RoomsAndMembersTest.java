/*
 * Drives the rooms home, the member list, the invite screens, room creation and member picking
 * through Robolectric against a local stub server, then checks both what the screens show and what
 * the server stored. Each test starts from setUp, which opens a session named Me on a fresh server
 * and writes its uid and token into the shared preferences the screens read, so every screen
 * starts signed in. Helpers create rooms and users through APIHelper with Me's token, find rows by
 * adapter position, and follow the intents a click starts by building the next activity from them.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import io.realm.Realm;

import is.move.ltbl.pipi.models.RoomFootPrint;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RoomsAndMembersTest {
    /**
     * Fresh for each test and stopped in tearDown, so rooms and users never carry over between
     * tests.
     */
    StubServer server;
    /**
     * Session returned by TestSupport.session: index 0 is the uid and index 1 the token, both
     * written to preferences and used for every direct API call.
     */
    String[] me;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        me = TestSupport.session(server, "me", "Me");
        // commit writes synchronously, so the first activity built in a test already sees the
        // session and the hadCreateHelperActivity flag.
        Shared.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("uid", me[0]).putString("token", me[1])
                .putString("loginType", "roomie").putBoolean("hadCreateHelperActivity", true).commit();
        TestSupport.noContacts();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Creates a room as Me through the API and returns its id; each uid is sent as its own
     * "uids[]" pair, so room("Trip", "a", "b") sends name, image and perm, then uids[]=a and
     * uids[]=b.
     */
    String room(String name, String... uids) throws Exception {
        List<String> kv = new ArrayList<>(List.of("name", name, "image", "2", "perm", "manage"));
        for (String uid : uids) {
            kv.add("uids[]");
            kv.add(uid);
        }
        return APIHelper.createRoom(null, kv.toArray(new String[0]), me[1]).getId();
    }

    /**
     * Writes "-" for any item that is not a User, so section headers appear as "-" and the whole
     * order, headers included, can be compared in one assertion.
     */
    static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i) instanceof User ? ((User) adapter.getItem(i)).getName() : "-");
        }
        return names;
    }

    /**
     * ListView only has child views for rows on screen, so an adapter position becomes a child
     * index by subtracting the first visible position; a row scrolled out of view gives null.
     */
    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** Lets a page asked for too many land before the list is checked. */
    static void settle() throws InterruptedException {
        // A fixed wait rather than waitFor, because no condition can show that nothing more will
        // arrive; it gives background responses time to post to the main looper, and the idle then
        // applies them.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.memberNameLabel)).getText().toString();
    }

    /** The conversation a screen started, as "gid/pid", once it has started one. */
    static String conversation(Activity from) throws Exception {
        // A one-element array because the lambda may only capture effectively final locals but has
        // to hand the intent out; waitFor polls until the screen has started something.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        Uri data = next[0].getData();
        // The first 34 characters are scheme, authority and the photo/ segment, so path segments 1
        // and 2 are the gid and pid returned below.
        assertEquals("content://is.move.ltbl.pipi/photo/", data.toString().substring(0, 34));
        assertEquals("stream", data.getQueryParameter("from"));
        return data.getPathSegments().get(1) + "/" + data.getPathSegments().get(2);
    }

    /**
     * Asks the server, not the UI, who is in the room, in the order the server returns them.
     */
    List<String> membersOf(String gid) throws Exception {
        List<String> names = new ArrayList<>();
        for (User user : APIHelper.getRoomiesInRoom(gid, me[1])) {
            names.add(user.getName());
        }
        return names;
    }

    /** "My roomies", opened from the rooms home's members button. */
    Activity memberList() throws Exception {
        RoomsActivity rooms = Robolectric.buildActivity(RoomsActivity.class).setup().get();
        rooms.findViewById(R.id.menu_members).performClick();
        // The click only records the intent; Robolectric does not launch it, so the member list is
        // built from it explicitly.
        Intent next = shadowOf(rooms).getNextStartedActivity();
        assertEquals(MemberListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MemberListActivity.class, next).setup().get();
    }

    /** Clicks a view and opens the screen it starts, as Android would. */
    static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void roomsHomeListsNewestFirstMarksUnreadAndOpensTheConversation() throws Exception {
        // Three rooms with Ann: Seen gets a footprint at its own last activity time, Fresh one
        // just before its last activity, and Never opened none at all.
        String ann = TestSupport.session(server, "ann", "Ann")[0];
        String seen = room("Seen", ann);
        String fresh = room("Fresh", ann);
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        realm.beginTransaction();
        for (String gid : List.of(seen, fresh)) {
            RoomFootPrint footPrint = realm.createObject(RoomFootPrint.class);
            footPrint.setRoomId(gid);
            // Subtracting 1 only for Fresh leaves its last activity later than the stored
            // footprint, which the list shows as unread; Seen's equal timestamp counts as read.
            footPrint.setTimestamp(APIHelper.getRoomInfo(gid, me[1]).getLastActivityAt() - (gid.equals(fresh) ? 1 : 0));
        }
        realm.commitTransaction();
        realm.close();
        // Created after the footprints are committed, so it has no footprint and is also the
        // newest room.
        room("Never opened", ann);

        RoomsActivity rooms = Robolectric.buildActivity(RoomsActivity.class).setup().get();
        ListView list = (ListView) rooms.findViewById(R.id.roomList);
        // Rows load asynchronously; waiting for three children also waits for the server's answer.
        waitFor(() -> list.getChildCount() == 3);
        List<String> shown = new ArrayList<>();
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            shown.add(((TextView) row(list, i).findViewById(R.id.roomNameLabel)).getText().toString());
            marks.add(row(list, i).findViewById(R.id.roomUnreadMark).getVisibility());
        }
        // Newest first reverses the creation order Seen, Fresh, Never opened; only Seen, whose
        // footprint equals its last activity, has its unread mark gone.
        assertEquals(List.of("Never opened", "Fresh", "Seen"), shown);
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.GONE), marks);

        // Position 2 is Seen, so the started conversation's gid must be that room's id.
        list.performItemClick(row(list, 2), 2, 2);
        assertTrue(conversation(rooms).startsWith(seen + "/"));
    }

    @Test
    public void myRoomiesListsWhoSharesARoomAndTappingOneOpensANewOneToOneRoom() throws Exception {
        String ann = TestSupport.session(server, "ann", "Ann")[0];
        String bob = TestSupport.session(server, "bob", "Bob")[0];
        // Cat shares no room with Me, so the member list must leave Cat out.
        TestSupport.session(server, "cat", "Cat");
        room("Trip", bob, ann);

        Activity members = memberList();
        ListView list = (ListView) members.findViewById(R.id.friendListView);
        // Row 1 is the "My roomies" header and rows 2 and 3 the two roomies, listed Ann then Bob
        // although the room was created with Bob first.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("My roomies", ((TextView) row(list, 1)).getText().toString());
        assertEquals(List.of("Ann", "Bob"), List.of(name(row(list, 2)), name(row(list, 3))));

        // Tapping Bob opens a conversation in a newly created room, which the server must report
        // as holding exactly Me and Bob and named after Bob.
        list.performItemClick(row(list, 3), 3, 0);
        String gid = conversation(members).split("/")[0];
        assertEquals(List.of("Me", "Bob"), membersOf(gid));
        assertEquals("Bob", APIHelper.getRoomInfo(gid, me[1]).getName());
    }

    @Test
    public void kakaoInviteHandsKakaoTalkTheInviteMessage() throws Exception {
        // Only the intent is checked: it targets the KakaoTalk package with a kakaolink URI whose
        // objs parameter carries the invite text and the referrer as JSON.
        Activity members = memberList();
        members.findViewById(R.id.inviteByKakaolink).performClick();
        Intent sent = shadowOf(members).getNextStartedActivity();
        assertEquals("com.kakao.talk", sent.getPackage());
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("kakaolink", sent.getData().getScheme());
        String objs = sent.getData().getQueryParameter("objs");
        assertTrue(objs, objs.contains("\"text\":\"Invite friends on KakaoTalk\""));
        assertTrue(objs, objs.contains("referrer=kakaotalklink"));
    }

    @Test
    public void inviteByOrbiIdCreatesTheInvitationOrShowsTheServersMessage() throws Exception {
        // Only Ann's token is kept, to read the invitations Ann received.
        String annToken = TestSupport.session(server, "ann", "Ann")[1];
        InviteByOrbiActivity_ invite = open(memberList(), R.id.inviteByOrbiButton, InviteByOrbiActivity_.class);

        TestSupport.type(invite, R.id.userIminEditText, "ann");
        invite.findViewById(R.id.userIminButton).performClick();
        // A known id must both show the success toast and leave exactly one received invitation on
        // Ann's side.
        waitFor(() -> "성공적으로 보냈습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, APIHelper.requestGet("/u/me/invitations/received", annToken).getJSONObject("list").getJSONArray("elements").length());

        TestSupport.type(invite, R.id.userIminEditText, "nobody");
        invite.findViewById(R.id.userIminButton).performClick();
        String refusal;
        try {
            // The same request made directly yields the server's refusal text for an unknown id,
            // so the toast is compared with whatever the server says.
            APIHelper.requestPost("/g/1234/invite_orbi", new String[] { "imin", "nobody" }, me[1]);
            // Reached only if the server accepts the unknown id, which would leave no refusal to
            // compare.
            throw new AssertionError("an unknown id was accepted");
        } catch (APIException e) {
            refusal = e.getMessage();
        }
        waitFor(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createGroupRoomWithTwoPickedMembersOpensItsConversation() throws Exception {
        String ann = TestSupport.session(server, "ann", "Ann")[0];
        String bob = TestSupport.session(server, "bob", "Bob")[0];
        // Ann and Bob become Me's roomies through a shared room, so getMyRoomies below returns
        // both.
        room("Trip", ann, bob);
        RoomCreateActivity_ create = open(memberList(), R.id.startGroupButton, RoomCreateActivity_.class);

        TestSupport.type(create, R.id.roomNameText, "Band");
        create.findViewById(R.id.roomMembersLabel).performClick();
        Intent select = shadowOf(create).getNextStartedActivity();
        assertEquals(SelectMemberActivity.class.getName(), select.getComponent().getClassName());
        // SelectMemberActivity itself is not run here; its result is simulated with the roomies
        // list from the server, and the label must join their names with ", ".
        shadowOf(create).receiveResult(select, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("roomies", APIHelper.getMyRoomies(me[1])));
        assertEquals("Ann, Bob", ((TextView) create.findViewById(R.id.roomMembersLabel)).getText().toString());

        // Creating the room opens its conversation and finishes the create screen; the server must
        // list Me first and then the picks, under the typed name.
        create.findViewById(R.id.roomCreateButton).performClick();
        String gid = conversation(create).split("/")[0];
        assertEquals(List.of("Me", "Ann", "Bob"), membersOf(gid));
        assertEquals("Band", APIHelper.getRoomInfo(gid, me[1]).getName());
        assertTrue(create.isFinishing());
    }

    @Test
    public void selectMembersPagesAllRoomiesAndReturnsThePicks() throws Exception {
        String ann = TestSupport.session(server, "ann", "Ann")[0];
        TestSupport.session(server, "bob", "Bob");
        // Only Ann shares a room, so Ann is Me's one roomie, while Bob and the 45 extra users
        // appear only in the full list.
        room("Trip", ann);
        List<String> all = new ArrayList<>(List.of("Ann", "Bob"));
        for (int i = 0; i < 45; i++) {
            all.add("User" + i);
            TestSupport.session(server, "user" + i, "User" + i);
        }

        Activity select = Robolectric.buildActivity(SelectMemberActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.memberList);
        // The first page holds a header, Ann, a second header and 40 of the 47 users, 43 rows;
        // settle then confirms no further page arrives without scrolling.
        waitFor(() -> list.getCount() == 2 + 1 + 40);
        settle();
        assertEquals(2 + 1 + 40, list.getCount());
        // Scrolling to the last row loads the rest, giving 2 + 1 + 47 = 50 rows, with Ann listed
        // both as a roomie and among all users.
        scrollTo(list, list.getCount() - 1);
        waitFor(() -> list.getCount() == 2 + 1 + all.size());
        settle();
        List<String> expected = new ArrayList<>(List.of("-", "Ann", "-"));
        expected.addAll(all);
        assertEquals(expected, names(list.getAdapter()));

        scrollTo(list, 0);
        assertEquals("My roomies", ((TextView) row(list, 0)).getText().toString());
        assertEquals("All roomies", ((TextView) row(list, 2)).getText().toString());
        // Position 1 is Ann in the roomies section and position 4 is Bob, the second entry after
        // the "All roomies" header at 2.
        list.performItemClick(row(list, 1), 1, 1);
        list.performItemClick(row(list, 4), 4, 4);
        // Each pick adds one view to the strip inside selectedMemberList, so two picks give two
        // children.
        ViewGroup strip = (ViewGroup) ((ViewGroup) select.findViewById(R.id.selectedMemberList)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.memberCheckbox)).isChecked());

        // Tapping the first strip entry, Ann, removes it and, once the looper runs, clears Ann's
        // checkbox in the list.
        strip.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, strip.getChildCount());
        assertFalse(((CheckBox) row(list, 1).findViewById(R.id.memberCheckbox)).isChecked());
        // Done returns RESULT_OK with the remaining picks under "roomies" and finishes, so only
        // Bob comes back.
        select.findViewById(R.id.selectDoneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        ArrayList<User> picked = shadowOf(select).getResultIntent().getParcelableArrayListExtra("roomies");
        assertEquals(1, picked.size());
        assertEquals("Bob", picked.get(0).getName());
        assertTrue(select.isFinishing());
    }
}

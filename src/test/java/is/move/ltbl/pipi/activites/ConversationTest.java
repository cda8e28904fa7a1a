/*
 * Checks a photo's conversation screen against the StubServer, with Bob's side played through the
 * HTTP API and a raw chat socket. The socket speaks msgpack packets, each an int type followed by
 * one raw that holds the packed arguments. send writes that format, and receive reads it, skipping
 * packets of other types until the wanted one arrives. The first test builds up comments, a like
 * and replies from both sides and checks that each reaches both the list and the server. The
 * second test checks that destroying the screen closes its chat socket, and footprint reads a
 * room's stored timestamp from the app's Realm database.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.models.RoomFootPrint;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.network.ChatClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePackObject;
import org.msgpack.Packer;
import org.msgpack.Unpacker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest {
    /**
     * Initialized per test instance, and JUnit makes a new instance for each test, so every test
     * has its own server.
     */
    StubServer server = TestSupport.startServer();

    /**
     * Kept so tearDown can take a still-open screen through pause, stop and destroy before the
     * server goes away; a test that closes the screen itself sets this to null.
     */
    ActivityController<PhotoViewActivity_> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    /** Writes one chat packet: its type, then its arguments packed into one raw. */
    static void send(Packer out, int type, String... args) throws Exception {
        // The arguments go into a separate buffer first, so they can be written after the type as
        // one byte array.
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        Packer packer = new Packer(blob);
        for (String arg : args) {
            packer.pack(arg);
        }
        out.pack(type);
        out.pack(blob.toByteArray());
    }

    /** Reads chat packets until one of the type comes; returns its arguments. */
    static List<MessagePackObject> receive(Unpacker in, int type) throws Exception {
        while (true) {
            int got = in.unpackInt();
            List<MessagePackObject> args = new ArrayList<MessagePackObject>();
            // The raw is unpacked on its own, so one packet's arguments never run into the next
            // packet.
            for (MessagePackObject arg : new Unpacker(new ByteArrayInputStream(in.unpackByteArray()))) {
                args.add(arg);
            }
            // Packets of other types are read and dropped; if none of the wanted type comes, the
            // read blocks on the socket.
            if (got == type) {
                return args;
            }
        }
    }

    static String text(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading visible children, so rows
        // off screen can be checked too.
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.photoCommentLabel)).getText().toString();
    }

    @Test
    public void feedLiveCommentsAndAReplyPhotoShowInTheConversation() throws Exception {
        TestSupport.noContacts();
        String[] alice = TestSupport.signIn(server, "alice", "Alice");
        String[] bob = TestSupport.session(server, "bob", "Bob");
        String gid = APIHelper.createRoom(null, new String[] { "name", "Trip", "image", "2", "uids[]", bob[0] }, alice[1]).getId();
        String pid = APIHelper.createPhotoView(gid, alice[1]).getId();
        // A second photo in the same room, used later to show that activity on another photo does
        // not enter pid's conversation.
        String other = APIHelper.requestPostMultipart("/p", new String[] { "group", gid }, new String[] { "image" }, new String[] { "image/jpeg" },
                new InputStream[] { new ByteArrayInputStream(TestSupport.jpeg(640, 640)) }, alice[1]).getJSONObject("photo").getString("id");
        // Bob comments, likes and replies before the screen opens, so its first load should hold
        // these three entries in that order.
        APIHelper.requestPost("/p/" + pid + "/comment", new String[] { "comment", "Hello from Bob" }, bob[1]);
        APIHelper.requestPost("/p/" + pid + "/like", bob[1]);
        APIHelper.requestPostMultipart("/p/" + pid + "/reply", new String[0], new String[] { "image" }, new String[] { "image/jpeg" },
                new InputStream[] { new ByteArrayInputStream(TestSupport.jpeg(640, 640)) }, bob[1]);
        Socket bobChat = new Socket("127.0.0.1", server.getChatPort());
        Packer toServer = new Packer(bobChat.getOutputStream());
        Unpacker fromServer = new Unpacker(bobChat.getInputStream());
        // A lone 0 is written before any packet on the socket.
        toServer.pack(0);
        send(toServer, ChatClient.SUBSCRIBE, gid, bob[1], "{}");
        // Waiting for OK makes sure Bob is subscribed before Alice comments.
        receive(fromServer, ChatClient.OK);

        screen = Robolectric.buildActivity(PhotoViewActivity_.class, TestSupport.pathIntent("photo/" + gid + "/" + pid)).setup();
        PhotoViewActivity_ photo = screen.get();
        ListView list = (ListView) photo.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Hello from Bob", text(list, 0));
        assertEquals("Bob liked this photo", text(list, 1));
        assertNotNull(list.getAdapter().getView(2, null, list).findViewById(R.id.photoReplyImage));

        // Waits until the server logs Alice's subscription, so her comment goes out after the
        // screen has joined the room's chat.
        waitFor(() -> server.getLog().contains("chat: " + alice[0] + " subscribed to " + gid));
        TestSupport.type(photo, R.id.photoCommentText, "Hi Bob");
        photo.findViewById(R.id.photoCommentButton).performClick();
        // Alice's comment reaches Bob live as USERCOMMENT: argument 0 is the photo id, 1 the
        // sender as JSON and 3 the text; it is also stored as the last feed entry.
        List<MessagePackObject> comment = receive(fromServer, ChatClient.USERCOMMENT);
        assertEquals(pid, comment.get(0).asString());
        assertEquals(alice[0], new JSONObject(comment.get(1).asString()).getString("id"));
        assertEquals("Hi Bob", comment.get(3).asString());
        JSONArray feeds = APIHelper.requestGet("/p/" + pid + "/feeds", bob[1]).getJSONObject("list").getJSONArray("elements");
        assertEquals("Hi Bob", feeds.getJSONObject(feeds.length() - 1).getJSONObject("comment").getJSONObject("comment").getString("comment"));
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("Hi Bob", text(list, 3));

        // Bob likes the other photo first, and the next row here must still be his live comment,
        // not that like.
        APIHelper.requestPost("/p/" + other + "/like", bob[1]);
        send(toServer, ChatClient.COMMENT, pid, "Live from Bob");
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("Live from Bob", text(list, 4));

        photo.findViewById(R.id.photoReplyButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BaseActivityWithCamera.SOURCE_GALLERY);
        // The reply starts the upload screen for result; that intent's extras are handed to a real
        // upload screen, whose result is then fed back to the photo screen.
        Intent reply = shadowOf(photo).getNextStartedActivityForResult().intent;
        PhotoUploadActivity_ upload = Robolectric.buildActivity(PhotoUploadActivity_.class,
                TestSupport.pathIntent("reply/" + gid + "/" + pid).putExtras(reply)).setup().visible().get();
        TestSupport.pickPicture(upload);
        waitFor(upload::isFinishing);
        shadowOf(photo).receiveResult(reply, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        waitFor(() -> list.getAdapter().getCount() == 6);
        assertNotNull(list.getAdapter().getView(5, null, list).findViewById(R.id.photoReplyImage));
        // Two replies: Bob's earlier one and this one.
        assertEquals(2, APIHelper.requestGet("/p/" + pid, alice[1]).getJSONObject("photo").getInt("nreplies"));

        // The room's footprint in Realm must catch up with the server's last activity time.
        long lastActivity = APIHelper.getRoomInfo(gid, alice[1]).getLastActivityAt();
        waitFor(() -> footprint(gid) == lastActivity);
        bobChat.close();
    }

    @Test
    public void leavingThePhotoClosesTheChatSocket() throws Exception {
        TestSupport.noContacts();
        String[] alice = TestSupport.signIn(server, "alice", "Alice");
        String gid = APIHelper.createRoom(null, new String[] { "name", "Trip", "image", "2" }, alice[1]).getId();
        String pid = APIHelper.createPhotoView(gid, alice[1]).getId();
        screen = Robolectric.buildActivity(PhotoViewActivity_.class, TestSupport.pathIntent("photo/" + gid + "/" + pid)).setup();
        waitFor(() -> server.getLog().contains("chat: " + alice[0] + " subscribed to " + gid));
        // The socket is private to ChatClient, so it is read by reflection while the screen is
        // open.
        Field conn = ChatClient.class.getDeclaredField("conn");
        conn.setAccessible(true);
        Socket socket = (Socket) conn.get(screen.get().chatClient);

        screen.pause().stop().destroy();
        // Cleared so tearDown does not destroy the screen a second time.
        screen = null;
        assertTrue(socket.isClosed());
    }

    static long footprint(String gid) {
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        try {
            RoomFootPrint footPrint = realm.where(RoomFootPrint.class).equalTo("roomId", gid).findFirst();
            // A room with no footprint reads as 0; the Realm is closed in finally even if the
            // query throws.
            return footPrint == null ? 0 : footPrint.getTimestamp();
        } finally {
            realm.close();
        }
    }
}

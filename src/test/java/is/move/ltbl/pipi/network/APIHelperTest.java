package is.move.ltbl.pipi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.models.Contacts;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** APIHelper against the replacement server, and the server rules the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class APIHelperTest {
    StubServer server;
    String[] alice;
    String gid;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        alice = TestSupport.session(server, "alice", "Alice");
        gid = APIHelper.createRoom(null, new String[] { "name", "Trip", "image", "2" }, alice[1]).getId();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String errorOf(ThrowingCall call) {
        try {
            call.run();
        } catch (APIException e) {
            return e.getError();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no APIException");
        return null;
    }

    interface ThrowingCall {
        void run() throws Exception;
    }

    JSONObject post(String[] kv, String token) throws Exception {
        return APIHelper.requestPostMultipart("/p", kv, new String[] { "image" }, new String[] { "image/jpeg" },
                new InputStream[] { new ByteArrayInputStream(TestSupport.jpeg(640, 480)) }, token);
    }

    @Test
    public void failuresComeOutAsTheirErrorCodes() throws Exception {
        assertEquals("invalid-token", errorOf(() -> APIHelper.requestGet("/u/me", "no-such-token")));
        assertEquals("not-found", errorOf(() -> APIHelper.requestGet("/g/999", alice[1])));

        Thread.currentThread().interrupt();
        assertEquals(CanceledAPIException.ERROR, errorOf(() -> APIHelper.requestGet("/u/me", alice[1])));
        assertFalse(Thread.currentThread().isInterrupted());

        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        APIHelper.setAPIBase("http://127.0.0.1:" + closedPort + "/v1");
        assertEquals("connection-failure", errorOf(() -> APIHelper.requestGet("/u/me", alice[1])));
    }

    @Test
    public void nullPairsAreDroppedAndPathQueriesKept() throws Exception {
        APIHelper.requestPost("/u/me", new String[] { "name", "Alicia", "signature", null }, alice[1]);
        JSONObject me = APIHelper.requestGet("/u/me", alice[1]).getJSONObject("profile");
        assertEquals("Alicia", me.getString("name"));
        assertFalse(me.has("signature"));

        JSONObject group = APIHelper.requestGet("/g/" + gid + "?members=1", new String[] { "chat", "1" }, alice[1]);
        assertEquals(1, group.getJSONObject("list").getJSONArray("elements").length());
        assertTrue(group.getJSONObject("group").has("chatting"));
    }

    @Test
    public void uploadedPhotoIsServedAtItsUrl() throws Exception {
        JSONObject original = post(new String[] { "group", gid }, alice[1]).getJSONObject("photo").getJSONObject("images").getJSONObject("original");
        assertEquals(640, original.getInt("width"));
        assertEquals(480, original.getInt("height"));
        HttpURLConnection c = (HttpURLConnection) new URL(original.getString("url")).openConnection();
        assertEquals(480, ImageIO.read(c.getInputStream()).getHeight());
    }

    @Test
    public void serverPhoneHashMatchesTheAppsContactDigest() throws Exception {
        String phone = APIHelper.encryptPhone("+82:010-1234-5678");
        assertEquals("+82:010-1234-5678", APIHelper.decryptPhone(phone));
        APIHelper.requestPost("/auth/phone/prepare", new String[] { "phone", phone });
        JSONObject signup = APIHelper.requestPostMultipart("/auth/phone/signup",
                new String[] { "phone", phone, "authcode", TestSupport.authCode(server, "+82:01012345678"), "name", "Mina", "password", "secret" },
                new String[] { "image" }, new String[] { "image/jpeg" }, new InputStream[] { null });
        String hash = APIHelper.requestGet("/u/me", signup.getString("token")).getJSONObject("profile").getString("phonehash");
        assertEquals(APIHelper.digestPhone(Contacts.normalizeContactForHashing("82", " 010-1234-5678 ")), hash);
    }

    @Test
    public void photosPageNewestFirstAndSinceIsExclusive() throws Exception {
        long first = post(new String[] { "group", gid }, alice[1]).getJSONObject("photo").getLong("created_at");
        post(new String[] { "group", gid }, alice[1]);
        String newest = post(new String[] { "group", gid }, alice[1]).getJSONObject("photo").getString("id");

        JSONObject page = APIHelper.requestGet("/g/" + gid + "/photos", new String[] { "limit", "2" }, alice[1]).getJSONObject("list");
        assertEquals(newest, page.getJSONArray("elements").getJSONObject(0).getJSONObject("photo").getString("id"));
        JSONObject last = APIHelper.requestGet("/g/" + gid + "/photos", new String[] { "limit", "2", "upto", page.getString("next") }, alice[1]).getJSONObject("list");
        assertEquals(1, last.getJSONArray("elements").length());
        assertFalse(last.has("next"));

        JSONArray since = APIHelper.requestGet("/g/" + gid + "/photos", new String[] { "since", String.valueOf(first) }, alice[1])
                .getJSONObject("list").getJSONArray("elements");
        assertEquals(2, since.length());
        assertEquals(newest, since.getJSONObject(0).getJSONObject("photo").getString("id"));
    }

    @Test
    public void likesOfOnePhotoMergeIntoOneFeedItem() throws Exception {
        String[] bob = TestSupport.session(server, "bob", "Bob");
        String[] carol = TestSupport.session(server, "carol", "Carol");
        gid = APIHelper.createRoom(null, new String[] { "name", "Trip", "image", "2", "uids[]", bob[0], "uids[]", carol[0] }, alice[1]).getId();
        String pid = post(new String[] { "group", gid }, alice[1]).getJSONObject("photo").getString("id");
        APIHelper.requestPost("/p/" + pid + "/like", bob[1]);
        APIHelper.requestPost("/p/" + pid + "/like", carol[1]);

        JSONArray feeds = APIHelper.requestGet("/u/me/feeds", new String[] { "merge", "inf" }, alice[1]).getJSONObject("list").getJSONArray("elements");
        JSONObject like = feeds.getJSONObject(0);
        assertEquals("like", like.getString("kind"));
        JSONArray who = like.getJSONObject("who").getJSONObject("list").getJSONArray("elements");
        assertEquals(carol[0], who.getJSONObject(0).getJSONObject("profile").getString("id"));
        assertEquals(bob[0], who.getJSONObject(1).getJSONObject("profile").getString("id"));
        int likes = 0;
        for (int i = 0; i < feeds.length(); i++) {
            likes += feeds.getJSONObject(i).getString("kind").equals("like") ? 1 : 0;
        }
        assertEquals(1, likes);
    }

    @Test
    public void overlayLockAndGroupsKeepOthersOut() throws Exception {
        String[] bob = TestSupport.session(server, "bob", "Bob");
        String[] dave = TestSupport.session(server, "dave", "Dave");
        gid = APIHelper.createRoom(null, new String[] { "name", "Pair", "image", "2", "uids[]", bob[0] }, alice[1]).getId();
        final String pid = post(new String[] { "group", gid }, alice[1]).getJSONObject("photo").getString("id");

        assertTrue(APIHelper.requestPost("/p/" + pid + "/overlay-lock", alice[1]).getLong("locked_until") > System.currentTimeMillis());
        assertEquals("locked", errorOf(() -> APIHelper.requestPost("/p/" + pid + "/overlay-lock", bob[1])));
        APIHelper.requestPost("/p/" + pid + "/overlay-unlock", alice[1]);
        APIHelper.requestPost("/p/" + pid + "/overlay-lock", bob[1]);

        assertEquals("forbidden", errorOf(() -> APIHelper.requestGet("/g/" + gid, dave[1])));
        assertEquals("forbidden", errorOf(() -> APIHelper.requestGet("/p/" + pid, dave[1])));
    }
}

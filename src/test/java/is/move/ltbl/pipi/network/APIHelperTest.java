/*
 * Robolectric tests of APIHelper against a stub server that is started before each test and
 * stopped after it. They check that failures reach callers as APIException error codes for a bad
 * token, a missing group, an interrupted thread and a closed port. They also check that null
 * request pairs are dropped, that a query already in the path survives extra pairs, and that a
 * phone number's server-side hash equals the app's own contact digest.
 */
package is.move.ltbl.pipi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.models.Contacts;

import java.io.InputStream;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** APIHelper against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class APIHelperTest {
    /**
     * Each test gets a fresh server, user session and group; none of these are shared between
     * tests.
     */
    StubServer server;
    String[] alice;
    String gid;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        alice = TestSupport.session(server, "alice", "Alice");
        // createRoom accepts null as its first argument here; the returned room's id is used in
        // the group paths.
        gid = APIHelper.createRoom(null, new String[] { "name", "Trip", "image", "2" }, alice[1]).getId();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the APIException error code from the call. Any other exception becomes an
     * AssertionError, and a call that succeeds fails the test.
     */
    static String errorOf(ThrowingCall call) {
        try {
            call.run();
        } catch (APIException e) {
            return e.getError();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // fail always throws, so the return below exists only to satisfy the compiler.
        fail("no APIException");
        return null;
    }

    interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void failuresComeOutAsTheirErrorCodes() throws Exception {
        assertEquals("invalid-token", errorOf(() -> APIHelper.requestGet("/u/me", "no-such-token")));
        assertEquals("not-found", errorOf(() -> APIHelper.requestGet("/g/999", alice[1])));

        // With the thread interrupted, the request is reported as canceled, and the next assertion
        // checks that the interrupt flag has been cleared.
        Thread.currentThread().interrupt();
        assertEquals(CanceledAPIException.ERROR, errorOf(() -> APIHelper.requestGet("/u/me", alice[1])));
        assertFalse(Thread.currentThread().isInterrupted());

        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // request is refused rather than timing out.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        // The API base is changed last because every later request would also go to the closed
        // port.
        APIHelper.setAPIBase("http://127.0.0.1:" + closedPort + "/v1");
        assertEquals("connection-failure", errorOf(() -> APIHelper.requestGet("/u/me", alice[1])));
    }

    @Test
    public void nullPairsAreDroppedAndPathQueriesKept() throws Exception {
        // The null "signature" value is dropped from the request, so the profile afterwards has no
        // signature key at all.
        APIHelper.requestPost("/u/me", new String[] { "name", "Alicia", "signature", null }, alice[1]);
        JSONObject me = APIHelper.requestGet("/u/me", alice[1]).getJSONObject("profile");
        assertEquals("Alicia", me.getString("name"));
        assertFalse(me.has("signature"));

        // The path's "?members=1" and the extra pair "chat"=1 both reach the server: a one-member
        // list and a "chatting" field come back.
        JSONObject group = APIHelper.requestGet("/g/" + gid + "?members=1", new String[] { "chat", "1" }, alice[1]);
        assertEquals(1, group.getJSONObject("list").getJSONArray("elements").length());
        assertTrue(group.getJSONObject("group").has("chatting"));
    }

    @Test
    public void serverPhoneHashMatchesTheAppsContactDigest() throws Exception {
        // Encryption round-trips the formatted number exactly.
        String phone = APIHelper.encryptPhone("+82:010-1234-5678");
        assertEquals("+82:010-1234-5678", APIHelper.decryptPhone(phone));
        APIHelper.requestPost("/auth/phone/prepare", new String[] { "phone", phone });
        // The signup passes a null stream for the image part.
        JSONObject signup = APIHelper.requestPostMultipart("/auth/phone/signup",
                new String[] { "phone", phone, "authcode", TestSupport.authCode(server, "+82:01012345678"), "name", "Mina", "password", "secret" },
                new String[] { "image" }, new String[] { "image/jpeg" }, new InputStream[] { null });
        String hash = APIHelper.requestGet("/u/me", signup.getString("token")).getJSONObject("profile").getString("phonehash");
        // The profile's phonehash must equal the digest of the contact normalized from country
        // "82" and a padded, dashed number, so contacts match server users.
        assertEquals(APIHelper.digestPhone(Contacts.normalizeContactForHashing("82", " 010-1234-5678 ")), hash);
    }
}

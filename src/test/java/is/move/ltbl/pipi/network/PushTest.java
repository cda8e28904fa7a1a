/*
 * Robolectric tests of push handling against a stub server with Alice signed in.
 * runStartedPushService idles the main looper, then takes the service the GCM receiver started and
 * runs it synchronously. One test checks that the registration from RoomsActivity reaches the
 * server log. Another sends a comment message and checks the notification text, the content
 * intent, and that the open album picks up the new comment count. A third checks that a plain
 * message posts no notification.
 */
package is.move.ltbl.pipi.network;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.activites.PhotoListActivity_;
import is.move.ltbl.pipi.activites.RoomsActivity;
import is.move.ltbl.pipi.models.Photo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    StubServer server;
    String[] alice;
    /**
     * All broadcasts, started services and notifications are read through this one application.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.noContacts();
        alice = TestSupport.signIn(server, "alice", "Alice");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the push service as Android would for the intent the GCM receiver started it with. */
    Intent runStartedPushService() {
        // Idling delivers the pending broadcast, whose receiver then starts the push service.
        // Without it, getNextStartedService would see nothing.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // The started service must be the app's GCMIntentService; the receiver sets the class name
        // on a copy of the broadcast.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's intent handling on this thread, so its effects are
        // visible as soon as this method returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        return started;
    }

    @Test
    public void afterLoginTheRegistrationReachesTheServer() throws Exception {
        // A fixed ANDROID_ID gives the device a known id before RoomsActivity starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Starting RoomsActivity after sign-in triggers registration. The registration id is read
        // back from the intent the service handled.
        Robolectric.buildActivity(RoomsActivity.class).setup();
        String pushToken = runStartedPushService().getStringExtra("registration_id");
        // The server records a PUSHTOKEN line with Alice's id (element 0), the "ac2dm" type and
        // the registration id.
        assertTrue(server.getLog().contains("PUSHTOKEN " + alice[0] + " ac2dm " + pushToken));
    }

    @Test
    public void aCommentMessagePostsItsNotificationAndRefreshesTheOpenAlbum() throws Exception {
        String[] bob = TestSupport.session(server, "bob", "Bob");
        // Bob is added to the group, so he may post the photo and comment on it.
        String gid = APIHelper.requestPost("/g", new String[] { "name", "Trip", "image", "3", "uids[]", bob[0] }, alice[1]).getJSONObject("group").getString("id");
        String pid = APIHelper.requestPostMultipart("/p", new String[] { "group", gid }, new String[] { "image" }, new String[] { "image/jpeg" },
                new InputStream[] { new ByteArrayInputStream(TestSupport.jpeg(64, 48)) }, bob[1]).getJSONObject("photo").getString("id");
        PhotoListActivity_ album = Robolectric.buildActivity(PhotoListActivity_.class, TestSupport.pathIntent("album/" + gid)).create().get();
        ListView list = (ListView) album.findViewById(R.id.photoViewList);
        // The album must be loaded before the comment is posted, so that a later change at
        // position 1 can only come from the push refresh.
        waitFor(() -> list.getCount() == 2);
        APIHelper.requestPost("/p/" + pid + "/comment", new String[] { "comment", "Nice" }, bob[1]);

        // as the GCM service delivers the server's message
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("kind", "comment")
                .putExtra("when", String.valueOf(System.currentTimeMillis())).putExtra("group", "g:" + gid).putExtra("group:name", "Trip")
                .putExtra("in_reply_to", "p:" + pid).putExtra("who", "u:" + bob[0]).putExtra("who:name", "Bob").putExtra("comment", "c:1"));
        // The service handles the RECEIVE intent that the broadcast produced.
        runStartedPushService();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The text combines the "who:name" and "group:name" extras.
        assertEquals("Bob commented on a photo in Trip", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Opening the notification leads to the photo's content URI, built from the group and
        // photo ids without their "g:" and "p:" prefixes, and marks the open as coming from push.
        assertEquals("content://is.move.ltbl.pipi/photo/" + gid + "/" + pid, open.getDataString());
        assertTrue(open.getBooleanExtra("from_push", false));
        // The photo at list position 1 must now show one comment, fetched again after the push.
        waitFor(() -> ((Photo) list.getItemAtPosition(1)).getNcomments() == 1);
    }

    @Test
    public void aMessageWithNoFeedItemPostsNoNotification() throws Exception {
        // The message carries no "kind" or feed fields, only a text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", "Welcome to Roomie"));
        runStartedPushService();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted for it.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}

package is.move.ltbl.pipi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.activites.RoomsActivity;
import is.move.ltbl.pipi.utils.Shared;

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
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.emptyAddressBook();
        alice = TestSupport.session(server, "alice", "Alice");
        Shared.getPreferences(app).edit().putString("uid", alice[0]).putString("token", alice[1]).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the push service as Android would for the intent the GCM receiver started it with. */
    Intent runStartedPushService() {
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        return started;
    }

    @Test
    public void afterLoginTheRegistrationReachesTheServer() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.buildActivity(RoomsActivity.class).setup();
        String pushToken = runStartedPushService().getStringExtra("registration_id");
        assertTrue(server.getLog().contains("PUSHTOKEN " + alice[0] + " ac2dm " + pushToken));
    }

    @Test
    public void aCommentMessagePostsItsNotificationAndTellsOpenScreens() throws Exception {
        String gid = APIHelper.createRoom(null, new String[] { "name", "Trip", "image", "1", "perm", "manage" }, alice[1]).getId();
        String pid = APIHelper.createPhotoView(gid, alice[1]).getId();
        // as the GCM service delivers a message
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("kind", "comment").putExtra("when", "1700000000000")
                .putExtra("group", "g:" + gid).putExtra("group:name", "Trip").putExtra("in_reply_to", "p:" + pid)
                .putExtra("who", "u:42").putExtra("who:name", "Bob").putExtra("comment", "c:7"));
        runStartedPushService();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob commented on a photo in Trip", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("content://is.move.ltbl.pipi/photo/" + gid + "/" + pid, open.getDataString());
        assertTrue(open.getBooleanExtra("from_push", false));
        Intent feed = shadowOf(app).getBroadcastIntents().stream().filter(i -> "is.move.ltbl.pipi.feed.comment".equals(i.getAction())).findFirst().get();
        assertEquals(pid, feed.getStringExtra("in_reply_to"));
    }
}

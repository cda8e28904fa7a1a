/*
 * Drives the album stream and the week grid screens against a StubServer that setUp starts fresh
 * for each test. Alice is signed in, and Bob, a member of a room named Trip, posts the photos
 * through the same APIHelper the app uses. The screens are built with Robolectric's activity
 * controller, and each check polls with waitFor until background loads land. Network failures are
 * staged in two ways: by pointing the API base at a local port with nothing listening, or by
 * replacing the server with a socket that drops every connection. The tests then check that paging
 * resumes after a failure and that failed images stop being retried. Downloads are compared byte
 * for byte with the files the server serves.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.views.widgets.CheckedImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
    /**
     * Restarted for every test in setUp and stopped in tearDown, so no rooms or photos carry over
     * between tests.
     */
    StubServer server;
    String token;
    String bobToken;
    String gid;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.noContacts();
        // signIn and session both return a pair: index 0 is used as a user id in uids[] and index
        // 1 as a token; Alice goes through signIn, Bob only gets a session and acts through the
        // API with his token.
        token = TestSupport.signIn(server, "alice", "Alice")[1];
        String[] bob = TestSupport.session(server, "bob", "Bob");
        bobToken = bob[1];
        // The room is created by Alice with Bob as its listed member, and its id is used for every
        // later post and screen path.
        gid = APIHelper.requestPost("/g", new String[] { "name", "Trip", "image", "3", "uids[]", bob[0] }, token)
                .getJSONObject("group").getString("id");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Bob posts a photo to the room through the server; returns its id. */
    String post() throws Exception {
        // Each post is a fresh 64x48 JPEG, and the stream test expects ids in posting order, so
        // the first post is "1" and the twelfth "12".
        return APIHelper.requestPostMultipart("/p", new String[] { "group", gid }, new String[] { "image" }, new String[] { "image/jpeg" },
                new InputStream[] { new ByteArrayInputStream(TestSupport.jpeg(64, 48)) }, bobToken).getJSONObject("photo").getString("id");
    }

    /** The stored name of the photo's original image, as its URL ends. */
    String original(String pid) throws Exception {
        String url = APIHelper.requestGet("/p/" + pid, token).getJSONObject("photo").getJSONObject("images").getJSONObject("original").getString("url");
        // Keeps only what follows the last slash, so a URL ending in /images/x.jpg gives x.jpg,
        // the form passed to server.cutImage.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Does what a person does with the network down, waits for the screen to say so, then brings the network back. */
    void withTheNetworkDown(final Activity screen, Runnable action) throws Exception {
        // Port 1 on the loopback address has nothing listening, so every request the action
        // triggers fails to connect.
        APIHelper.setAPIBase("http://127.0.0.1:1/v1");
        action.run();
        // The toast shows the failure was seen; the base is restored only afterwards so the
        // failing request cannot slip through to the real server, and before the caller retries so
        // later loads and API checks succeed.
        waitFor(() -> screen.getString(R.string.dialog_connectionfailure).equals(ShadowToast.getTextOfLatestToast()));
        APIHelper.setAPIBase(server.getBaseUrl());
    }

    /**
     * The server's current copy of the room, read as Alice, used to see when the cover changes.
     */
    JSONObject group() throws Exception {
        return APIHelper.requestGet("/g/" + gid, token).getJSONObject("group");
    }

    @Test
    public void streamShowsTheRoomNewestFirstPagesLikesAndChangesTheCover() throws Exception {
        // Row 0 of the stream is the room's cover header, so a count of 11 is the header plus a
        // first page of ten photos; twelve posts leave two for a second page.
        for (int i = 0; i < 12; i++) {
            post();
        }
        // create() alone starts the first page load, and the test waits for it before
        // start/resume/visible so those steps see a filled list.
        ActivityController<PhotoListActivity_> controller = Robolectric.buildActivity(PhotoListActivity_.class, TestSupport.pathIntent("album/" + gid)).create();
        final PhotoListActivity_ album = controller.get();
        final ListView list = (ListView) album.findViewById(R.id.photoViewList);
        // A non-empty title shows the room info has arrived as well as the photos.
        waitFor(() -> list.getCount() == 11 && ((TextView) album.findViewById(R.id.actionbarTitleText)).length() > 0);
        controller.start().resume().visible();
        assertEquals("Trip", ((TextView) album.findViewById(R.id.actionbarTitleText)).getText().toString());
        assertEquals(album.getString(R.string.albummeta2p, "Bob"), ((TextView) album.findViewById(R.id.albumCoverMetaText)).getText().toString());
        // Newest first: row 1 is the twelfth post and row 10 the third, the last of the first
        // page.
        assertEquals("12", ((Photo) list.getItemAtPosition(1)).getId());
        assertEquals("3", ((Photo) list.getItemAtPosition(10)).getId());

        // Scrolling to row 10 asks for the next page while the network is down, and that request
        // fails with the connection-failure toast.
        withTheNetworkDown(album, () -> list.setSelection(10));
        // Scrolling to the same row again must retry the failed page; with 12 posts the retry
        // brings the last two, giving 13 rows with the first post at row 12.
        list.setSelection(10);
        waitFor(() -> list.getCount() > 11);
        assertEquals(13, list.getCount());
        assertEquals("1", ((Photo) list.getItemAtPosition(12)).getId());

        // Makes row 1 the first visible row, so child 0 is the view for photo 12.
        list.setSelection(1);
        waitFor(() -> list.getFirstVisiblePosition() == 1);
        // The like button toggles: one click takes the count to 1 and a second back to 0, and each
        // time both the list item and the server are checked.
        list.getChildAt(0).findViewById(R.id.photoLikeButton).performClick();
        waitFor(() -> ((Photo) list.getItemAtPosition(1)).getNlikes() == 1);
        assertEquals(1, APIHelper.requestGet("/p/12", token).getJSONObject("photo").getInt("nlikes"));
        list.getChildAt(0).findViewById(R.id.photoLikeButton).performClick();
        waitFor(() -> ((Photo) list.getItemAtPosition(1)).getNlikes() == 0);
        assertEquals(0, APIHelper.requestGet("/p/12", token).getJSONObject("photo").getInt("nlikes"));

        // The cover URL before the change, kept to detect when the server stores a new one.
        String cover = group().getJSONObject("image").getString("url");
        list.setSelection(0);
        // Tapping the header row opens a picture-source chooser; choosing the gallery and picking
        // a picture uploads it as the room cover.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BaseActivityWithCamera.SOURCE_GALLERY);
        TestSupport.pickPicture(album);
        // Polls the server until the cover URL differs; a failed request is wrapped in
        // AssertionError, which is unchecked and so can leave the lambda.
        waitFor(() -> {
            try {
                return !cover.equals(group().getJSONObject("image").getString("url"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The stored cover is 640 pixels wide, and changing it leaves the stream open.
        assertEquals(640, group().getJSONObject("image").getInt("width"));
        assertFalse(album.isFinishing());
    }

    @Test
    public void imagesThatKeepFailingWithTheServerDownAreNotReloadedEndlessly() throws Exception {
        // One photo gives two rows: the header and the photo.
        post();
        ActivityController<PhotoListActivity_> controller = Robolectric.buildActivity(PhotoListActivity_.class, TestSupport.pathIntent("album/" + gid)).create();
        final ListView list = (ListView) controller.get().findViewById(R.id.photoViewList);
        waitFor(() -> list.getCount() == 2);
        controller.start().resume().visible();
        // The server is stopped and a plain socket bound to its port takes its place, so image
        // loads reach a listener that closes every connection at once.
        int port = server.getPort();
        server.stop();
        AtomicInteger connections = new AtomicInteger();
        try (ServerSocket down = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            // Counts accepted connections until the try-with-resources block closes the socket;
            // accept then throws, and the thread ends.
            new Thread(() -> {
                try {
                    while (true) {
                        down.accept().close();
                        connections.incrementAndGet();
                    }
                } catch (IOException e) {
                }
            }).start();
            // Loops until one whole round passes with no new connection, a round being one second
            // of main-looper time plus one second of real time; a screen that kept reloading would
            // never settle.
            int settled = -1;
            while (settled != connections.get()) {
                settled = connections.get();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                Thread.sleep(1000);
                ShadowLooper.idleMainLooper();
                // Fewer than 100 attempts are allowed, so endless reloading fails the test instead
                // of hanging it.
                assertTrue(settled < 100);
            }
            // At least one failed load must have happened, or nothing was tested.
            assertTrue(settled > 0);
        }
    }

    @Test
    public void gridPagesOnFromWhereAFailedPageLeftOff() throws Exception {
        // Twenty-two posts are more than the grid's first page of six rows holds.
        for (int i = 0; i < 22; i++) {
            post();
        }
        ActivityController<PhotoGridActivity_> controller = Robolectric.buildActivity(PhotoGridActivity_.class, TestSupport.pathIntent("albumgrid/" + gid)).create();
        final ListView list = (ListView) controller.get().findViewById(R.id.photoGridList);
        // As in the stream, the grid's first page loads after create() alone.
        waitFor(() -> list.getAdapter().getCount() == 6);
        controller.start().resume();
        // Making the grid visible and laid out asks for the next page while the network is down,
        // so that request fails.
        withTheNetworkDown(controller.get(), () -> controller.visible().get().findViewById(R.id.photoGridList).requestLayout());
        // Scrolling to the last of the six rows retries, and paging resumes where the failed
        // request stopped, adding exactly one row.
        list.setSelection(5);
        waitFor(() -> list.getAdapter().getCount() > 6);
        assertEquals(7, list.getAdapter().getCount());
    }

    /** Opens the grid as the stream's button does, once its first page is in. */
    PhotoGridActivity_ openGrid(final int rows) throws Exception {
        // Waits twice: first for the adapter's rows, then, once the screen is visible, for as many
        // child views, so callers can reach each row through getChildAt.
        ActivityController<PhotoGridActivity_> controller = Robolectric.buildActivity(PhotoGridActivity_.class, TestSupport.pathIntent("albumgrid/" + gid)).create();
        final ListView list = (ListView) controller.get().findViewById(R.id.photoGridList);
        waitFor(() -> list.getAdapter().getCount() == rows);
        controller.start().resume().visible();
        waitFor(() -> list.getChildCount() == rows);
        return controller.get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void gridGroupsPhotosByWeekWithCountsAndOpensATappedPhoto() throws Exception {
        // Two posts, eight days skipped on the server clock, then three more: the grid shows two
        // week groups, newest week first.
        post();
        String older = post();
        server.skipTime(8 * 24 * 3600 * 1000L);
        post();
        post();
        String newest = post();
        // Four rows: a header row and a thumbnail row for each week.
        PhotoGridActivity_ grid = openGrid(4);
        ListView list = (ListView) grid.findViewById(R.id.photoGridList);
        assertEquals(grid.getString(R.string.nphotos, 3), text(list.getChildAt(0), R.id.photoGridNphotosLabel));
        assertEquals(grid.getString(R.string.nphotos, 2), text(list.getChildAt(2), R.id.photoGridNphotosLabel));
        assertTrue(text(list.getChildAt(2), R.id.photoGridWeekLabel).endsWith("(" + grid.getString(R.string.timerel_0week) + ")"));
        // A thumbnail row shows only as many of its four thumbnails as the week has photos: three
        // in the newer row, two in the older.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.photoThumbnail3).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.photoThumbnail4).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.photoThumbnail3).getVisibility());

        // The first thumbnail of a row is that week's newest photo, so tapping it opens the last
        // post of each week.
        list.getChildAt(1).findViewById(R.id.photoThumbnail1).performClick();
        assertEquals("/photo/" + gid + "/" + newest, shadowOf(grid).getNextStartedActivity().getData().getPath());
        list.getChildAt(3).findViewById(R.id.photoThumbnail1).performClick();
        assertEquals("/photo/" + gid + "/" + older, shadowOf(grid).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void downloadSavesThePickedPhotosWithTheServersBytesAndReportsThem() throws Exception {
        // Two seconds between posts gives each photo its own creation time, and
        // Shared.getPhotoFile derives the saved file from that time.
        String first = post();
        server.skipTime(2000);
        String second = post();
        server.skipTime(2000);
        post();
        // Three photos in one week give a header row and one thumbnail row, newest first:
        // thumbnail 1 is the third post, 2 the second and 3 the first.
        final PhotoGridActivity_ grid = openGrid(2);
        View row = ((ListView) grid.findViewById(R.id.photoGridList)).getChildAt(1);
        // Pressing download with nothing picked shows a toast; after that, tapping thumbnails
        // checks them instead of opening the photo.
        grid.findViewById(R.id.actionbarRightImageButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(grid.getString(R.string.dialog_nophotostodownload), ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.photoThumbnail2).performClick();
        row.findViewById(R.id.photoThumbnail3).performClick();
        assertTrue(((CheckedImageView) row.findViewById(R.id.photoThumbnail3)).isChecked());
        assertNull(shadowOf(grid).getNextStartedActivity());

        // The server refuses the first post's original, so one of the two picked photos cannot be
        // saved.
        server.cutImage(original(first));
        grid.findViewById(R.id.actionbarRightImageButton).performClick();
        // Waits past the progress dialog for the dialog that reports the counts.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(grid.getString(R.string.dialog_savedphotoserr, 2, 1, 0, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Serving is restored, and reset() drops the old dialog so the next wait cannot match it.
        server.cutImage(null);
        ShadowAlertDialog.reset();
        grid.findViewById(R.id.actionbarRightImageButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(grid.getString(R.string.dialog_savedphotos, 1, 0, 0, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Each saved file sits in a folder named Roomie and holds exactly the bytes the server
        // serves as that photo's original.
        for (String pid : new String[] { first, second }) {
            JSONObject photo = APIHelper.requestGet("/p/" + pid, token).getJSONObject("photo");
            File saved = Shared.getPhotoFile(new Date(photo.getLong("created_at")));
            assertEquals("Roomie", saved.getParentFile().getName());
            try (InputStream served = new URL(photo.getJSONObject("images").getJSONObject("original").getString("url")).openStream()) {
                assertArrayEquals(served.readAllBytes(), Files.readAllBytes(saved.toPath()));
            }
        }
        // Only the two picked photos were saved, not the third.
        assertEquals(2, Shared.getPhotoDir().list().length);

        ShadowAlertDialog.reset();
        grid.findViewById(R.id.actionbarRightImageButton).performClick();
        ShadowLooper.idleMainLooper();
        // The row is looked up again so the clicks reach the view the list currently shows.
        row = ((ListView) grid.findViewById(R.id.photoGridList)).getChildAt(1);
        // Picks the third post, not yet saved, and the first, already saved: one new file is
        // written, the dialog reports a duplicate, and three files remain.
        row.findViewById(R.id.photoThumbnail1).performClick();
        row.findViewById(R.id.photoThumbnail3).performClick();
        grid.findViewById(R.id.actionbarRightImageButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(grid.getString(R.string.dialog_savedphotosdup, 2, 0, 1, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, Shared.getPhotoDir().list().length);
    }
}

/*
 * Drives the photo upload and share screens end to end against a stub server started fresh for
 * each test. Each test signs a user in, creates a room, feeds a picture through the gallery pick
 * and crop steps, and then reads the server's record to check the size, the room and the reply
 * link. The share test also follows the hand-off from the share screen's room chooser to the
 * upload screen and back through the activity result, which the test delivers by hand.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.network.APIHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Native graphics mode makes Robolectric use real Android graphics, so the picked and cropped
 * pictures are actually decoded and get the sizes asserted below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {
    StubServer server;
    String token;
    String gid;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Element 1 of the array signIn returns is the auth token used for every server call in
        // these tests.
        token = TestSupport.signIn(server, "alice", "Alice")[1];
        // Each test starts with one room; the upload screen must echo its id back as the "gid"
        // result extra.
        gid = APIHelper.requestPost("/g", new String[] { "name", "Trip" }, token).getJSONObject("group").getString("id");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the path with a gallery pick, answers pick and crop, and returns the posted photo as the server holds it. */
    JSONObject upload(String path) throws Exception {
        // The path decides where the photo goes, and the image-source extra selects the gallery as
        // the picture source.
        Intent intent = TestSupport.pathIntent(path).putExtra("image-source", BaseActivityWithCamera.SOURCE_GALLERY);
        // Checks that the path intent routes to the upload screen before building it, so a routing
        // change fails here rather than later.
        assertEquals(PhotoUploadActivity_.class.getName(), intent.getComponent().getClassName());
        final PhotoUploadActivity_ upload = Robolectric.buildActivity(PhotoUploadActivity_.class, intent).setup().visible().get();
        TestSupport.pickPicture(upload);
        // The upload runs asynchronously, so the test polls until the screen finishes before it
        // reads the result.
        waitFor(() -> upload.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        Intent result = shadowOf(upload).getResultIntent();
        assertEquals(gid, result.getStringExtra("gid"));
        // The returned pid is looked up on the server, so the callers' assertions see what was
        // stored, not what the screen kept.
        return APIHelper.requestGet("/p/" + result.getStringExtra("pid"), token).getJSONObject("photo");
    }

    @Test
    public void aPickedPictureIsCroppedAndPostedToTheRoomOrAsAReply() throws Exception {
        JSONObject photo = upload("upload/" + gid);
        assertEquals(640, photo.getJSONObject("images").getJSONObject("original").getInt("width"));
        assertEquals(640, photo.getJSONObject("images").getJSONObject("original").getInt("height"));
        assertEquals(1, APIHelper.requestGet("/g/" + gid + "/photos", token).getJSONObject("list").getJSONArray("elements").length());

        // A reply path names the room and the parent photo id; the reply is stored with
        // in_reply_to set to the parent and raises the parent's nreplies to 1.
        JSONObject reply = upload("reply/" + gid + "/" + photo.getString("id"));
        assertEquals(photo.getString("id"), reply.getString("in_reply_to"));
        assertEquals(640, reply.getJSONObject("images").getJSONObject("original").getInt("width"));
        assertEquals(1, APIHelper.requestGet("/p/" + photo.getString("id"), token).getJSONObject("photo").getInt("nreplies"));
    }

    @Test
    public void aSharedImageIsPostedToThePickedRoomAndOpened() throws Exception {
        String other = APIHelper.requestPost("/g", new String[] { "name", "Home" }, token).getJSONObject("group").getString("id");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        // An 800 by 600 JPEG in the app cache is the file the share intent streams.
        Files.write(picture.toPath(), TestSupport.jpeg(800, 600));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        // Resolving through the package manager checks that the manifest routes an image/jpeg
        // ACTION_SEND to the share screen.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertEquals(PhotoShareActivity_.class.getName(), target.activityInfo.name);

        final PhotoShareActivity_ share = Robolectric.buildActivity(PhotoShareActivity_.class, send.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name)).setup().get();
        // A progress dialog may be shown first; the wait skips it until the room chooser, a plain
        // alert dialog, is the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog rooms = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The newer room is listed first, so item 1 is the setup room whose id is gid.
        assertEquals("Home", rooms.getItems()[0].toString());
        assertEquals("Trip", rooms.getItems()[1].toString());
        rooms.clickOnItem(1);

        // Robolectric records the upload started for a result but does not run it, so the test
        // builds that activity itself.
        Intent uploadIntent = shadowOf(share).getNextStartedActivityForResult().intent;
        // Dropping the leading slash turns a URI path such as "/a/b" into the "a/b" form
        // pathIntent takes; putExtras copies the share screen's extras across.
        final PhotoUploadActivity_ upload = Robolectric.buildActivity(PhotoUploadActivity_.class, TestSupport.pathIntent(uploadIntent.getData().getPath().substring(1)).putExtras(uploadIntent)).setup().visible().get();
        TestSupport.cropPicture(upload);
        waitFor(() -> upload.isFinishing());
        // Results are not passed between activities here, so the upload's code and intent are
        // handed back to the share screen by hand.
        shadowOf(share).receiveResult(uploadIntent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());

        JSONArray photos = APIHelper.requestGet("/g/" + gid + "/photos", token).getJSONObject("list").getJSONArray("elements");
        assertEquals(1, photos.length());
        assertEquals(0, APIHelper.requestGet("/g/" + other + "/photos", token).getJSONObject("list").getJSONArray("elements").length());
        String pid = photos.getJSONObject(0).getJSONObject("photo").getString("id");
        // After the result the share screen opens the new photo by a path of room id and photo id,
        // then finishes.
        assertEquals("/photo/" + gid + "/" + pid, shadowOf(share).getNextStartedActivity().getData().getPath());
        assertTrue(share.isFinishing());
    }
}

package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.network.APIHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {
    StubServer server;
    String token;
    String gid;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        token = TestSupport.signIn(server, "alice", "Alice")[1];
        gid = APIHelper.requestPost("/g", new String[] { "name", "Trip" }, token).getJSONObject("group").getString("id");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the path with a gallery pick, answers pick and crop, and returns the posted photo as the server holds it. */
    JSONObject upload(String path) throws Exception {
        Intent intent = TestSupport.pathIntent(path).putExtra("image-source", BaseActivityWithCamera.SOURCE_GALLERY);
        assertEquals(PhotoUploadActivity_.class.getName(), intent.getComponent().getClassName());
        final PhotoUploadActivity_ upload = Robolectric.buildActivity(PhotoUploadActivity_.class, intent).setup().visible().get();
        TestSupport.pickPicture(upload);
        waitFor(() -> upload.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        Intent result = shadowOf(upload).getResultIntent();
        assertEquals(gid, result.getStringExtra("gid"));
        return APIHelper.requestGet("/p/" + result.getStringExtra("pid"), token).getJSONObject("photo");
    }

    @Test
    public void aPickedPictureIsCroppedAndPostedToTheRoomOrAsAReply() throws Exception {
        JSONObject photo = upload("upload/" + gid);
        assertEquals(640, photo.getJSONObject("images").getJSONObject("original").getInt("width"));
        assertEquals(640, photo.getJSONObject("images").getJSONObject("original").getInt("height"));
        assertEquals(1, APIHelper.requestGet("/g/" + gid + "/photos", token).getJSONObject("list").getJSONArray("elements").length());

        JSONObject reply = upload("reply/" + gid + "/" + photo.getString("id"));
        assertEquals(photo.getString("id"), reply.getString("in_reply_to"));
        assertEquals(640, reply.getJSONObject("images").getJSONObject("original").getInt("width"));
        assertEquals(1, APIHelper.requestGet("/p/" + photo.getString("id"), token).getJSONObject("photo").getInt("nreplies"));
    }
}

package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.network.APIHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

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

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
    StubServer server;
    String token;
    String bobToken;
    String gid;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.noContacts();
        token = TestSupport.signIn(server, "alice", "Alice")[1];
        String[] bob = TestSupport.session(server, "bob", "Bob");
        bobToken = bob[1];
        gid = APIHelper.requestPost("/g", new String[] { "name", "Trip", "image", "3", "uids[]", bob[0] }, token)
                .getJSONObject("group").getString("id");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Bob posts a photo to the room through the server; returns its id. */
    String post() throws Exception {
        return APIHelper.requestPostMultipart("/p", new String[] { "group", gid }, new String[] { "image" }, new String[] { "image/jpeg" },
                new InputStream[] { new ByteArrayInputStream(TestSupport.jpeg(64, 48)) }, bobToken).getJSONObject("photo").getString("id");
    }

    JSONObject group() throws Exception {
        return APIHelper.requestGet("/g/" + gid, token).getJSONObject("group");
    }

    @Test
    public void streamShowsTheRoomNewestFirstPagesLikesAndChangesTheCover() throws Exception {
        for (int i = 0; i < 12; i++) {
            post();
        }
        ActivityController<PhotoListActivity_> controller = Robolectric.buildActivity(PhotoListActivity_.class, TestSupport.pathIntent("album/" + gid)).create();
        final PhotoListActivity_ album = controller.get();
        final ListView list = (ListView) album.findViewById(R.id.photoViewList);
        waitFor(() -> list.getCount() == 11 && ((TextView) album.findViewById(R.id.actionbarTitleText)).length() > 0);
        controller.start().resume().visible();
        assertEquals("Trip", ((TextView) album.findViewById(R.id.actionbarTitleText)).getText().toString());
        assertEquals(album.getString(R.string.albummeta2p, "Bob"), ((TextView) album.findViewById(R.id.albumCoverMetaText)).getText().toString());
        assertEquals("12", ((Photo) list.getItemAtPosition(1)).getId());
        assertEquals("3", ((Photo) list.getItemAtPosition(10)).getId());

        list.setSelection(10);
        waitFor(() -> list.getCount() == 13);
        assertEquals("1", ((Photo) list.getItemAtPosition(12)).getId());

        list.setSelection(1);
        waitFor(() -> list.getFirstVisiblePosition() == 1);
        list.getChildAt(0).findViewById(R.id.photoLikeButton).performClick();
        waitFor(() -> ((Photo) list.getItemAtPosition(1)).getNlikes() == 1);
        assertEquals(1, APIHelper.requestGet("/p/12", token).getJSONObject("photo").getInt("nlikes"));
        list.getChildAt(0).findViewById(R.id.photoLikeButton).performClick();
        waitFor(() -> ((Photo) list.getItemAtPosition(1)).getNlikes() == 0);
        assertEquals(0, APIHelper.requestGet("/p/12", token).getJSONObject("photo").getInt("nlikes"));

        String cover = group().getJSONObject("image").getString("url");
        list.setSelection(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BaseActivityWithCamera.SOURCE_GALLERY);
        TestSupport.pickPicture(album);
        waitFor(() -> {
            try {
                return !cover.equals(group().getJSONObject("image").getString("url"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(640, group().getJSONObject("image").getInt("width"));
        assertFalse(album.isFinishing());
    }
}

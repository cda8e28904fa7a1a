/*
 * Exercises the overlay drawing screen end to end. The screen loads a photo onto its canvas while
 * holding the server's overlay lock, takes a finger stroke and a sticker, and saves the result as
 * the photo's new original. The saved image is fetched back and checked pixel by pixel. Saving
 * releases the lock, so another member can then take it, and reopening the screen reports that
 * member as drawing.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.views.widgets.PhotoOverlayView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    /**
     * One server per test instance, stopped after each test.
     */
    StubServer server = TestSupport.startServer();

    @After
    public void tearDown() {
        server.stop();
    }

    static void touch(View view, int action, float x, float y) {
        // Down time is 0 and event time is now; meta state 0 means no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static JSONObject original(String pid, String token) throws Exception {
        return APIHelper.requestGet("/p/" + pid, token).getJSONObject("photo").getJSONObject("images").getJSONObject("original");
    }

    @Test
    public void strokeAndStickerAreSavedOverThePhotoUnderTheLock() throws Exception {
        String[] alice = TestSupport.signIn(server, "alice", "Alice");
        String[] bob = TestSupport.session(server, "bob", "Bob");
        String gid = APIHelper.createRoom(null, new String[] { "name", "Trip", "image", "2", "uids[]", bob[0] }, alice[1]).getId();
        String pid = APIHelper.requestPostMultipart("/p", new String[] { "group", gid }, new String[] { "image" }, new String[] { "image/jpeg" },
                new InputStream[] { new ByteArrayInputStream(TestSupport.jpeg(640, 480)) }, alice[1]).getJSONObject("photo").getString("id");
        // The original's URL before drawing, compared after saving to show that a new image was
        // stored.
        String before = original(pid, alice[1]).getString("url");
        Intent path = TestSupport.pathIntent("overlay/" + gid + "/" + pid);

        PhotoOverlayActivity_ overlay = Robolectric.buildActivity(PhotoOverlayActivity_.class, path).setup().get();
        PhotoOverlayView canvas = (PhotoOverlayView) overlay.findViewById(R.id.overlayCanvas);
        // The bitmap appears once the photo has loaded, and by then the screen holds the overlay
        // lock.
        waitFor(() -> canvas.getBitmap() != null);
        try {
            // While Alice's screen is open, Bob's request for the lock must fail with the error
            // locked.
            APIHelper.requestPost("/p/" + pid + "/overlay-lock", bob[1]);
            throw new AssertionError("bob got the lock");
        } catch (APIException e) {
            assertEquals("locked", e.getError());
        }
        // A down, move and up sequence draws a stroke from (10,10) through (60,60) to (100,100) in
        // canvas pixels.
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, 60, 60);
        touch(canvas, MotionEvent.ACTION_UP, 100, 100);

        overlay.findViewById(R.id.overlayStickerButton).performClick();
        // The sticker button opens the picker for result; its intent is run in a real picker, and
        // the result is passed back.
        Intent pick = shadowOf(overlay).getNextStartedActivityForResult().intent;
        StickersActivity_ stickers = Robolectric.buildActivity(StickersActivity_.class, pick).setup().get();
        GridView grid = (GridView) stickers.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() == 6);
        // Picking item 4 of the six closes the picker at once.
        grid.performItemClick(null, 4, 0);
        assertTrue(stickers.isFinishing());
        shadowOf(overlay).receiveResult(pick, shadowOf(stickers).getResultCode(), shadowOf(stickers).getResultIntent());
        View sticker = overlay.findViewById(R.id.overlayStickerImage);
        waitFor(() -> sticker.getVisibility() == View.VISIBLE);
        // Applying the sticker hides the movable sticker view.
        overlay.findViewById(R.id.overlayStickerApplyButton).performClick();
        assertEquals(View.GONE, sticker.getVisibility());

        // The right action-bar button saves: the screen finishes with RESULT_OK, and the server
        // has a new original URL.
        overlay.findViewById(R.id.actionbarRightImageButton).performClick();
        waitFor(overlay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(overlay).getResultCode());
        JSONObject after = original(pid, alice[1]);
        assertNotEquals(before, after.getString("url"));
        BufferedImage drawn = ImageIO.read(new URL(after.getString("url")));
        // The saved image can be larger than the canvas bitmap, and the integer ratio maps canvas
        // points to image pixels: a 640-wide image over a 320-wide bitmap gives 2, so canvas
        // (40,40) becomes image (80,80).
        int scale = drawn.getWidth() / canvas.getBitmap().getWidth();
        // Canvas (40,40) lies on the stroke's straight line between (10,10) and (60,60); the
        // middle pixel is checked separately.
        int stroke = drawn.getRGB(40 * scale, 40 * scale), middle = drawn.getRGB(drawn.getWidth() / 2, drawn.getHeight() / 2);
        // Bits 16 to 23 hold red and the low 8 bits hold blue: the stroke pixel must be strongly
        // red with little blue, and the middle pixel strongly blue with little red. The hex value
        // is the failure message.
        assertTrue(Integer.toHexString(stroke), (stroke >> 16 & 0xff) > 180 && (stroke & 0xff) < 150);
        assertTrue(Integer.toHexString(middle), (middle & 0xff) > 180 && (middle >> 16 & 0xff) < 80);

        // Saving released the lock, so Bob can now take it without an error.
        APIHelper.requestPost("/p/" + pid + "/overlay-lock", bob[1]);
        Robolectric.buildActivity(PhotoOverlayActivity_.class, path).setup();
        // Reopening the screen while Bob holds the lock shows a dialog naming him.
        String locked = "Bob is drawing on this photo right now.";
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && locked.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}

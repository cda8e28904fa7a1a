/*
 * Robolectric tests of the photo viewer and the camera screen. The viewer test uploads a 320×240
 * JPEG to a stub server and opens ImageViewActivity_ with the upload's "original" image JSON. It
 * then waits for mAttacher and checks the bitmap's size and a 2× zoom. The camera test installs a
 * Camera shadow whose shutter returns a JPEG of the configured picture size. It drives
 * CameraActivity_ through surface creation, autofocus and capture, then checks the result intent
 * and the 640×640 file written to the output path.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.network.APIHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * NATIVE graphics mode gives bitmaps and drawables their real pixel sizes, which both tests
 * assert.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerAndCameraTest {

    /** Robolectric's camera, whose shutter yields a JPEG of the picture size set, as a sensor does. */
    @Implements(Camera.class)
    public static class CameraWithSensor extends ShadowCamera {
        /**
         * Robolectric injects the Camera this shadow stands for, so its parameters and identity
         * can be passed on.
         */
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The size comes from the parameters the activity set on the camera, so the JPEG has
            // whatever picture size the activity chose.
            Camera.Size size = real.getParameters().getPictureSize();
            try {
                // Only the jpeg callback fires; shutter and raw are ignored, and the capture
                // happens synchronously inside takePicture.
                jpeg.onPictureTaken(TestSupport.jpeg(size.width, size.height), real);
            } catch (IOException e) {
                // The JPEG helper's checked IOException becomes an AssertionError, so a failed
                // encode fails the test.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void viewerShowsThePhotosImageFromTheServerZoomable() throws Exception {
        StubServer server = TestSupport.startServer();
        try {
            // Element 1 of the sign-in result is the token that every request below is sent with.
            String token = TestSupport.signIn(server, "alice", "Alice")[1];
            String gid = APIHelper.requestPost("/g", new String[] { "name", "Trip" }, token).getJSONObject("group").getString("id");
            // The upload response's photo.images.original object is passed to the viewer as the
            // "image" extra, in the form the server returns it.
            JSONObject image = APIHelper.requestPostMultipart("/p", new String[] { "group", gid }, new String[] { "image" }, new String[] { "image/jpeg" },
                    new InputStream[] { new ByteArrayInputStream(TestSupport.jpeg(320, 240)) }, token)
                    .getJSONObject("photo").getJSONObject("images").getJSONObject("original");

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity_.class).putExtra("image", image.toString());
            final ImageViewActivity_ viewer = Robolectric.buildActivity(ImageViewActivity_.class, intent).setup().visible().get();
            // Loading runs in the background; waitFor polls until the viewer has set mAttacher,
            // and only then is the drawable read.
            waitFor(() -> viewer.mAttacher != null);
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable();
            // A 320×240 bitmap shows the uploaded image arrived and decoded without scaling.
            assertEquals(320, shown.getBitmap().getWidth());
            assertEquals(240, shown.getBitmap().getHeight());
            // Setting a 2× scale and reading it back within 0.01 checks that the attacher accepts
            // zoom on the shown image.
            viewer.mAttacher.setScale(2f);
            assertEquals(2f, viewer.mAttacher.getScale(), 0.01f);
        } finally {
            server.stop();
        }
    }

    /**
     * The sensor shadow replaces ShadowCamera for this test only.
     */
    @Test
    @Config(shadows = CameraWithSensor.class)
    public void cameraPreviewsThenWritesTheCroppedPictureToTheOutputAndReturnsIt() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registering the back camera as id 0 gives the activity a camera to open, with
        // orientation 90.
        ShadowCamera.addCameraInfo(0, back);
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "taken.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity_.class).putExtra("output", output.getPath());
        CameraActivity_ screen = Robolectric.buildActivity(CameraActivity_.class, intent).setup().visible().get();
        // The activity's private camera field is read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        // The preview SurfaceView is expected as the first child of cameraPreviewPane.
        SurfaceView preview = (SurfaceView) ((ViewGroup) screen.findViewById(R.id.cameraPreviewPane)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself, so each registered callback is told it
        // exists; this is what starts the preview.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        assertTrue(shadowOf(camera).isPreviewing());

        // The take button only requests autofocus. Reporting focus success on the next line
        // triggers takePicture, the shadow's JPEG, the crop and the write.
        screen.findViewById(R.id.cameraTakeButton).performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Uri.fromFile(output), shadowOf(screen).getResultIntent().getParcelableExtra("output"));
        BufferedImage written = ImageIO.read(output);
        // A square 640×640 file confirms the picture was cropped before being written to the
        // output path.
        assertEquals(640, written.getWidth());
        assertEquals(640, written.getHeight());
    }
}

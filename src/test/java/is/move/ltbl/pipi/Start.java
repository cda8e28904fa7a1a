/*
 * Launches the app the way a device launcher does, inside Robolectric, against the in-process
 * replacement server. The launcher activity is found through the package manager, so the app's
 * current entry screen is used. After the main looper settles, the visible text is printed and the
 * screen is drawn at a fixed 480x800 size into a PNG.
 */
package is.move.ltbl.pipi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: starts the replacement server in-process and points the app at it,
 * launches the launcher activity as Android does, lets it settle, prints the texts it shows and
 * saves a picture of it to target/start.png. Not one of the tests:
 * run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        // Limiting the launcher query to the app's own package keeps other activities out; the
        // first match is taken as the entry screen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() runs create, start, resume and post-resume, and visible() attaches the window,
        // so the screen's views are laid out as on a device.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().visible().get();
        // Runs the work queued during start-up, such as posted callbacks, so the printed text and
        // the picture show the settled screen.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        // The window is measured and laid out at exactly 480x800, so the drawing below does not
        // depend on the host's display size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // WebView is itself a ViewGroup, so it is tested first: its last loaded URL is printed
            // and its children are not walked.
            System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

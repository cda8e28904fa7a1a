package is.move.ltbl.pipi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import is.move.ltbl.pipi.activites.ImageCropActivity_;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** What the tests share: the replacement server, sign-in through its web page, and waiting. */
public final class TestSupport {

    /** Starts the replacement server on a free port and points the app at it. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        APIHelper.setAPIBase(server.getBaseUrl());
        Shared.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("apiBase", server.getBaseUrl()).commit();
        return server;
    }

    /** Posts the server's web sign-in form and returns where it sends the browser. */
    public static String webSignIn(StubServer server, String orbiId, String name) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/auth/orbi").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("orbi_id=" + URLEncoder.encode(orbiId, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** Signs a user in through the web page; returns { uid, token }. */
    public static String[] session(StubServer server, String orbiId, String name) throws IOException {
        Uri location = Uri.parse(webSignIn(server, orbiId, name));
        return new String[] { location.getQueryParameter("uid"), location.getQueryParameter("token") };
    }

    /** Signs a user in and stores the session as the app does after login; returns { uid, token }. */
    public static String[] signIn(StubServer server, String orbiId, String name) throws IOException {
        String[] session = session(server, orbiId, name);
        Shared.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("uid", session[0]).putString("token", session[1]).commit();
        return session;
    }

    /** The app's intent for a path such as "album/1", aimed at the class the manifest resolves it to. */
    public static Intent pathIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://is.move.ltbl.pipi/" + path));
        return intent.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    /** Answers the screen's pending gallery pick with a new 800x600 JPEG, then its crop as a person confirms it. */
    public static void pickPicture(Activity activity) throws IOException {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = File.createTempFile("picked", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(800, 600));
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropPicture(activity);
    }

    /** Confirms the crop screen the activity started, as a person does, and hands its result back. */
    public static void cropPicture(Activity activity) {
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImageCropActivity_ crop = Robolectric.buildActivity(ImageCropActivity_.class, cropIntent).setup().visible().get();
        shadowOf(crop).clickMenuItem(R.id.action_select);
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), null);
    }

    /** Gives the device an address book with no one in it, as a phone without contacts has. */
    public static void noContacts() {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return new MatrixCursor(projection != null ? projection : new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** The newest code the server logged for a phone in its "+ICC:digits" form. */
    public static String authCode(StubServer server, String phone) {
        List<String> log = server.getLog();
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith("AUTHCODE " + phone + " ")) {
                return log.get(i).substring(log.get(i).lastIndexOf(' ') + 1);
            }
        }
        throw new AssertionError("no code logged for " + phone);
    }

    public static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Types into a text field as a person would. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

}

/*
 * Runs the sign-in paths end to end against a stub server: web sign-in through the start screen's
 * WebView, phone login, and phone sign-up with code verification, a profile picture and cropping.
 * Each path must end the same way, checked by assertSessionOpensRooms: Rooms started, the screen
 * finishing, and a uid and token saved in the shared preferences. Intents the app starts are
 * followed by building the next activity from them, with implicit ones resolved through resolved,
 * which the settings tests use too.
 */
package is.move.ltbl.pipi.activites;

import static is.move.ltbl.pipi.TestSupport.waitFor;
import static is.move.ltbl.pipi.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.TestSupport;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {
    StubServer server;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        prefs = Shared.getPreferences(RuntimeEnvironment.getApplication());
        // Set in every test before any screen is built; commit writes it synchronously.
        prefs.edit().putBoolean("hadCreateHelperActivity", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads the countdown label as a number by deleting every non-digit and parsing what remains;
     * a label with no digits throws NumberFormatException.
     */
    static int secondsLeft(TextView countdown) {
        return Integer.parseInt(countdown.getText().toString().replaceAll("[^0-9]", ""));
    }

    /** The class an implicit intent opens, as Android resolves it from the manifest. */
    static Intent resolved(Intent intent) {
        // resolveActivity returns null when no manifest entry matches, which makes this throw; the
        // copy keeps action, data and extras but names the resolved class explicitly.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return new Intent(intent).setClassName(RuntimeEnvironment.getApplication(), name);
    }

    void assertSessionOpensRooms(Activity from) {
        assertEquals(RoomsActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
        assertTrue(prefs.getString("uid", null) != null);
        assertTrue(prefs.getString("token", null) != null);
    }

    @Test
    public void webSignInStoresTheSessionAndLaterStartsGoStraightToRooms() throws Exception {
        ActivityController<? extends BaseActivity> start = StartTest.launch();
        WebView webView = (WebView) start.get().findViewById(R.id.webView);
        // The start screen first loads the server's /auth/orbi page in its WebView.
        assertEquals(server.getBaseUrl() + "/auth/orbi", shadowOf(webView).getLastLoadedUrl());

        String redirect = TestSupport.webSignIn(server, "alice", "Alice");
        // The app's WebViewClient must take over the redirect that ends web sign-in, returning
        // true, and turn it into an intent that resolves to LoginActivity_.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        Intent login = resolved(shadowOf(start.get()).getNextStartedActivity());
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        // The start screen is paused and stopped before the login screen is built, as when one
        // activity covers another.
        start.pause().stop();

        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class, login).setup().get();
        assertSessionOpensRooms(activity);
        // The stored uid is the one carried in the redirect's uid query parameter.
        assertEquals(Uri.parse(redirect).getQueryParameter("uid"), prefs.getString("uid", null));
        assertEquals("roomie", prefs.getString("loginType", null));

        // With the session stored, a second launch goes straight to Rooms, and Rooms does not
        // finish itself.
        BaseActivity again = StartTest.launch().get();
        assertEquals(RoomsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        RoomsActivity rooms = Robolectric.buildActivity(RoomsActivity.class).setup().get();
        assertFalse(rooms.isFinishing());
    }

    @Test
    public void phoneLoginFormSignsInAndShowsTheServersRefusal() throws Exception {
        // The account is created directly through the API: prepare, then sign-up with the code the
        // server issued, looked up by the number without dashes, and with no image stream.
        String phone = APIHelper.encryptPhone("+82:010-1234-5678");
        APIHelper.requestPost("/auth/phone/prepare", new String[] { "phone", phone });
        APIHelper.requestPostMultipart("/auth/phone/signup",
                new String[] { "phone", phone, "authcode", TestSupport.authCode(server, "+82:01012345678"), "name", "Mina", "password", "secret" },
                new String[] { "image" }, new String[] { "image/jpeg" }, new InputStream[] { null });

        final LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        type(login, R.id.idText, "010-1234-5678");
        type(login, R.id.passwordText, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A wrong password shows the server's refusal and stores no token; the same form then
        // succeeds with the right one.
        assertEquals("The phone number or the password is wrong.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("token", null));

        type(login, R.id.passwordText, "secret");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> login.isFinishing());
        assertSessionOpensRooms(login);
    }

    @Test
    public void phoneSignUpVerifiesTheCodeAndCreatesTheUserWithAPicture() throws Exception {
        String phone = APIHelper.encryptPhone("+82:010-5555-0000");
        JSONObject prepared = APIHelper.requestPost("/auth/phone/prepare", new String[] { "phone", phone });
        // The verify screen receives the server's timeout and the encrypted phone as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupVerifyActivity_.class)
                .putExtra("timeout", prepared.getInt("timeout")).putExtra("encryptedPhone", phone);
        final SignupVerifyActivity_ verify = Robolectric.buildActivity(SignupVerifyActivity_.class, intent).setup().get();
        TextView countdown = (TextView) verify.findViewById(R.id.authcodeTimeout);
        assertTrue(secondsLeft(countdown) >= 179);
        // Idling the main looper for 5 simulated seconds runs the countdown's ticks: at least 179
        // before and at most 175 after, a drop of at least 4.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(secondsLeft(countdown) <= 175);

        String firstCode = TestSupport.authCode(server, "+82:01055550000");
        type(verify, R.id.authcodeText, firstCode);
        // Resend clears the typed code, restarts the countdown and makes the server issue a new
        // code, so the first code no longer matches.
        verify.findViewById(R.id.resendAuthcodeButton).performClick();
        waitFor(() -> ((TextView) verify.findViewById(R.id.authcodeText)).length() == 0);
        assertTrue(secondsLeft(countdown) >= 179);
        assertFalse(firstCode.equals(TestSupport.authCode(server, "+82:01055550000")));

        type(verify, R.id.authcodeText, TestSupport.authCode(server, "+82:01055550000"));
        verify.findViewById(R.id.verifyAuthcodeButton).performClick();
        waitFor(() -> verify.isFinishing());
        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(SignupFinishActivity_.class.getName(), next.getComponent().getClassName());

        ActivityController<SignupFinishActivity_> controller = Robolectric.buildActivity(SignupFinishActivity_.class, next).setup().visible();
        final SignupFinishActivity_ finish = controller.get();
        // Counting logged requests shows that the too-short-name check rejects the form before
        // anything is sent.
        int requests = server.getLog().size();
        finish.findViewById(R.id.signupFinishButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(string(R.string.dialog_usernametooshort), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(requests, server.getLog().size());

        finish.findViewById(R.id.profileImage).performClick();
        // Choosing the gallery source starts ACTION_PICK for a result; the pick is answered with a
        // file URI to an 800x600 JPEG in the cache dir.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BaseActivityWithCamera.SOURCE_GALLERY);
        Intent pick = shadowOf(finish).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(TestSupport.jpeg(800, 600));
        }
        shadowOf(finish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Returning the pick makes the screen start the crop screen for a result; it is built from
        // that intent, selects, returns RESULT_OK, and that result is handed back with no data.
        Intent cropIntent = shadowOf(finish).getNextStartedActivityForResult().intent;
        ImageCropActivity_ crop = Robolectric.buildActivity(ImageCropActivity_.class, cropIntent).setup().visible().get();
        shadowOf(crop).clickMenuItem(R.id.action_select);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(finish).receiveResult(cropIntent, Activity.RESULT_OK, null);

        // The spaces around the name are trimmed before sending, so the server stores Jun.
        type(finish, R.id.newNameText, " Jun ");
        type(finish, R.id.newPasswordText, "secret");
        type(finish, R.id.newPasswordAgainText, "secret");
        finish.findViewById(R.id.signupFinishButton).performClick();
        waitFor(() -> finish.isFinishing());
        controller.pause();
        assertSessionOpensRooms(finish);

        // The picture uploaded after cropping is stored 640 wide, though the picked image was 800
        // wide.
        JSONObject profile = APIHelper.requestGet("/u/me", prefs.getString("token", null)).getJSONObject("profile");
        assertEquals("Jun", profile.getString("name"));
        assertEquals(640, profile.getJSONObject("image").getInt("width"));
    }
}

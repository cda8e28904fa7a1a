/*
 * Final step of phone signup: it collects a name, the password twice and an optional profile
 * image, and validates them locally. It then posts them together with encryptedPhone and authcode
 * as one multipart request. On success it stores the returned uid and token, opens RoomsActivity
 * and finishes itself. A failed check shows an alert and sends nothing.
 */
package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupFinishActivity extends BaseActivityWithCamera {
    TextView newNameText;
    TextView newPasswordText;
    TextView newPasswordAgainText;
    ImageView profileImage;
    Uri imageFile;
    String encryptedPhone;
    String authcode;

    /**
     * Name limits apply to the trimmed name; passwords are measured as typed.
     */
    public final int MIN_NAME_LEN = 1;
    public final int MAX_NAME_LEN = 20;
    public final int MIN_PASSWORD_LEN = 4;

    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setScreenView(R.layout.signupfinish);

        Shared.getMPMetrics(this).track("visit_signup", null);
    }

    public void initScreen () {
        setScreenTitle(R.string.signup);
        clickButtonWhenDone(newNameText, R.id.signupFinishButton);
        clickButtonWhenDone(newPasswordText, R.id.signupFinishButton);
        clickButtonWhenDone(newPasswordAgainText, R.id.signupFinishButton);
    }

    public void profileImageClicked () {
        openImageRetrieveMenu();
    }

    /**
     * Keeps the Uri so signup can open it as a stream later, and previews it at the view's current
     * width.
     */
    void onImageReceived (Uri file) {
        imageFile = file;
        fetchImageToImageView(file, profileImage, profileImage.getWidth());
    }

    public void signupFinishButtonClicked () {
        String name = newNameText.getText().toString().trim();
        String password = newPasswordText.getText().toString();
        String passwordAgain = newPasswordAgainText.getText().toString();
        // For example, a name of only spaces trims to length 0 and is too short, and 21 characters
        // is too long; a password "abc" fails the 4-character minimum even when both fields match.
        if (name.length() < MIN_NAME_LEN) {
            alert(R.string.dialog_usernametooshort);
        } else if (name.length() > MAX_NAME_LEN) {
            alert(R.string.dialog_usernametoolong);
        } else if (password.length() < MIN_PASSWORD_LEN || passwordAgain.length() < MIN_PASSWORD_LEN) {
            alert(R.string.dialog_passwordtooshort);
        } else if (! password.equals(passwordAgain)) {
            alert(R.string.dialog_passwordmismatch);
        } else {
            InputStream imgstream = null;
            // With no image chosen, a null stream is passed on. If a chosen image cannot be
            // opened, signup stops here without an alert from this method.
            if (imageFile != null) {
                imgstream = getImageStream(imageFile);
                if (imgstream == null) {
                    return;
                }
            }
            doSignup(name, password, imgstream);
        }
    }

    protected void doSignup (String name, String password, InputStream imageStream) {
        try {
            startProgress(R.string.dialog_signingup, false);
            // Text fields go as alternating name/value pairs; the single file part is named
            // "image" with type image/jpeg.
            JSONObject jobj =
                APIHelper.requestPostMultipart("/auth/phone/signup",
                                               new String[] { "phone", encryptedPhone,
                                                              "authcode", authcode,
                                                              "name", name, "password", password },
                                               new String[] { "image" }, 
                                               new String[] { "image/jpeg" }, 
                                               new InputStream[] { imageStream });
            endProgress();
            // A response missing "uid" or "token" throws JSONException before navigation, so the
            // screen stays open.
            uid = jobj.getString("uid");
            token = jobj.getString("token");
            startActivity(new Intent(this, RoomsActivity.class));
            finish();
        } catch (JSONException e) {
            handleJSONException(e);
        } catch (APIException e) {
            handleAPIException(e);
        } finally {
            endProgress();
        }
    }
}

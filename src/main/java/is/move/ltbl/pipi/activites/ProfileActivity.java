/*
 * Reads the profile uid from the intent's data path and then runs in one of two modes. With a
 * field extra it hosts only that field's editor fragment. Without one it shows six values, which
 * LoadProfileTask fetches on each resume and showProfile writes into the views and the shown
 * array. The values array doubles as the mode flag: it stays null in editor mode, which lets
 * onResume and onOptionsItemSelected tell the modes apart.
 */
package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.fragments.ProfileEditFragment;
import is.move.ltbl.pipi.fragments.ProfileEditGenderFragment;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen for "profile/<uid>". On my own profile each field opens its editor in another
 * instance of this screen, named by the "field" extra, because the editors finish their host when
 * they are done; the profile reloads on every resume.
 */
public class ProfileActivity extends BaseActivity {
    /**
     * Screen name reported to Shared.trackScreen.
     */
    private static final String TAG = ProfileActivity.class.getSimpleName();

    /** The fields in screen order: name, gender, school, grade, location, comment. */
    private static final int[] VALUE_IDS = { R.id.profileName, R.id.profileGender, R.id.profileSchool,
            R.id.profileGrade, R.id.profileLocation, R.id.profileComment };
    /**
     * TITLES, DESCS and CODES are parallel to VALUE_IDS. One index picks a field's view, editor
     * title, help text and request code, so all four arrays must keep the same order and length.
     */
    private static final int[] TITLES = { R.string.profile_name, R.string.profile_gender, R.string.profile_school,
            R.string.profile_grade, R.string.profile_location, R.string.profile_comment };
    private static final int[] DESCS = { R.string.profile_name_desc, R.string.profile_gender_desc, R.string.profile_school_desc,
            R.string.profile_grade_desc, R.string.profile_location_desc, R.string.profile_comment_desc };
    private static final int[] CODES = { ProfileEditFragment.REQ_CHANGE_NAME, ProfileEditGenderFragment.REQ_CHANGE_GENDER,
            ProfileEditFragment.REQ_CHANGE_SCHOOL, ProfileEditFragment.REQ_CHANGE_GRADE,
            ProfileEditFragment.REQ_CHANGE_LOCATION, ProfileEditFragment.REQ_CHANGE_COMMENT };
    /**
     * Index of gender in those arrays. That field alone gets the gender editor instead of the text
     * editor.
     */
    private static final int FIELD_GENDER = 1;

    String profileUid;
    ImageView profileImage;
    /** Null while this instance hosts an editor. */
    TextView[] values;
    /**
     * Starts as six nulls, so a tap before the first load passes a null value to the editor.
     * showProfile later replaces the whole array.
     */
    String[] shown = new String[VALUE_IDS.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Shared.trackScreen(app, TAG);
        setHomeAsUp();

        List<String> path = getIntent().getData().getPathSegments();
        // Only a two-segment path passes: profile/42, for example, gives profileUid 42. Paths such
        // as profile/42/x or user/42 alert and return with values still null, so onResume starts
        // no load.
        if (path.size() != 2 || !path.get(0).equals("profile")) {
            alert(R.string.dialog_badaccess, true);
            return;
        }
        profileUid = path.get(1);

        int field = getIntent().getIntExtra("field", -1);
        // The index must lie in 0..5. A larger one would run past the end of the arrays.
        if (field >= 0) {
            String title = getString(TITLES[field]);
            String value = getIntent().getStringExtra("value");
            String desc = getString(DESCS[field]);
            Fragment editor = field == FIELD_GENDER
                    ? ProfileEditGenderFragment.newInstance(CODES[field], title, value, desc)
                    : ProfileEditFragment.newInstance(CODES[field], title, value, desc);
            // On recreation the fragment manager restores the editor itself, so adding it again
            // would stack a second copy. In that case the fresh fragment built above is simply
            // dropped.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor).commit();
            }
            return;
        }

        setContentView(R.layout.profile);
        setTitle(R.string.profile);
        profileImage = (ImageView) findViewById(R.id.profileImage);
        values = new TextView[VALUE_IDS.length];
        // uid is the signed-in user's id from the base class. Click listeners are attached only
        // when it matches the profile being shown.
        boolean mine = profileUid.equals(uid);
        for (int i = 0; i < VALUE_IDS.length; i++) {
            values[i] = (TextView) findViewById(VALUE_IDS[i]);
            if (mine) {
                final int edited = i;
                values[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, tapping the school value sends field 2 and the school text
                        // last shown, so the editor opens on the current value.
                        Intent editor = getNextIntent("profile/" + profileUid);
                        editor.putExtra("field", edited);
                        editor.putExtra("value", shown[edited]);
                        startActivity(editor);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Editor mode has no views to fill, so only profile mode loads. Reloading on resume shows
        // edits saved by an editor instance once it closes.
        if (values != null) {
            new LoadProfileTask().execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // While an editor is shown, its fragment handles home and save.
        if (values != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProfile(User user) throws JSONException {
        if (user.getImage() == null) {
            profileImage.setImageResource(R.drawable.default_profile);
        } else {
            fetchImageToImageView(user.getImage(), profileImage);
        }
        // The order must follow VALUE_IDS: the name slot gets getDisplayName and the grade slot
        // gets getScore.
        shown = new String[] { getDisplayName(user), user.getGender(), user.getSchool(), user.getScore(),
                user.getLocal(), user.getSignature() };
        for (int i = 0; i < values.length; i++) {
            values[i].setText(shown[i]);
        }
    }

    /**
     * Reads my profile from "/u/me" and anyone else's from "/u/<uid>"; a failure closes the screen
     * after its alert.
     */
    class LoadProfileTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Runs off the main thread. On an APIException it returns null, so onPostExecute
                // draws nothing.
                return APIHelper.requestGet(profileUid.equals(uid) ? "/u/me" : "/u/" + profileUid, token);
            } catch (APIException e) {
                handleAPIException(e, true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            if (jsonResponse != null) {
                try {
                    // Runs on the main thread, so showProfile can set views. A parse failure goes
                    // to handleJSONException with the same true flag that API failures use.
                    showProfile(User.fromJSON(jsonResponse));
                } catch (JSONException e) {
                    handleJSONException(e, true);
                }
            }
        }
    }
}

/*
 * Shows the room list with a custom action-bar header that holds settings, profile and member-list
 * buttons, and keeps the header's profile picture current. onCreate registers for push messages
 * and looks up the RoomsFragment in the inflated layout. onCreateOptionsMenu installs the header
 * view, and initCustomMenuView binds its buttons. Each onResume starts a LoadProfileTask, which
 * fetches the current user's profile in the background and, back on the UI thread, reloads the
 * header image only when it differs from the one in the field user, the profile kept from the
 * previous fetch.
 */
package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.google.android.gcm.GCMRegistrar;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.fragments.RoomsFragment;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.views.widgets.RoundedCornerImageView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomsActivity extends BaseActivityWithSidebar {
    private static final String TAG = RoomsActivity.class.getSimpleName();
    private FragmentManager mFragmentManager;
    private RoomsFragment mRoomsFragment;
    /**
     * Last profile loaded by LoadProfileTask; null until the first successful fetch, which forces
     * the first image load.
     */
    User user;

    ImageView menu_members;
    RoundedCornerImageView menu_profile;
    LinearLayout menu_profile_pane;
    ImageView menu_setting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Shared.trackScreen(app, TAG);
        // Logged in from here on: the push token reaches the server through onRegistered.
        GCMRegistrar.register(this, Shared.GCM_SENDER);
        setContentView(R.layout.activity_rooms);

        mFragmentManager = getSupportFragmentManager();
        mRoomsFragment = (RoomsFragment) mFragmentManager.findFragmentById(R.id.memberList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.menu_room_list);
        initCustomMenuView(actionbar.getCustomView());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // uid is only checked for null in the task; when it is null the task returns null and the
        // header stays unchanged.
        new LoadProfileTask().execute(uid);
    }

    /**
     * Sets the header widget fields; loadingMenuItemProfile reads menu_profile, so it relies on
     * this having run from onCreateOptionsMenu first.
     */
    public void initCustomMenuView(View view) {
        menu_setting = (ImageView) view.findViewById(R.id.menu_setting);
        menu_profile = (RoundedCornerImageView) view.findViewById(R.id.menu_profile);
        menu_members = (ImageView) view.findViewById(R.id.menu_members);
        menu_profile_pane = (LinearLayout) view.findViewById(R.id.menu_profile_pane);
        menu_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RoomsActivity.this, Shared.getWrappedClass(SettingsActivity.class)));
            }
        });

        menu_profile_pane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the current user's own profile through the "profile/" path plus uid.
                startActivity(getNextIntent("profile/" + uid));
            }
        });

        menu_members.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RoomsActivity.this, MemberListActivity.class));
            }
        });
    }

    /**
     * A profile without an image gets the bundled default drawable; otherwise the image is fetched
     * into the rounded header view.
     */
    public void loadingMenuItemProfile(User user) {
        if (user.getImage() == null) {
            menu_profile.setImageResource(R.drawable.default_profile);
        } else {
            try {
                fetchImageToImageView(user.getImage(), menu_profile);
            } catch (JSONException e) {
                handleJSONException(e);
            }
        }
    }

    class LoadProfileTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonResponse = null;
            String uid = params[0];

            if (uid != null) {

                try {

                    // The request always targets "/u/me" with the session token; uid only gates
                    // whether the call is made.
                    jsonResponse = APIHelper.requestGet("/u/me", token);

                } catch (APIException e) {
                    handleAPIException(e, true);
                }
            }

            return jsonResponse;
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            super.onPostExecute(jsonResponse);

            if (jsonResponse != null) {

                try {

                    User newUser = User.fromJSON(jsonResponse);
                    // Objects.equals treats two null images as equal, so the image is reloaded
                    // only on the first fetch or on a real change. For example, if a later resume
                    // returns the same image, the reload is skipped.
                    if (user == null || !Objects.equals(newUser.getImage(), user.getImage())) {
                        loadingMenuItemProfile(newUser);
                    }

                    // Replaced even when the image is unchanged, so the next comparison uses the
                    // newest profile.
                    user = newUser;

                } catch (JSONException e) {
                    handleJSONException(e);
                } catch (NullPointerException e) {
                    // Also catches a null menu_profile when this runs before the options menu has
                    // created the header.
                    e.printStackTrace();
                }

            }
        }
    }
}

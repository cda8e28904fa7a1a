/*
 * Settings screen built from an array of MenuItem entries, each given a prebuilt row view in
 * onCreate and served by an inline BaseAdapter. Entries with menu id 0 are disabled section
 * headers; in development builds developmentMenuItems is appended after the regular items.
 * settingsMenuListClicked maps a row's menu id to its action: opening pages or other activities,
 * name and password dialogs, image upload, app-lock setup, toggling original-image saving, logout,
 * unregistering or switching the API server. Changes to lockPassword, saveOriginal and the API
 * base are persisted through storePreferences.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivityWithCamera {
    /**
     * Action ids chain by +1 from 1, so MENU_LOGOUT is 10 and MENU_UNREGISTER is 11; the last two
     * ids are set apart at 99 and 14. Id 0 marks a section header, so no action can use it.
     */
    private static final int MENU_NOTICE = 1;
    private static final int MENU_APPINFO = MENU_NOTICE + 1;
    private static final int MENU_CHANGE_USER_NAME = MENU_APPINFO + 1;
    private static final int MENU_CHANGE_USER_PASSWORD = MENU_CHANGE_USER_NAME + 1;
    private static final int MENU_CHANGE_USER_IMAGE = MENU_CHANGE_USER_PASSWORD + 1;
    private static final int MENU_ALBUM_SETTINGS = MENU_CHANGE_USER_IMAGE + 1;
    private static final int MENU_APP_LOCK_SETTINGS = MENU_ALBUM_SETTINGS + 1;
    private static final int MENU_NOTIFICATION_SETTINGS = MENU_APP_LOCK_SETTINGS + 1;
    private static final int MENU_SAVE_ORIGINAL = MENU_NOTIFICATION_SETTINGS + 1;

    private static final int MENU_LOGOUT = MENU_SAVE_ORIGINAL + 1;
    private static final int MENU_UNREGISTER = MENU_LOGOUT + 1;
    private static final int MENU_SWITCH_API_SERVER = 99;
    private static final int MENU_PROFILE_SETTING = 14;

    private static final String TAG = "SettingsActivity";

    BaseAdapter settingsMenuAdapter;
    ListView settingsMenuList;

    /**
     * Array order is the on-screen order; entries with menu 0 are section headers.
     */
    private MenuItem[] menuItems = {
            new MenuItem(R.string.section_personalinfo, 0),
            new MenuItem(R.string.gotoprofile, MENU_PROFILE_SETTING),
	        new MenuItem(R.string.section_miscellaneoussettings, 0),
            new MenuItem(R.string.logout, MENU_LOGOUT),
    };

    /**
     * Empty, so in development builds the merged array has the same 4 entries as menuItems.
     */
    private MenuItem[] developmentMenuItems = new MenuItem[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Shared.trackScreen(this.app, TAG);

	setContentView(R.layout.settings);

        if (app.isDevelopmentVersion()) {
            // Copies the regular items first, then the development items at offset
            // menuItems.length; for example, 4 regular plus 2 development items would fill indexes
            // 0–3, then 4–5.
            MenuItem[] newItems = new MenuItem[menuItems.length + developmentMenuItems.length];
            int i;
            for(i = 0; i < menuItems.length; ++i)
                newItems[i] = menuItems[i];
            for(i = 0; i < developmentMenuItems.length; ++i)
                newItems[menuItems.length + i] = developmentMenuItems[i];
            menuItems = newItems;
        }
        
        // initialize settings menu
        for (MenuItem item : menuItems) {
            View view;
            TextView text;

            if (item.menu == 0) { // section header
                // Inflated against the list for its layout params, but not attached, because the
                // adapter supplies the view.
                text = (TextView)getLayoutInflater().inflate(R.layout.listsectionheader, settingsMenuList, false);
                view = text;
            } else if (item.menu == MENU_SAVE_ORIGINAL) { // flippable option
                CheckedTextView ctext = (CheckedTextView)getLayoutInflater().inflate(R.layout.simple_list_item_checked, settingsMenuList, false);
                view = ctext;
                text = ctext;
		ctext.setChecked(saveOriginal);
            } else if (item.menu == MENU_APPINFO) {
                String versionstring = getString(R.string.appinfoversion, Shared.getAppVersion(this));
                view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, settingsMenuList, false);
                TextView vtext = (TextView)view.findViewById(android.R.id.text2);
                vtext.setText(versionstring);
                text = (TextView)view.findViewById(android.R.id.text1);
            } else {
                text = (TextView)getLayoutInflater().inflate(android.R.layout.simple_list_item_1, settingsMenuList, false);
                view = text;
            }

            // A literal title takes precedence; otherwise the string resource in titleId is used.
            if (item.title != null) {
                text.setText(item.title);
            } else {
                text.setText(item.titleId);
            }

            item.view = view;
        }
        
        settingsMenuAdapter = new BaseAdapter() {
                // Returns the action id rather than the MenuItem itself.
                public Object getItem (int position) {
                    return menuItems[position].menu;
                }
                public long getItemId (int position) {
                    return 0L;
                }
                public int getCount () {
                    return menuItems.length;
                }
                // Ignores convertView and always returns the prebuilt row for this position.
                public View getView (int position, View convertView, ViewGroup parent) {
                    return menuItems[position].view;
                }
                // Header rows (menu 0) are disabled, so they cannot be tapped.
                public boolean isEnabled (int position) {
                    return (menuItems[position].menu != 0);
                }
            };
        
        settingsMenuList.setAdapter(settingsMenuAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setHomeAsUp();
        setTitle(R.string.settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	boolean handled;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
	    handled = true;
            break;

        default:
            handled =  super.onOptionsItemSelected(item);
            break;
        }

	return handled;
    }

    /**
     * One settings row: a literal title or a string resource id, the action id (0 for a header),
     * and the row view filled in by onCreate. Each constructor sets exactly one of title and
     * titleId.
     */
    protected static class MenuItem {
        public String title;
        public int titleId;
        public int menu;
        public View view;
        
        public MenuItem (String title, int menu) {
            this.title = title;
            this.titleId = 0;
            this.menu = menu;
            this.view = null;
        }

        public MenuItem (int titleId, int menu) {
            this.title = null;
            this.titleId = titleId;
            this.menu = menu;
            this.view = null;
        }
    };

    /**
     * position indexes menuItems in adapter order; header ids and any id without a case fall
     * through to default and do nothing.
     */
    public void settingsMenuListClicked (int position) {
        MenuItem item = menuItems[position];
        switch (item.menu) {
        case MENU_NOTICE:
            openNotice();
            break;
        case MENU_APPINFO:
            openAppInfo();
            break;
        case MENU_CHANGE_USER_NAME:
            changeUserName();
            break;
        case MENU_CHANGE_USER_PASSWORD:
            changeUserPassword();
            break;
        case MENU_CHANGE_USER_IMAGE:
            changeUserImage();
            break;
        case MENU_ALBUM_SETTINGS:
            albumSettings();
            break;
        case MENU_APP_LOCK_SETTINGS:
            lockOrUnlockApp();
            break;
        case MENU_NOTIFICATION_SETTINGS:
            notificationSettings();
            break;
	case MENU_SAVE_ORIGINAL:
	    toggleSaveOriginal(item);
	    break;
        case MENU_LOGOUT:
            logout();
            break;
        case MENU_UNREGISTER:
            unregister();
            break;
        case MENU_SWITCH_API_SERVER:
            switchAPIServer();
            break;
        case MENU_PROFILE_SETTING:
                profileSetting();
                break;
        default:
            break;
        }
    }
    

    /**
     * Opens the notice page inside WebPageActivity, passing the address as ACTION_VIEW data with
     * an explicit target class.
     */
    void openNotice () {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://dev.chatapp.example:5000/notice"), this, Shared.getWrappedClass(WebPageActivity.class)));
    }

    void openAppInfo () {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dev.chatapp.example:5000/license/android"), this, Shared.getWrappedClass(WebPageActivity.class)));
    }

    /**
     * Opens the profile screen for the logged-in uid.
     */
    protected void profileSetting() {
        Intent intent = getNextIntent("profile/" + uid);
        startActivity(intent);
    }

    /**
     * Fetches the current profile, caches its "profile" object and pre-fills the rename dialog
     * with the current name; a failed request or missing key is handed to the matching handler and
     * no dialog opens.
     */
    protected void changeUserName () {
        try {
            JSONObject profile = APIHelper.requestGet("/u/me", token);
            profile = profile.getJSONObject("profile");
            app.setCachedProfile(profile);
            String name = profile.getString("name");
            changeUserNameForm(name);
        } catch (APIException e) {
            handleAPIException(e);
        } catch (JSONException e) {
            handleJSONException(e);
        }
    }

    protected void changeUserNameForm (String name) {
        View newUserNameDialogView = LayoutInflater.from(this).inflate(R.layout.settingsnewusername, (ViewGroup)findViewById(R.id.newUserNameDialog));
        final TextView newUserNameText = (TextView)newUserNameDialogView.findViewById(R.id.newUserNameText);
        newUserNameText.setText(name);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(newUserNameDialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int which) {
                    // The field's text at the moment OK is pressed is sent unchanged, without
                    // trimming or a length check.
                    changeUserNameTo(newUserNameText.getText().toString());
                }
            });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int which) {
                }
            });
        builder.create().show();
    }

    /**
     * The cached profile is cleared before the request, so later reads refetch it. The finally
     * block ends the progress indicator even when the call throws.
     */
    public void changeUserNameTo (String newname) {
        try {
            startProgress(R.string.dialog_changingusername);
            app.setCachedProfile(null);
            APIHelper.changeMyName(newname, token);
            endProgress();
            toastAlert(R.string.dialog_changedusername);
        } catch (APIException e) {
            handleAPIException(e);
        } finally {
            endProgress();
        }
    }

    protected void changeUserPassword () {
        View newUserPasswordDialogView = LayoutInflater.from(this).inflate(R.layout.settingsnewuserpassword, (ViewGroup)findViewById(R.id.newUserPasswordDialog));
        final TextView newUserPasswordText = (TextView)newUserPasswordDialogView.findViewById(R.id.newUserPasswordText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(newUserPasswordDialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int which) {
                    changeUserPasswordTo(newUserPasswordText.getText().toString());
                }
            });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int which) {
                }
            });
        builder.create().show();
    }

    /**
     * Same flow as changeUserNameTo, except that no profile cache is cleared.
     */
    public void changeUserPasswordTo (String newpassword) {
        try {
            startProgress(R.string.dialog_changingpassword);
            APIHelper.changeMyPassword(newpassword, token);
            endProgress();
            toastAlert(R.string.dialog_changedpassword);
        } catch (APIException e) {
            handleAPIException(e);
        } finally {
            endProgress();
        }
    }

    protected void changeUserImage () {
        openImageRetrieveMenu();
    }

    /**
     * Callback for a picked or captured image; it uploads that image as the new profile picture.
     */
    protected void onImageReceived (Uri file) {
        changeUserImageTo(file);
    }

    /**
     * When the image cannot be opened as a stream, nothing happens: no progress indicator and no
     * request.
     */
    protected void changeUserImageTo (Uri newimage) {
        InputStream in = getImageStream(newimage);
        if (in != null) {
            try {
                startProgress(R.string.dialog_changinguserimage);
                app.setCachedProfile(null);
                APIHelper.changeMyImageTo(in, token);
                endProgress();
                toastAlert(R.string.dialog_changeduserimage);
            } catch (APIException e) {
                handleAPIException(e);
            } finally {
                endProgress();
            }
        }
    }

    protected void albumSettings () {
        startActivity(getNextIntentFromClass(AlbumSettingsActivity.class));
    }

    /**
     * Without a lock password this goes straight to lock setup. Otherwise a list offers setup
     * again (choice 0) or removal (choice 1), which clears the password, persists it and confirms
     * with a toast.
     */
    protected void lockOrUnlockApp () {
        if (lockPassword == null) {
            startActivity(getNextIntentFromClass(AppLockActivity.class));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.configureapplock);
            builder.setItems(R.array.applockmenu, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialogInterface, int selection) {
                        if (selection == 0) {
                            startActivity(getNextIntentFromClass(AppLockActivity.class));
                        } else if (selection == 1) {
                            lockPassword = null;
                            storePreferences();
                            toastAlert(R.string.dialog_unlockedapp);
                        }
                    }
                });
            hideSoftKeyboard();
            builder.create().show();
        }
    }


    protected void notificationSettings () {
        startActivity(getNextIntentFromClass(NotificationSettingsActivity.class));
    }

    /**
     * Flips the flag, persists it and updates the checkbox built in onCreate. The cast holds only
     * for the MENU_SAVE_ORIGINAL row, the only one given a CheckedTextView.
     */
    protected void toggleSaveOriginal (MenuItem item) {
        saveOriginal = !saveOriginal;
	storePreferences();
	CheckedTextView view = (CheckedTextView)item.view;
	view.setChecked(saveOriginal);
	if (saveOriginal) {
	    toastAlert(R.string.dialog_willsaveoriginal, Toast.LENGTH_SHORT);
	} else {
	    toastAlert(R.string.dialog_willnotsaveoriginal, Toast.LENGTH_SHORT);
	}
    }

    /**
     * Only the confirm button runs doUnregister; cancel passes a null listener, so it only closes
     * the dialog.
     */
    protected void unregister () {
        AlertDialog alert = commonViews.createConfirmationDialog(getText(R.string.dialog_unregistrationconfirmation),
                                                           getText(R.string.dialog_proceedunregistration),
                                                           getText(R.string.confirmunregistration),
                                                           getText(android.R.string.cancel),
                                                           new DialogInterface.OnClickListener() {
                                                                   public void onClick (DialogInterface dialog, int which) {
                                                                       doUnregister();
                                                                   }
                                                               },
                                                           null);
        hideSoftKeyboard();
        alert.show();
    }

    /**
     * On an API failure, finally ends progress and then the method returns without logging out;
     * logout runs only after a successful unregistration.
     */
    protected void doUnregister () {
        try {
            startProgress(R.string.dialog_unregistering);
            APIHelper.doUnregister(token);
        } catch (APIException e) {
            handleAPIException(e);
            return;
        } finally {
            endProgress();
        }
        logout();
    }

    /**
     * The chosen entry becomes the API base and is persisted. The user is then logged out, so the
     * next session starts against the new server.
     */
    protected void switchAPIServer() {
        final CharSequence[] servers = { "http://staging.chatapp.example:5000/v1",
                                         "http://office.maker.example:9990/v1",
                                         "http://dev.chatapp.example:5000/v1" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(servers, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int item) {
                    APIHelper.setAPIBase(servers[item].toString());
                    storePreferences();
                    logout();
                }
            });
        builder.create().show();
    }
}

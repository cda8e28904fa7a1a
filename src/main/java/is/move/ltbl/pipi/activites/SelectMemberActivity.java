/*
 * Screen for picking a member: it shows the member-selection layout with a back arrow in the
 * action bar. Tapping home finishes the activity, and every other menu item is handed to the base
 * class.
 */
package is.move.ltbl.pipi.activites;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.Shared;

public class SelectMemberActivity extends BaseActivityWithSidebar {
    private static final String TAG = SelectMemberActivity.class.getSimpleName();

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Shared.trackScreen(app, TAG);

        setHomeAsUp();

        setTitle(R.string.select_member);
        setContentView(R.layout.select_member_activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// true for the home arrow, which is consumed here; otherwise whatever the base class reports.
	boolean handled;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
	    handled = true;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

	return handled;
    }
};

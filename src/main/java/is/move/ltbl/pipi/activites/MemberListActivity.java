/*
 * Shows the member_list_activity layout inside the sidebar-enabled base activity. The title and up
 * navigation are set when the options menu is built, and the home item finishes the screen.
 */
package is.move.ltbl.pipi.activites;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;

public class MemberListActivity extends BaseActivityWithSidebar {
	private static final String TAG = "MemberListActivity";
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
        setContentView(R.layout.member_list_activity);
	}
	
	/**
	 * Title and home-as-up are applied every time the options menu is created.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		setHomeAsUp();
		setTitle(R.string.inviteothers);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		 boolean result = true;
	        switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	        }
	        return result;
	}
}

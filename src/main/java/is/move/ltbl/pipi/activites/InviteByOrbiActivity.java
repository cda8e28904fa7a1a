/*
 * Sends an invitation for the text typed into userIminEditText. userIminButtonClicked reads the
 * field and passes it to progressInviteOfImin, which posts it as the "imin" parameter with the
 * session token and then shows a success toast or the API error. The action bar's home item closes
 * the screen.
 */
package is.move.ltbl.pipi.activites;

import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;

public class InviteByOrbiActivity extends BaseActivity {
  private static final String TAG = "InviteByOrbiActivity";
	
  EditText userIminEditText;
  	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
        setContentView(R.layout.invite_orbi);
		initView();
	}
	
	public void initView() {
		setHomeAsUp();
		setTitle(R.string.inviteByOrbi);		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the home item is handled here; every other item goes to the superclass and its result
	 * is returned.
	 */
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
	
	protected void userIminButtonClicked() {
		String imin = userIminEditText.getText().toString();
		progressInviteOfImin(imin);
	}
	
	 /**
	  * The progress dialog ends on both paths, and the success toast appears only when the post
	  * returns without throwing.
	  */
	 protected void progressInviteOfImin(String imin) {
	      startProgress("상대에게 초대메세지를 보내는중...");
	      try {
	        APIHelper.requestPost("/g/1234/invite_orbi", new String[] {
	            "imin", imin,
	        }, token);
	        toastAlert("성공적으로 보냈습니다.");

	      } catch (APIException e) {
	        handleAPIException(e);
	      }
	      endProgress();
	    }
}

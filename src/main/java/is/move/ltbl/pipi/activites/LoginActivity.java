package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Spinner;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Country;
import is.move.ltbl.pipi.utils.ViewHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{
  private static final String TAG = "LoginActivity";
  
  TextView idText;
  TextView passwordText;
  Spinner countrySpinner;
  
  String myPhoneNumber;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    getSupportActionBar().hide();
    
    Intent intent = getIntent();
    
    // A non-null inherited uid means a session already exists, so the login screen is skipped
    // entirely.
    if (uid != null)
    {
      // If already logged in
      startActivity(new Intent(this, RoomsActivity.class));
      finish();
    }
    else if (intent != null)
    {
      // No login information
      Uri uri = intent.getData();
      // Only roomie-scheme links are tried; if handleRoomieScheme returns false, execution falls
      // through and the login form is shown.
      if (uri != null && uri.getScheme().equals("roomie"))
      {
        if (handleRoomieScheme(uri))
        {
          // invoked from roomie://
          return;
        }
      }
    }
    setScreenView(R.layout.login);
  }
  
  public void initScreen()
  {
    setScreenTitle(R.string.login);
    
    ViewHelper.initCountrySpinner(this, countrySpinner);
    
    focusViewOnNext(idText, R.id.passwordText);
    clickButtonWhenDone(passwordText, R.id.loginButton);
    
    // Suggest user's phone number to idText
    myPhoneNumber = getPhoneNumber();
    // The id field is prefilled only when the device reports a phone number; otherwise it is left
    // as the layout gives it.
    if (myPhoneNumber != null)
    {
      idText.setText(myPhoneNumber);
    }
  }
  
  public void loginButtonClicked()
  {
    // With no ICC on the selected country, the prefix comes from APIHelper.getMCCPrefix; otherwise
    // icc "82" gives "+82:", so phone "1012345678" is encrypted as "+82:1012345678". defaultICC is
    // updated even when icc is null.
    String icc = ((Country) countrySpinner.getSelectedItem()).getICC();
    String prefix = null;
    if (icc == null)
    {
      prefix = APIHelper.getMCCPrefix(this);
    }
    else
    {
      prefix = "+" + icc + ":";
    }
    defaultICC = icc;
    
    String phone = idText.getText().toString();
    String encrypted_phone = APIHelper.encryptPhone(prefix + phone);
    String password = passwordText.getText().toString();
    
    loginProcess(encrypted_phone, password);
  }
  
  /**
   * Both uid and token must be in the response; if either is missing, getString throws a
   * JSONException and the method returns, so loginSuccess only ever receives both values.
   */
  protected void loginProcess(String encrypted_phone, String password)
  {
    String uid, token;
    try
    {
      startProgress(R.string.dialog_loggingin, false);
      
      JSONObject result = APIHelper.requestPost("/auth/phone", new String[] {
          "phone", encrypted_phone, "password", password
      });
      
      endProgress();
      
      uid = result.getString("uid");
      token = result.getString("token");
    }
    catch (APIException e)
    {
      handleAPIException(e);
      return;
    }
    catch (JSONException e)
    {
      handleJSONException(e);
      return;
    }
    finally
    {
      endProgress();
    }
    loginSuccess(uid, token);
  }
  
  public void findPassword()
  {
  }
  
  /**
   * Credentials are stored before RoomsActivity starts, and this activity finishes last.
   */
  protected void loginSuccess(String uid, String token)
  {
    this.uid = uid;
    this.token = token;
    storePreferences();
    
    Intent intent = new Intent(CLEAR_ACTIVITY_STACK);
    
    startActivity(new Intent(this, RoomsActivity.class));
    
    sendBroadcast(intent);
    
    finish();
  }
  
  ///// For URL handling
  
  protected boolean handleRoomieScheme(Uri uri)
  {
    Log.d(TAG, "handleRoomieScheme");
    
    String command = uri.getHost();
    if (command.equals("login"))
    {
      String uid = uri.getQueryParameter("uid");
      String token = uri.getQueryParameter("token");
      if (uid != null && token != null)
      {
        loginSuccess(uid, token);
        return true;
      }
      else
      {
        toastAlert(R.string.dialog_unexpectederror);
      }
    }
    return false;
  }
}

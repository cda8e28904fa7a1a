/*
 * Sends a signed-in user straight to the rooms screen and otherwise shows the API server's login
 * page in a WebView. Page loads toggle a progress bar, and a load error swaps it for a refresh
 * layout whose click reloads the page. Every link the page follows goes through
 * shouldOverrideUrlLoading, which hands app: and roomie: URLs to other activities through intents
 * and loads any other URL in the same WebView.
 */
package is.move.ltbl.pipi.activites;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

public class SignupPrepareActivity extends BaseActivity {
	private static final String TAG = SignupPrepareActivity.class.getSimpleName();

	WebView webView;
	ProgressBar progress;
	LinearLayout refreshLayout;

	/* life cycle */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// finish() does not end this method, so the action bar setup and the tracking call below
		// also run for a signed-in user.
		if(uid != null){
			startActivity(new Intent(this, RoomsActivity.class));
			finish();
		}else if (!Shared.getPreferences(this).getBoolean("hadCreateHelperActivity", false)) {
			startActivity(getNextIntentFromClass(HelpActivity.class));
		}
		actionbar.setDisplayShowHomeEnabled(false);
		Shared.getMPMetrics(this).track("visit_signup_phone", null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initScreen() {
		setTitle(R.string.login);
		// Each callback uses progress and refreshLayout, so those views must be bound before
		// initScreen runs.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				return SignupPrepareActivity.this.shouldOverrideUrlLoading(webView, url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progress.setVisibility(View.VISIBLE);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				progress.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.loadUrl(APIHelper.apiBase + "/auth/orbi");
		// Removes every cookie held by the shared CookieManager, for all sites and not only the
		// API host.
		clearCookie();
	}

	public void refreshLayoutClicked(){
		webView.reload();
		refreshLayout.setVisibility(View.GONE);
	}
	
	protected void clearCookie() {
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// Every URL counts as handled except one with no scheme, which the WebView then loads on
		// its own.
		boolean	consumed = true;
		if (scheme == null) {
			consumed = false;
		} else if ("app".equals(scheme) && handleAppScheme(uri)) {
		} else if ("roomie".equals(scheme) && handleRoomieScheme(uri)) {
		} else {
			webView.loadUrl(url);
		}
		return consumed;	
	}
	
	protected boolean handleAppScheme(Uri uri) {
		String host = uri.getHost();
		if(host == null){
			return false;
		}
		Intent intent;
		if (uri.getPath() == null || uri.getPath().equals("")) {         
			intent = getPackageManager().getLaunchIntentForPackage(host);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		// A failed start, such as no activity matching the intent, shows a toast instead of
		// crashing, and the URL is still reported as handled.
		try{
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "링크를 열지 못했습니다.", Toast.LENGTH_LONG).show();
		}
		return true;
	}
	
	protected boolean handleRoomieScheme(Uri uri) {
		Log.d(TAG, "handleRoomieScheme");
		// Only the login host is acted on, but true comes back for every host, so a roomie: URL is
		// never loaded in the WebView.
		if ("login".equals(uri.getHost())) {
			loginType = "roomie";
			Intent intent= new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		return true;
	}
}

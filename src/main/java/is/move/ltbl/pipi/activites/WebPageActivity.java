/*
 * Loads the URL from the launching intent's data into a WebView with JavaScript on and file access
 * off, and uses each page's title as the screen title. A progress dialog runs for every page load,
 * and Back steps through the WebView history before leaving the activity.
 */
package is.move.ltbl.pipi.activites;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;

public class WebPageActivity extends BaseActivity {
	WebView webView;
	boolean firstLoadDone = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage);
		setHomeAsUp();
		setTitle("");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem){
		int itemId = menuitem.getItemId();
		switch (itemId){
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(menuitem);
		}
	}
	
	void loadPage() {
		webView.setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(WebView view, String title) {
				setTitle(title);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The second argument is true only until the first page has finished, then false
				// for later navigations.
				startProgress(R.string.noticeloading, !firstLoadDone);
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				endProgress();
				firstLoadDone = true;
			}
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This covers both http and https. Returning false for other schemes leaves them
				// to the WebView's default handling.
				if (url.startsWith("http")) {
					view.loadUrl(url);
					return true;
				}
				return false;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadUrl(getIntent().getDataString());
	}
	
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}

/*
 * Shows a server page in a WebView inside a secured, title-less window, with a close button that
 * finishes the screen. onCreate installs a chrome client that answers JavaScript alert and confirm
 * with native dialogs, plus a client that keeps followed links in the same view. It turns
 * JavaScript on and caching off before loading the URL that pageUrl returns. pageUrl is protected,
 * so a subclass can reuse the same setup for another address.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;

public class Activi_NoticeList extends Activity {

	 SharedPreferences pref;

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.s_activi_noticelist);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		 pref = PreferenceManager.getDefaultSharedPreferences(this);

	

		RelativeLayout close_btn = (RelativeLayout)findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();			
				
			}
		});

		WebView wbNotice = (WebView)findViewById(R.id.wb_notice);
		
		WebSettings wSet = wbNotice.getSettings();

		wbNotice.setWebChromeClient(new WebChromeClient() {
			
		

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Returning true tells WebView the app shows the alert itself. The page's script
				// stays paused until result.confirm runs, so the dialog cannot be cancelled and OK
				// is the only way out.
				new AlertDialog.Builder(view.getContext())
						.setTitle("알림")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			};

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				// OK maps to result.confirm, so the page's confirm returns true, and cancel maps
				// to result.cancel, so it returns false. Disabling cancel ensures one of the two
				// always runs.
				new AlertDialog.Builder(view.getContext()).setTitle("알림")
						.setMessage(message)
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton("취소",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).setCancelable(false).create().show();
				return true;
			};

			

		});
			wbNotice.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Followed links load in this same WebView, keeping navigation inside the screen
				// instead of handing it to an external browser.
				view.loadUrl(url);
				return false;
			}

			
		});
		
		
		// JavaScript must be on for the page's alert and confirm calls to reach the chrome client
		// above.
		wSet.setJavaScriptEnabled(true);
		wSet.setBuiltInZoomControls(false);

		wSet.setAppCacheEnabled(false);
	
	    wSet.setDatabaseEnabled(false);
	    wSet.setDomStorageEnabled(false);
	    
	    // With app cache, database and DOM storage off and LOAD_NO_CACHE set, every opening
	    // fetches the page from the network and keeps no web storage.
	    wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    


	    
	    // The clients and settings are all in place before this load, so the first page already
	    // uses them.
	    wbNotice.loadUrl(pageUrl());

	
	}

	/** The page to show; the info and customer center screens name their own. */
	protected String pageUrl() {
		// Joins IMAGE_URL, a fixed path and action, the GUBUN app code and the idx stored in
		// default SharedPreferences into one query string.
		return Global_Data.IMAGE_URL + "page_gongji/?action=webgongji" + "&appgubun=" + Global_Data.GUBUN + "&useridx=" + pref.getString("idx", "");
	}

	

}

/*
 * Shows the signed-in user's account page from the server in a full-screen WebView that closes on
 * the close button. onCreate connects the view before loading anything. Page JavaScript alert and
 * confirm calls become native dialogs, and link navigation stays inside the view. Caches and
 * storage are turned off. The page URL is built from Global_Data values and the stored "idx"
 * preference.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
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

public class Activi_RequestAccountTransfer extends Activity {

	@Override
	public void onResume() {
		super.onResume();

	}

	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_activi_requestaccounttransfer);
		// FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		((RelativeLayout) this.findViewById(R.id.close_btn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();

					}

				});

		final WebView wv = (WebView) findViewById(R.id.account_webview);
		WebSettings set = wv.getSettings();
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The page's script waits until the JsResult is resolved. Because the dialog
				// cannot be cancelled, the only way out is OK, which calls confirm(). Returning
				// true tells the WebView that the app has shown the dialog itself.
				new AlertDialog.Builder(view.getContext())
						.setTitle("알림")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				// OK resolves the page's confirm() call as true through result.confirm(), and
				// cancel resolves it as false through result.cancel(). Neither the back key nor an
				// outside tap can dismiss it.
				new AlertDialog.Builder(view.getContext())
						.setTitle("알림")
						.setMessage(message)
						.setPositiveButton("확인",
								new AlertDialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton("취소",
								new AlertDialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).setCancelable(false).create().show();
				return true;
			}

		});
		wv.setWebViewClient(new WebViewClient() {
			// Each link the page opens is loaded into this same WebView rather than being handed
			// to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		// JavaScript must be on for the alert and confirm hooks to matter. With caching and DOM or
		// database storage off, each visit fetches the page fresh and keeps nothing between
		// visits.
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(false);
		set.setAppCacheEnabled(false);
		set.setDatabaseEnabled(false);
		set.setDomStorageEnabled(false);
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The query carries GUBUN and the stored user index; if "idx" was never saved, useridx is
		// sent empty. For example, idx "42" gives a URL ending in "&useridx=42".
		wv.loadUrl(Global_Data.IMAGE_URL
				+ "page_bill_mypage/?action=webmybill&appgubun="
				+ Global_Data.GUBUN + "&" + "useridx="
				+ pref.getString("idx", ""));

	}

}

/*
 * Shows a dialog holding a WebView that loads the server's bill page for the stored user idx, and
 * lets that page report the chosen in-app item back through a JavaScript bridge named "android".
 * Bridge calls are posted to handler and act only while the WebView is still on the bill page's
 * host. A chosen item, or a skip, is written to the "inappitem" preference and closes the dialog;
 * the cancel button closes it without writing anything.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;

public class Popup_InappOnce extends Dialog {
	final Context context;
	WebView payment_webview;
	SharedPreferences pref;
	Handler handler = new Handler();
	/**
	 * Last item passed in by getPaymentItem; it stays empty until then, and is the value a skip
	 * saves.
	 */
	String item = "";
	public Popup_InappOnce(final Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_popup_inapponce);
		this.context = context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		((Button) findViewById(R.id.payment_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		payment_webview = (WebView) findViewById(R.id.payment_webview);
		payment_webview.setWebChromeClient(new WebChromeClient() {
		});
		payment_webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		// Registered before the first loadUrl, so the bill page's scripts can already reach the
		// bridge.
		payment_webview.addJavascriptInterface(new AndroidBridge(), "android");
		WebSettings ws = payment_webview.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(false);
		ws.setAppCacheEnabled(false);
		ws.setDatabaseEnabled(false);
		ws.setDomStorageEnabled(false);
		// With no cache and no DOM or database storage, each opening fetches the bill page afresh.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// idx falls back to an empty string when no user is stored.
		payment_webview.loadUrl(Global_Data.IMAGE_URL + "page_bill/?action=billpage&useridx=" + pref.getString("idx", "") + "&appgubun=" + Global_Data.GUBUN);
	}

	private boolean isBillPageHost(String url) {
		if (url == null) {
			return false;
		}
		// Hosts are compared case-insensitively; a null url, or an IMAGE_URL without a host, gives
		// false.
		String baseHost = Uri.parse(String.valueOf(Global_Data.IMAGE_URL)).getHost();
		String currentHost = Uri.parse(url).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(currentHost);
	}



	public class AndroidBridge {

		@JavascriptInterface
		public void getPaymentItem(final String paymentItem) {
			handler.post(new Runnable() {
				public void run() {
						// getUrl is read inside the posted Runnable because the WebView must be
						// used on the UI thread.
						if (!isBillPageHost(payment_webview.getUrl())) {
							return;
						}
						item = paymentItem;
						pref.edit().putString("inappitem", item).commit();
						dismiss();
					}
			});
		}

		@JavascriptInterface
		public void getSkipType(final String skipType) {
			handler.post(new Runnable() {
				public void run() {
					if (!isBillPageHost(payment_webview.getUrl())) {
						return;
					}
					// Only skip type "1" acts; any other value is ignored.
					if (skipType.equals("1")){
						pref.edit().putString("inappitem", item).commit();
						dismiss();
					}
				}
			});
		}
	}
}

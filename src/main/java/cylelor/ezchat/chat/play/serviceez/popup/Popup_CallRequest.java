/*
 * Shows a call prompt whose body is a server page in a WebView, with accept and reject buttons.
 * Accept returns result code 1 and reject returns 2, and both close the activity. The page URL
 * uses action callpopupM plus the user's stored "idx" and Global_Data.GUBUN. JavaScript is on
 * while caching, DOM storage and databases are off, so each opening loads a fresh page.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

public class Popup_CallRequest extends Activity {
  Global_Data cg;
  SharedPreferences sharedPref;
  SharedPreferences.Editor edit;
  WebView sendvoice_webview;
  Handler handler = new Handler();
  HttpRequestResponse httpRequest = new HttpRequestResponse();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.s_popup_callsendinchat);
    // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    cg = (Global_Data) getApplication();
    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    Button voice_accept = (Button) findViewById(R.id.voice_accept);
    Button voice_rejection = (Button) findViewById(R.id.voice_rejection);
    voice_accept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Result code 1 means the user accepted; the caller reads it in onActivityResult.
        setResult(1);
        finish();
      }
    });
    voice_rejection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(2);
        finish();
      }
    });
    sendvoice_webview = (WebView) findViewById(R.id.sendvoice_webview);
    WebSettings webSetting = sendvoice_webview.getSettings();
    webSetting.setJavaScriptEnabled(true);
    webSetting.setBuiltInZoomControls(false);
    webSetting.setAppCacheEnabled(false);
    webSetting.setDatabaseEnabled(false);
    webSetting.setDomStorageEnabled(false);
    // LOAD_NO_CACHE makes the page always come from the network, never from a stored copy.
    webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // The user id is the "idx" preference or an empty string when unset.
    sendvoice_webview.loadUrl(Global_Data.IMAGE_URL + "control_app_info/?action=callpopupM&useridx=" + sharedPref.getString("idx", "") + "&appgubun=" + Global_Data.GUBUN);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}

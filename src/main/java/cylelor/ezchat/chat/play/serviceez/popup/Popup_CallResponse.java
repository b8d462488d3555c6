/*
 * Shows a prompt for an incoming call whose body is a server page in a WebView, with accept and
 * reject buttons. Accept returns result code 1 and reject returns 2, and both close the activity.
 * It differs from Popup_CallRequest only in its layout, its WebView id and the page action
 * callpopupF. The page URL adds the stored "idx" and Global_Data.GUBUN, and the WebView runs
 * JavaScript with caching, DOM storage and databases turned off.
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

public class Popup_CallResponse extends Activity {
    Global_Data cg;
    SharedPreferences sharedPref;
    SharedPreferences.Editor edit;
    WebView receivevoice_webview;
    Handler handler = new Handler();
    HttpRequestResponse httpRequest = new HttpRequestResponse();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_popup_callreceiveinchat);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        cg = (Global_Data) getApplication();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Button voice_accept = (Button) findViewById(R.id.voice_accept);
        Button voice_rejection = (Button) findViewById(R.id.voice_rejection);
        voice_accept.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Result code 1 tells the caller the user accepted the incoming call.
                setResult(1);
                finish();
            }
        });
        voice_rejection.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Result code 2 tells the caller the user rejected it.
                setResult(2);
                finish();
            }
        });
        receivevoice_webview = (WebView) findViewById(R.id.receivevoice_webview);
        WebSettings webSetting = receivevoice_webview.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setAppCacheEnabled(false);
        webSetting.setDatabaseEnabled(false);
        webSetting.setDomStorageEnabled(false);
        // No cache mode, so each opening fetches the page anew from the server.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The user id is the "idx" preference or an empty string when unset.
        receivevoice_webview.loadUrl(Global_Data.IMAGE_URL + "control_app_info/?action=callpopupF&useridx=" + sharedPref.getString("idx", "") + "&appgubun=" + Global_Data.GUBUN);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

}

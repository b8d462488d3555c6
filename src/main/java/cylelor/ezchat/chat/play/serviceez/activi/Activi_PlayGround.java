/*
 * Shows a full-screen web page from the app's server for the signed-in user, with a close button
 * that finishes the activity. JavaScript alert and confirm calls become native dialogs, and link
 * navigation stays inside the same WebView. Caching and HTML5 storage are turned off, so the page
 * is loaded fresh each time.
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

public class Activi_PlayGround extends Activity {
    SharedPreferences pref;


    @Override
    public void onResume(){
        super.onResume();



    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_activi_playground);
		// FLAG_SECURE keeps the page out of screenshots and shows it blank in the recent-apps
		// list.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        RelativeLayout close_btn = (RelativeLayout) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView wv_playground = (WebView) findViewById(R.id.wb_playground);

        final WebSettings ws = wv_playground.getSettings();
        // The alert cannot be dismissed by tapping outside it, so the page's script only resumes
        // through result.confirm(); returning true tells the WebView the app has shown the dialog
        // itself.
        wv_playground.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(view.getContext())
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            };

            // Non-cancelable, so the script's confirm() always gets an answer: "확인" reports true
            // through confirm() and "취소" reports false through cancel().
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(view.getContext())
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            };
        });
        wv_playground.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loads the requested URL into this same view, so links never open an outside
                // browser.
                view.loadUrl(url);

                return false;
            }

        });

        ws.setJavaScriptEnabled(true); // javascript 를 사용할수 있도록 합니다.
        ws.setBuiltInZoomControls(false);//화면 확대 축소 설정
        ws.setAppCacheEnabled(false);//캐쉬 사용
        ws.setDatabaseEnabled(false);//HTML5에서 db 사용
        ws.setDomStorageEnabled(false);//HTML5에서 DOM 사용
        // Together with app cache, database and DOM storage being off, LOAD_NO_CACHE makes every
        // load fetch from the network.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // URL is the IMAGE_URL base plus a fixed page path, with action, appgubun from GUBUN and
        // useridx from the stored "idx" preference (empty if unset).
        wv_playground.loadUrl(Global_Data.IMAGE_URL + "page_hid_noriter/?action=webhidnoriter&appgubun=" + Global_Data.GUBUN + "&useridx=" + pref.getString("idx", ""));

    }

}

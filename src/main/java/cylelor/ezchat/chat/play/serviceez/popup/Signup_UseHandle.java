/*
 * Fetches the list with getCusList on a background thread while a progress dialog is shown. It
 * then switches to the UI thread through handler to fill list_handletext and dismiss the dialog.
 * Back or the cancel button closes the screen.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Shows the server's "cus3" text, URL-decoded as UTF-8, behind a loading dialog. The sibling
 * terms screens show their own getCusList text by naming another key in cusKey().
 */
public class Signup_UseHandle extends Activity {
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();
	/**
	 * Shown before the fetch thread starts and dismissed on the UI thread on every outcome of the
	 * fetch.
	 */
	ProgressDialog proDial;
	TextView list_handletext;
	LinearLayout list_handle;
	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup_usehandle);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		proDial = new ProgressDialog(this);
		proDial.setMessage("로딩중...");
		list_handle = (LinearLayout) findViewById(R.id.list_handle);
		list_handletext = (TextView) findViewById(R.id.list_handletext);
		proDial.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					String cusresult = httpRequest.getCusList();
					final JSONObject cusJson = new JSONObject(cusresult);
					// Parsed on the worker thread, so the posted Runnable only has to touch views.
					final String cusSuccess = cusJson.getString("success").toLowerCase();
					handler.post(new Runnable() {
						public void run() {
							try {
								// A reply other than "ok" leaves the text view unchanged; a
								// missing key or a bad encoding is caught and logged.
								if (cusSuccess.equals("ok")) {
									list_handletext.setText(URLDecoder.decode(cusJson.get(cusKey()).toString(), "utf-8"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Reached for any reply that parsed. A network or JSON failure is
							// handled below, where the dialog is dismissed the same way.
							proDial.dismiss();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							proDial.dismiss();
						}
					});
				}
			}
		});
		// Daemon thread, so a fetch that is still running does not hold the process open.
		thread.setDaemon(true);
		thread.start();
		((Button) findViewById(R.id.handle_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	protected String cusKey() {
		return "cus3";
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Back finishes the activity. Every other key returns true, so it is reported as handled and
	 * not passed to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return true;
	}
}

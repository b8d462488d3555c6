/*
 * Shows four agreement texts loaded from the server, and closes once the user has accepted each
 * one. onCreate shows a progress dialog and starts a background thread that parses the server
 * response as JSON. It posts back through the shared handler to fill the four text views with
 * URL-decoded strings, dismissing the dialog on every path. Each agree button sets its own flag,
 * and the click that completes all four finishes with 4001. Any cancel button or Back finishes
 * with 4002.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import java.net.URLDecoder;

import org.json.JSONObject;

public class Menu_Law extends Activity {

	
	SharedPreferences pref;
	ProgressDialog proDial;
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted from
	 * the worker thread run there and may touch views.
	 */
	Handler handler = new Handler();

	Button yak_agree;
	Button law_agree;
	Button handle_agree;
	Button push_agree;
	/**
	 * Each flag only ever goes from false to true, so the four agreements can be given in any
	 * order.
	 */
	boolean yak_flag = false;
	boolean law_flag = false;
	boolean handle_flag = false;
	boolean push_flag = false;

	LinearLayout list_yak;
	LinearLayout list_law;
	LinearLayout list_handle;
	LinearLayout list_push;
	TextView list_yaktext;
	TextView list_gaetext;
	TextView list_handletext;
	TextView list_pushtext;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_menulaw);
		
		// Keeps the window's content out of screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		pref = PreferenceManager.getDefaultSharedPreferences(Menu_Law.this);
		
		proDial = new ProgressDialog(Menu_Law.this);
		proDial.setMessage("로딩중...");
		
		list_yak = (LinearLayout) findViewById(R.id.list_yak);
		list_law = (LinearLayout) findViewById(R.id.list_law);
		list_handle = (LinearLayout) findViewById(R.id.list_handle);
		list_push = (LinearLayout) findViewById(R.id.list_push);
		
		list_yaktext = (TextView) findViewById(R.id.list_yaktext);
		list_gaetext = (TextView) findViewById(R.id.list_gaetext);
		list_handletext = (TextView) findViewById(R.id.list_handletext);
		list_pushtext = (TextView) findViewById(R.id.list_pushtext);
		
		// Shown before the thread starts; each posted runnable below ends by dismissing it.
		proDial.show();
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String httpSend = httpRequest.getCusList();
					final JSONObject cusJson = new JSONObject(httpSend);
					// Lower-casing lets "OK" or "Ok" match too. If the key is missing, getString
					// throws and the outer catch handles it.
					final String cusSuccess = cusJson.getString("success").toLowerCase();
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								// Any other value leaves the texts as they are, but the dialog is
								// still dismissed.
								if(cusSuccess.equals("ok"))
								{
									// The decoder turns '+' into a space and %XX escapes into
									// UTF-8 characters, so "a+b%20c" becomes "a b c". A malformed
									// escape throws, so texts already set stay and the remaining
									// ones are skipped.
									list_yaktext.setText(URLDecoder.decode(cusJson.get("cus1").toString(), "utf-8"));
									list_gaetext.setText(URLDecoder.decode(cusJson.get("cus2").toString(), "utf-8"));
									list_handletext.setText(URLDecoder.decode(cusJson.get("cus3").toString(), "utf-8"));
									list_pushtext.setText(URLDecoder.decode(cusJson.get("cus4").toString(), "utf-8"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Placed outside the try, so the dialog closes even when parsing or
							// decoding fails.
							proDial.dismiss();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// The texts keep the layout's notice that they could not be loaded.
					handler.post(new Runnable() {
						@Override
						public void run() {
							proDial.dismiss();
						}
					});
				}
			}
		});
		// As a daemon thread, it does not hold up the process from exiting.
		thread.setDaemon(true);
		thread.start();
		
		yak_agree = (Button) findViewById(R.id.yak_agree);
		Button yak_cancel = (Button) findViewById(R.id.yak_cancel);
		law_agree = (Button) findViewById(R.id.law_agree);
		Button law_cancel = (Button) findViewById(R.id.law_cancel);
		handle_agree = (Button) findViewById(R.id.handle_agree);
		Button handle_cancel = (Button) findViewById(R.id.handle_cancel);
		push_agree = (Button) findViewById(R.id.push_agree);
		Button push_cancel = (Button) findViewById(R.id.push_cancel);
		
		View.OnClickListener CancelClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(4002);
				finish();
			}
		};
		
		yak_cancel.setOnClickListener(CancelClick);
		law_cancel.setOnClickListener(CancelClick);
		handle_cancel.setOnClickListener(CancelClick);
		push_cancel.setOnClickListener(CancelClick);
		
		yak_agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling the button blocks repeat clicks on an agreement already given.
				yak_agree.setEnabled(false);
				yak_flag = true;
				// For example, after yak, law and handle have been agreed, this check fails until
				// push is clicked. Only then are all four true and 4001 returned.
				if(yak_flag&&law_flag&&handle_flag&&push_flag)
				{
					setResult(4001);
					finish();
				}
			}
		});
		law_agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				law_agree.setEnabled(false);
				law_flag = true;
				if(yak_flag&&law_flag&&handle_flag&&push_flag)
				{
					setResult(4001);
					finish();
				}
			}
		});
		handle_agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handle_agree.setEnabled(false);
				handle_flag = true;
				if(yak_flag&&law_flag&&handle_flag&&push_flag)
				{
					setResult(4001);
					finish();
				}
			}
		});
		push_agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				push_agree.setEnabled(false);
				push_flag = true;
				if(yak_flag&&law_flag&&handle_flag&&push_flag)
				{
					setResult(4001);
					finish();
				}
			}
		});
	}			
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		
			// Back is treated the same as a cancel button.
			case KeyEvent.KEYCODE_BACK:
				setResult(4002);
				finish();
				return false;
		
			default:
				break;
		}
		// Other keys skip super and are reported as consumed.
		return true;
	}

}

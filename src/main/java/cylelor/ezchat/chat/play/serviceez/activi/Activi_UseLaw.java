/*
 * Shows four collapsible text sections filled from the server. Each row toggles its text through a
 * pair of listeners. The open listener shows the text and installs a close listener, and the close
 * listener hides it and restores the open listener. onCreate starts a background call to
 * getCusList. The UI thread then sets the texts from "cus1" to "cus4", decoded as UTF-8, and
 * dismisses the loading dialog whether or not that succeeded.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import java.net.URLDecoder;

import org.json.JSONObject;

public class Activi_UseLaw extends Activity {


	@Override
	public void onResume() {
		super.onResume();
		
	};


	ProgressDialog proDial;
	SharedPreferences pref;
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();

	LinearLayout list_handle;
	LinearLayout list_law;
	LinearLayout list_push;
	LinearLayout list_yak;
	TextView list_yaktext;
	TextView list_gaetext;
	TextView list_handletext;
	TextView list_pushtext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_activi_uselaw);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		pref = PreferenceManager
				.getDefaultSharedPreferences(Activi_UseLaw.this);

		proDial = new ProgressDialog(this);
		proDial.setMessage("로딩중...");

		list_yak = ((LinearLayout) findViewById(R.id.list_yak));

		list_law = ((LinearLayout) findViewById(R.id.list_law));
		list_handle = ((LinearLayout) findViewById(R.id.list_handle));
		list_push = ((LinearLayout) findViewById(R.id.list_push));

		list_yaktext = ((TextView) findViewById(R.id.list_yaktext));
		list_gaetext = ((TextView) findViewById(R.id.list_gaetext));
		list_handletext = ((TextView) findViewById(R.id.list_handletext));
		list_pushtext = ((TextView) findViewById(R.id.list_pushtext));

		((RelativeLayout) findViewById(R.id.close_btn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
		// Each open listener is kept in a field so the close listener it installs can put it back;
		// the text's starting visibility comes from the layout.
		yakOpenListener = new OnClickListener() {
			public void onClick(View v) {

				list_yaktext.setVisibility(View.VISIBLE);

				list_yak.setOnClickListener(null);
				// The close listener hides the text and reattaches the open listener, so clicks
				// alternate between showing and hiding.
				list_yak.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						list_yaktext.setVisibility(View.GONE);
						list_yak.setOnClickListener(yakOpenListener);

					}
				});
			}

		};
		// The same open and close pattern repeats for the other three rows; each pair touches only
		// its own row and text.
		list_yak.setOnClickListener(yakOpenListener);
		gaeOpenListener = new OnClickListener() {
			public void onClick(View v) {
				list_gaetext.setVisibility(View.VISIBLE);
				list_law.setOnClickListener(null);
				list_law.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						list_gaetext.setVisibility(View.GONE);
						list_law.setOnClickListener(gaeOpenListener);
					}
				});
			}
		};
		list_law.setOnClickListener(gaeOpenListener);

		handleOpenListener = new OnClickListener() {
			public void onClick(View v) {
				list_handletext.setVisibility(View.VISIBLE);
				list_handle.setOnClickListener(null);
				list_handle.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						list_handletext.setVisibility(View.GONE);
						list_handle.setOnClickListener(handleOpenListener);
					}
				});
			}
		};
		list_handle.setOnClickListener(handleOpenListener);

		pushOpenListener = new OnClickListener() {
			public void onClick(View v) {
				list_pushtext.setVisibility(View.VISIBLE);
				list_push.setOnClickListener(null);
				list_push.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						list_pushtext.setVisibility(View.GONE);
						list_push.setOnClickListener(pushOpenListener);
					}
				});
			}
		};
		list_push.setOnClickListener(pushOpenListener);

		// Shown before the request starts and dismissed on the main thread once a response has
		// been parsed or the request has failed.
		proDial.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// The network call runs off the main thread, and results reach views only
					// through handler.post.
					final String response = httpRequest.getCusList();
					final JSONObject post = new JSONObject(response);

					final String success = post.getString("success")
							.toLowerCase();

					// This is posted even when success is not "ok", so the loading dialog is
					// always closed; a non-ok reply keeps the layout's own texts.
					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								if (success.equals("ok")) {

									// URLDecoder turns %XX escapes and '+' into characters, for
									// example "a+b%21" becomes "a b!". A missing key throws and
									// skips the remaining setText calls.
									list_yaktext.setText(URLDecoder.decode(
											post.get("cus1").toString(),
											"utf-8"));
									list_gaetext.setText(URLDecoder.decode(
											post.get("cus2").toString(),
											"utf-8"));
									list_handletext.setText(URLDecoder.decode(
											post.get("cus3").toString(),
											"utf-8"));
									list_pushtext.setText(URLDecoder.decode(
											post.get("cus4").toString(),
											"utf-8"));

								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Placed after the catch so the dialog closes even when decoding or a
							// missing key fails.
							proDial.dismiss();
						}

					});

				} catch (Exception e) {
					e.printStackTrace();
					// A failed request or an unreadable reply leaves the layout texts too.
					handler.post(new Runnable() {
						@Override
						public void run() {
							proDial.dismiss();
						}
					});
				}
			}
		});

		// As a daemon, the thread does not keep the process alive if it is still waiting on the
		// network.
		thread.setDaemon(true);
		thread.start();

	}

	/**
	 * These four fields hold the open listeners and are set in onCreate before any click can reach
	 * them.
	 */
	View.OnClickListener pushOpenListener;

	View.OnClickListener gaeOpenListener;

	View.OnClickListener handleOpenListener;

	View.OnClickListener yakOpenListener;

}

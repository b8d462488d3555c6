/*
 * Lets the user report the profile whose "userid" came in the starting intent. OK maps the checked
 * radio button to a reason number and report text. It then sends the reporter's stored idx, that
 * userid and the text through HttpRequestResponse.profileReport on a background thread. Results
 * return to the UI thread through handler: success shows a toast, sets result 1001 and closes,
 * while failure shows a toast and keeps the screen open. Cancel closes with result 9999.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import org.json.JSONObject;

public class Popup_ProfileReport extends Activity {
	RadioGroup radiogroup_report;
	SharedPreferences sharedPrefs;
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	Handler handler = new Handler();
	Global_Data cg;
	/**
	 * 0 means no reason chosen; 1 to 5 match the five radio buttons.
	 */
	int checkedReason = 0;
	/**
	 * Sent as the report body: the label of the chosen button for reasons 1 to 4, or the typed
	 * text for reason 5.
	 */
	String reportarticle="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_popup_reportinchat);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		cg = (Global_Data)getApplication();
		Intent intent = getIntent();
		final String userid = intent.getStringExtra("userid");
		radiogroup_report = (RadioGroup)findViewById(R.id.radiogroup_report);
		final RadioButton cb_report_1 = (RadioButton)findViewById(R.id.cb_report_1);
		final RadioButton cb_report_2 = (RadioButton)findViewById(R.id.cb_report_2);
		final RadioButton cb_report_3 = (RadioButton)findViewById(R.id.cb_report_3);
		final RadioButton cb_report_4 = (RadioButton)findViewById(R.id.cb_report_4);
		final RadioButton cb_report_5 = (RadioButton)findViewById(R.id.cb_report_5);
		Button report_ok = (Button)findViewById(R.id.report_ok);
		Button report_cancel = (Button)findViewById(R.id.report_cancel);
		final EditText edit_report = (EditText)findViewById(R.id.edit_report);
		edit_report.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		report_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (radiogroup_report.getCheckedRadioButtonId()) {
				case R.id.cb_report_1:
					checkedReason=1;
					reportarticle = cb_report_1.getText().toString();
					break;

				case R.id.cb_report_2:
					checkedReason=2;
					reportarticle = cb_report_2.getText().toString();
					break;

				case R.id.cb_report_3:
					checkedReason=3;
					reportarticle = cb_report_3.getText().toString();
					break;

				case R.id.cb_report_4:
					checkedReason=4;
					reportarticle = cb_report_4.getText().toString();
					break;
				case R.id.cb_report_5:
					checkedReason=5;
					// Reason 5 sends whatever is typed in edit_report, which may be empty.
					reportarticle = edit_report.getText().toString();
					break;

				// With nothing checked on a first press, checkedReason is still 0, so the prompt
				// toast below is shown instead of sending.
				default:
					break;
				}
				switch (checkedReason) {
				case 0:
					Toast.makeText(Popup_ProfileReport.this,"분류를 선택해 주세요.", Toast.LENGTH_SHORT).show();
					break;
				default:
					// The HTTP call runs off the UI thread; as a daemon thread it does not keep
					// the process alive.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// idx falls back to an empty string when no user is stored.
								String profilereportresult = httpRequest.profileReport(sharedPrefs.getString("idx", ""),userid,reportarticle);
								Log.e("reportresult",profilereportresult);
								// The reply is JSON whose "success" field is compared to "ok"
								// without case. A network or parse error shows the same failure
								// toast as a refused report.
								JSONObject jsonObj = new JSONObject(profilereportresult);
								String result = jsonObj.getString("success").toLowerCase();
								if (result.equals("ok")) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(Popup_ProfileReport.this,"신고가 완료 되었습니다.", Toast.LENGTH_SHORT).show();
											// 1001 tells the caller the report went through;
											// cancel uses 9999.
											setResult(1001);
											finish();
										}
									});

								} else {
									handler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(Popup_ProfileReport.this,"신고가 실패하였습니다.", Toast.LENGTH_SHORT).show();
										}
									});

								}

							} catch (Exception e) {
								e.printStackTrace();
								handler.post(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(Popup_ProfileReport.this,"신고가 실패하였습니다.", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});

					thread.setDaemon(true);
					thread.start();
					break;
				}
			}
		});
		report_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(9999);
				finish();
			}
		});
	}

}

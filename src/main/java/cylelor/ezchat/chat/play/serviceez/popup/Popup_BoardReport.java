/*
 * Lets the user report a board post, given by the "boardidx" and "userid" extras, choosing one of
 * five reasons. Reasons 1 to 4 send the radio button's own label, while reason 5 sends the text
 * typed into the edit box. Sending runs on a daemon thread that calls boardReport and parses the
 * JSON reply, then posts the outcome to the UI through the handler. On "ok" the activity returns
 * result 1001 and closes; Cancel returns 9999.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import org.json.JSONObject;

public class Popup_BoardReport extends Activity {
  HttpRequestResponse httpRequest = new HttpRequestResponse();
  Handler handler = new Handler();
  SharedPreferences sharedPrefs;
  /**
   * Stays 0 until a reason has been picked, which blocks sending.
   */
  int checkedReason = 0;
  String reportarticle = "";
  RadioGroup radiogroup_report;
  Global_Data cg;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.s_popup_reportinchat);
    // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    cg = (Global_Data) getApplication();
    Intent viewIntent = getIntent();
    final String boardidx = viewIntent.getStringExtra("boardidx");
    final String userid = viewIntent.getStringExtra("userid");
    radiogroup_report = (RadioGroup) findViewById(R.id.radiogroup_report);
    final RadioButton cb_report_1 = (RadioButton) findViewById(R.id.cb_report_1);
    final RadioButton cb_report_2 = (RadioButton) findViewById(R.id.cb_report_2);
    final RadioButton cb_report_3 = (RadioButton) findViewById(R.id.cb_report_3);
    final RadioButton cb_report_4 = (RadioButton) findViewById(R.id.cb_report_4);
    final RadioButton cb_report_5 = (RadioButton) findViewById(R.id.cb_report_5);
    Button report_ok = (Button) findViewById(R.id.report_ok);
    Button report_cancel = (Button) findViewById(R.id.report_cancel);
    final EditText edit_report = (EditText) findViewById(R.id.edit_report);
    edit_report.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    report_ok.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Returns -1 when nothing is checked, which matches no case, so checkedReason stays 0 and
        // the toast asks for a choice.
        switch (radiogroup_report.getCheckedRadioButtonId()) {
          case R.id.cb_report_1:
            checkedReason = 1;
            reportarticle = cb_report_1.getText().toString();
            break;
          case R.id.cb_report_2:
            checkedReason = 2;
            reportarticle = cb_report_2.getText().toString();
            break;
          case R.id.cb_report_3:
            checkedReason = 3;
            reportarticle = cb_report_3.getText().toString();
            break;
          case R.id.cb_report_4:
            checkedReason = 4;
            reportarticle = cb_report_4.getText().toString();
            break;
          case R.id.cb_report_5:
            checkedReason = 5;
            // The free-text reason is sent as typed and may be empty.
            reportarticle = edit_report.getText().toString();
            break;
        }
        if (checkedReason == 0) {
          Toast.makeText(Popup_BoardReport.this, "분류를 선택해 주세요.", Toast.LENGTH_SHORT).show();
        } else {
          Thread report = new Thread(new Runnable() { public void run() {
              try {
                // The reporter's own id comes from the "idx" preference, or an empty string when
                // unset.
                String boardReport = httpRequest.boardReport(boardidx, sharedPrefs.getString("idx", ""), userid, reportarticle);
                Log.e("reportresult", boardReport);
                JSONObject reportJson = new JSONObject(boardReport);
                String reportSuccess = reportJson.getString("success").toLowerCase();
                // The result is compared after lowercasing, so "OK" also counts as success.
                if (reportSuccess.equals("ok")) {
                  handler.post(new Runnable() { public void run() {
                      Toast.makeText(Popup_BoardReport.this, "신고가 완료 되었습니다.", Toast.LENGTH_SHORT).show();
                      // Code 1001 tells the caller the report went through; only this path closes
                      // the activity.
                      setResult(1001);
                      finish();
                  }});
                } else {
                  handler.post(new Runnable() { public void run() {
                    Toast.makeText(Popup_BoardReport.this, "신고가 실패하였습니다.", Toast.LENGTH_SHORT).show();
                  }});
                }
              } catch (Exception e) {
                // Network or parse errors are only logged; no toast appears and the popup stays
                // open.
                e.printStackTrace();
              }
          }});
          report.setDaemon(true);
          report.start();
        }
      }
    });
    report_cancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setResult(9999);
        finish();
      }
    });
  }
}

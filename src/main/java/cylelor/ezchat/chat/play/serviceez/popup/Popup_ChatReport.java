/*
 * Lets the user report another chat participant by picking one of five reasons, and sends the
 * report on a worker thread. The first four radio buttons send their own label as the report text;
 * the fifth sends whatever is typed in the edit field. Each request carries the room number and
 * target user id from the launching intent and the sender's stored "idx" preference. On an "ok"
 * reply the local copy of the chat room is deleted and the popup closes with result 1001; cancel
 * closes with 9999 and sends nothing.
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
import cylelor.ezchat.chat.play.serviceez.outsidetool.LocalStorageHandler;

import org.json.JSONObject;

public class Popup_ChatReport extends Activity
{
    SharedPreferences sharedPrefs;
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    Global_Data cg;
    Handler handler = new Handler();
    private LocalStorageHandler localstoragehandler;
    /**
     * 0 means no reason has been chosen. The value only decides whether a request is sent; the
     * server receives reportarticle, not this number.
     */
    int checkedReason = 0;
    /**
     * Text sent as the report: a radio button label, or for reason 5 the typed text, which may be
     * empty.
     */
    String reportarticle = "";
    RadioGroup radiogroup_report;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_popup_reportinchat);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        localstoragehandler = new LocalStorageHandler(Popup_ChatReport.this);
        cg = (Global_Data)getApplication();

        Intent intent = getIntent();
        final String roomnum = intent.getStringExtra("roomnum");
        final String userid = intent.getStringExtra("userid");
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
            @Override
            public void onClick(View v) {
                // Maps the checked radio button to category 1–5. With no button checked no case
                // matches, so checkedReason stays 0.
                switch(radiogroup_report.getCheckedRadioButtonId()){
                    case R.id.cb_report_1:
                        checkedReason =1;
                        reportarticle = cb_report_1.getText().toString();
                        break;
                    case R.id.cb_report_2:
                        checkedReason =2;
                        reportarticle = cb_report_2.getText().toString();
                        break;
                    case R.id.cb_report_3:
                        checkedReason =3;
                        reportarticle = cb_report_3.getText().toString();
                        break;
                    case R.id.cb_report_4:
                        checkedReason =4;
                        reportarticle = cb_report_4.getText().toString();
                        break;
                    case R.id.cb_report_5:
                        checkedReason =5;
                        reportarticle = edit_report.getText().toString();
                        break;

                }

                // With no reason chosen, a toast is shown and the popup stays open so the user can
                // pick one.
                if(checkedReason == 0){
                    Toast.makeText(Popup_ChatReport.this, "분류를 선택해 주세요.", Toast.LENGTH_SHORT).show();
                }else{
                    Thread reportThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String reportresult = "";
                            try{
                                // The network call runs off the main thread; an empty string is
                                // sent as the reporter if "idx" was never stored.
                                reportresult = httpRequest.chatReport(roomnum,sharedPrefs.getString("idx",""),userid,reportarticle);
                                Log.e("reportresult", reportresult);
                                JSONObject jsonObject = new JSONObject(reportresult);
                                // The comparison ignores case, so "OK" and "ok" both count as
                                // success.
                                if(jsonObject.getString("success").toLowerCase().equals("ok")) {
                                    // The room is removed from local storage on this worker
                                    // thread, before the toast and result are posted to the main
                                    // thread.
                                    localstoragehandler.deleteChatroom(roomnum);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Popup_ChatReport.this, "신고가 완료 되었습니다.", Toast.LENGTH_SHORT).show();
                                            // 1001 tells the caller that the report was accepted
                                            // and the room has already been removed locally.
                                            setResult(1001);
                                            finish();
                                        }
                                    });
                                }else{
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Popup_ChatReport.this, "신고가 실패하였습니다.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }catch (Exception e){
                                // Network and JSON errors are told as a failed report.
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Popup_ChatReport.this, "신고가 실패하였습니다.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    // 마지막에, 스레드를 실행시켜주면 끝.
                    reportThread.setDaemon(true);
                    reportThread.start();
                }
            }
        });
        report_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 9999 marks a cancel, with no request sent.
                setResult(9999);
                finish();
            }
        });

    }

}

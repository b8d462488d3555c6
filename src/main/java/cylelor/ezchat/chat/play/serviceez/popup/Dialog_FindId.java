/*
 * Asks the server to send the account id by text message for an entered cell number. The button
 * handler validates the number, sets fiFlag to block repeat taps, and starts a daemon thread that
 * sends the device's ANDROID_ID with the number and parses the JSON reply. Results come back
 * through a main-thread Handler as toasts keyed on the success field, and only ok closes the
 * screen. The thread's finally block clears fiFlag and dismisses the progress dialog.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.BackPressCloseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog_FindId extends Activity {
    private static final int AGREE_LAW = 1101;

    private static final int AGREE_PERSONAL = 1102;

    private static final int AGREE_HANDLE = 1103;

    private static final int AGREE_PUSH = 1104;

    protected static final String SENDER_ID = Global_Data.SENDER_ID;

    private static final int FILL_ALL_FIELDS = 0;
    private static final int SIGN_UP_FAILED = 2;
    private static final int SIGN_UP_USERNAME_CRASHED = 3;
    private static final int SIGN_UP_SUCCESSFULL = 4;
    private static final String SERVER_RES_RES_SIGN_UP_SUCCESFULL = "1";
    private static final String SERVER_RES_SIGN_UP_USERNAME_CRASHED = "2";
    protected static final int TYPE_SAME_PASSWORD_IN_PASSWORD_FIELDS = 1;
    protected static final int USERNAME_AND_PASSWORD_LENGTH_SHORT = 5;

    SharedPreferences pref;
    /**
     * Set while a lookup is in flight so further taps return immediately; it is cleared in the
     * worker's finally block.
     */
    boolean fiFlag = false;
    Global_Data cg;

    String deviceid = "";
    String netinfo = "";
    EditText fi_pnum;

    HttpRequestResponse httpRequest = new HttpRequestResponse();

    private Handler handler = new Handler();

    private BackPressCloseHandler backPressCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_dialogfindid);
        getWindow().addFlags(LayoutParams.FLAG_SECURE);

        // Relaxes the main-thread policy to permit everything on API levels above 9, so StrictMode
        // does not flag disk or network access on this thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        cg = (Global_Data) getApplication();

        backPressCloseHandler = new BackPressCloseHandler(this);

        getIntent();

        fi_pnum = (EditText) findViewById(R.id.fi_pnum);

        Button fi_ok = (Button) findViewById(R.id.fi_ok);
        fi_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a request is running.
                if (fiFlag) {
                    return;
                }
                String fipnum = fi_pnum.getText().toString();
                if (fipnum.length() == 0) {
                    Toast.makeText(Dialog_FindId.this, "전화번호를 입력해 주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }


                //휴대전화번호 체크
                if (!isCellphone(fipnum)) {
                    Toast.makeText(Dialog_FindId.this, "유효하지 않은 전화번호 입니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Raised only after validation, so invalid input leaves the button usable.
                fiFlag = true;
                final ProgressDialog prodial = new ProgressDialog(Dialog_FindId.this);
                prodial.setMessage("아이디 찾기를 요청중입니다.");
                prodial.show();
                Thread th = new Thread(() -> {
                    // Reads the device's ANDROID_ID on the worker thread and sends it together
                    // with the typed number.
                    String deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    String fiResult = httpRequest.findUserId(deviceid, fipnum);

                    try {
                        JSONObject fiJson = new JSONObject(fiResult);
                        // Compared case-sensitively below, unlike the lowercased check in
                        // Dialog_Confirm; a missing success key throws JSONException.
                        final String fiSuccess = fiJson.getString("success");
                        handler.post(() -> {
                            try {
                                pref.edit();
                                if (fiSuccess.equals("ok")) {
                                    Toast.makeText(getApplicationContext(), "문자로 아이디가 전송되었습니다.", Toast.LENGTH_LONG).show();
                                    // The long toast uses the application context, and ok is the
                                    // only reply that finishes the screen.
                                    finish();
                                } else if (fiSuccess.equals("userphoneno")) {
                                    Toast.makeText(Dialog_FindId.this, "인증한 휴대폰번호 누락.", Toast.LENGTH_SHORT).show();
                                } else if (fiSuccess.equals("notnum")) {
                                    Toast.makeText(Dialog_FindId.this, "잘못된 번호입니다.", Toast.LENGTH_SHORT).show();
                                } else if (fiSuccess.equals("notuser")) {
                                    Toast.makeText(Dialog_FindId.this, "입력한 번호로 가입된 아이디가 없습니다.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(Dialog_FindId.this, "알 수 없는 에러.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Bad or non-JSON replies only show the generic error; the dialog is
                        // dismissed in finally.
                        handler.post(() -> Toast.makeText(Dialog_FindId.this, "알 수 없는 에러.", Toast.LENGTH_SHORT).show());

                    } finally {
                        // Runs for any outcome, including unchecked exceptions, so the flag is
                        // cleared and the progress dialog closed; the flag resets on the worker
                        // thread before the posted toasts run.
                        fiFlag = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                prodial.dismiss();
                            }
                        });
                    }
                });
                th.setDaemon(true);
                th.start();
            }
        });
    }

    public boolean isCellphone(String target) {
        // Same digits-only pattern as Dialog_Confirm: 10 or 11 digits starting with 010, 011, 016,
        // 017, 018 or 019.
        return target.matches("(01[016789])(\\d{3,4})(\\d{4})");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike Dialog_Confirm, the back key is passed through, so this screen can be closed with
        // it.
        return super.onKeyDown(keyCode, event);
    }

}

/*
 * Runs phone-number verification on a screen the user cannot back out of: a request sends the
 * typed cell number to the server, which returns the code it issued, and the four-digit code the
 * user enters is compared locally before the server is asked to confirm it. Network calls run on
 * daemon threads and report back through a main-thread Handler that dismisses the progress dialog
 * and shows toasts. The fields pnum, myInnum and inLive carry state from request to confirmation,
 * and a three-minute countdown clears inLive. Success saves the verified number in preferences.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_IntroLoading;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.BackPressCloseHandler;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Dialog_Confirm extends Activity {
    SharedPreferences pref;
    Global_Data cg;
    String sex = "";
    String phoneNum = "";
    /**
     * pnum is the number last typed when the request button was pressed and is sent again at
     * confirmation; myInnum is the code returned by the server.
     */
    String pnum, myInnum;
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    private Handler handler = new Handler();
    CountDownTimer intimer;
    private BackPressCloseHandler backPressCloseHandler;
    /**
     * Read from the launching intent's isFirst extra; it decides whether success opens the intro
     * loading screen or finishes with a result.
     */
    boolean isFirst;

    Random rand = new SecureRandom();
    /**
     * True from a successful code request until the countdown finishes; confirmation is refused
     * while it is false.
     */
    boolean inLive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_dialogconfirm);
        getWindow().addFlags(LayoutParams.FLAG_SECURE);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        cg = (Global_Data) getApplication();

        backPressCloseHandler = new BackPressCloseHandler(this);

        isFirst = getIntent().getBooleanExtra("isFirst", false);

        final EditText cf_pnum = (EditText) findViewById(R.id.cf_pnum);
        final EditText cf_innum = (EditText) findViewById(R.id.cf_innum);
        Button cf_request = (Button) findViewById(R.id.cf_request);
        final TextView cf_intimer = (TextView) findViewById(R.id.cf_intimer);

        // 자동으로 - 를 입력시켜 주는 리스너 등록
        cf_pnum.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        cf_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field before validation because the worker thread and the
                // confirmation handler both read it later.
                pnum = cf_pnum.getText().toString();
                if (pnum.length() == 0) {
                    Toast.makeText(Dialog_Confirm.this, "전화번호를 입력해 주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }

                //휴대전화번호 체크
                if (!isCellphone(pnum)) {
                    Toast.makeText(Dialog_Confirm.this, "유효하지 않은 전화번호 입니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                //인증번호 발송 요청
                final ProgressDialog prodial = new ProgressDialog(Dialog_Confirm.this);
                prodial.setMessage("인증요청중입니다.");
                prodial.show();
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sends the saved idx preference (empty string if absent) with the
                            // number; a missing success key or bad JSON throws and goes to the
                            // failure branch below.
                            final String siResult = httpRequest.sendInnum(pref.getString("idx", ""), pnum);
                            Log.e("result", siResult);
                            final JSONObject siJson = new JSONObject(siResult);
                            // Lowercased so that OK or Ok from the server also counts as success.
                            final String siSuccess = siJson.getString("success").toLowerCase();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        prodial.dismiss();
                                        if (siSuccess.equals("ok")) {
                                            myInnum = siJson.getString("insmsnumber");
                                            inLive = true;
                                            Toast.makeText(Dialog_Confirm.this, "인증번호가 발송 되었습니다.", Toast.LENGTH_SHORT).show();
                                            // intimer is assigned at the end of onCreate, so it is
                                            // already set before any click can reach this point.
                                            intimer.start();
                                        } else {
                                            Toast.makeText(Dialog_Confirm.this, "인증번호가 발송에 실패하였습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    prodial.dismiss();
                                    Toast.makeText(Dialog_Confirm.this, "인증번호가 발송에 실패하였습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                // Daemon so the pending request does not keep the process alive.
                th.setDaemon(true);
                th.start();
            }
        });

        Button cf_ok = (Button) findViewById(R.id.cf_ok);
        cf_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: empty, not exactly four digits, no live request, then the
                // local match against myInnum; only a match reaches the server.
                String inNum = cf_innum.getText().toString();
                if (inNum.length() == 0) {
                    Toast.makeText(Dialog_Confirm.this, "인증번호를 입력해 주세요.", Toast.LENGTH_SHORT).show();
                } else if (!isInnum(inNum)) {
                    Toast.makeText(Dialog_Confirm.this, "인증번호를 정확히 입력해 주세요.", Toast.LENGTH_SHORT).show();
                } else if (!inLive) {
                    Toast.makeText(Dialog_Confirm.this, "인증요청을 해주세요.", Toast.LENGTH_SHORT).show();
                } else if (inNum.equals(myInnum)) {
                    final ProgressDialog prodial = new ProgressDialog(Dialog_Confirm.this);
                    prodial.setMessage("회원가입을 요청중입니다.");
                    prodial.show();

                    Thread th = new Thread() {
                        public void run() {
                            try {
                                // Confirms with the same number and with the code the server
                                // issued, which equals the typed text at this point.
                                final String oiResult = httpRequest.okInnum(pref.getString("idx", ""), pnum, myInnum);
                                final JSONObject oiJson = new JSONObject(oiResult);
                                final String oiSuccess = oiJson.getString("success").toLowerCase();

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        prodial.dismiss();
                                        if (oiSuccess.equals("ok")) {
                                            SharedPreferences.Editor editor = pref.edit();
                                            // Records the verification as injung = 1 plus the
                                            // verified number; commit writes synchronously on the
                                            // main thread before navigation.
                                            editor.putString("injung", "1");
                                            editor.putString("phonenumok", pnum);
                                            editor.commit();

                                            Toast.makeText(Dialog_Confirm.this, "인증이 완료 되었습니다.", Toast.LENGTH_SHORT).show();
                                            if (isFirst) {

                                                // Clears the shared appOpen flag before restarting
                                                // at the intro loading screen; this screen is not
                                                // finished here.
                                                Global_Data.appOpen = false;

                                                Intent intent = new Intent(Dialog_Confirm.this, Activi_IntroLoading.class);
                                                startActivity(intent);

                                            } else {
                                                // Hands result code 1 back to the launching activity
                                                // and closes this screen.
                                                setResult(1);
                                                finish();
                                            }
                                        } else {
                                            Toast.makeText(Dialog_Confirm.this, "인증 완료가 실패하였습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        prodial.dismiss();
                                        Toast.makeText(Dialog_Confirm.this, "인증 완료가 실패하였습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    };
                    th.setDaemon(true);
                    th.start();

                } else {
                    Toast.makeText(Dialog_Confirm.this, "인증번호가 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

//        180000 ms = 3분
        intimer = new CountDownTimer(180000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Formats the remaining time as mm:ss; for example, 125000 ms gives 2 minutes and
                // 125 − 120 = 5 seconds, shown as 02:05.
                String inTimer = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                cf_intimer.setText(inTimer);
            }

            @Override
            public void onFinish() {
                inLive = false;
            }
        };

        // Touches outside the window do not close it; onKeyDown below also swallows the back key.
        setFinishOnTouchOutside(false);
    }

    /**
     * Builds a four-character string of random decimal digits from the SecureRandom; for example,
     * 0, 7, 3, 9 gives 0739, and leading zeros are kept because the digits are concatenated as
     * text.
     */
    public String makeInnum() {
        String innum = "";
        for (int i = 0; i < 4; i++) {
            int digit = rand.nextInt(10);
            innum += digit;
        }
        return innum;
    }

    public boolean isCellphone(String target) {
        // Accepts digits only: a 010, 011, 016, 017, 018 or 019 prefix, then 3 or 4 digits, then 4
        // digits, so 01012345678 matches as 010, 1234, 5678.
        return target.matches("(01[016789])(\\d{3,4})(\\d{4})");
    }

    public boolean isInnum(String target) {
        // Exactly four digits, the same length makeInnum produces.
        return target.matches("(\\d{4})");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returns true to consume the back key, so it never closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }

}

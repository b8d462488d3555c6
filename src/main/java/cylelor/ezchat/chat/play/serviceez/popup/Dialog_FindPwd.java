/*
 * Asks for an account ID and a mobile number, checks both locally, then sends them with the
 * device's Android ID to the server's password lookup on a background thread. The JSON reply's
 * "success" value becomes a toast on the main thread through the shared Handler, and only an "ok"
 * reply closes the screen. fpFlag is set before the worker starts and cleared in its finally
 * block, so taps that arrive while a request is running do nothing. The progress dialog is
 * dismissed on every outcome.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.BackPressCloseHandler;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog_FindPwd extends Activity {

	Global_Data cg;
	SharedPreferences pref;

	private BackPressCloseHandler backPressCloseHandler;

	EditText fp_id, fp_pnum;
	protected static final String SENDER_ID = Global_Data.SENDER_ID;
	
	/**
	 * Guards against overlapping requests: it is set true on the main thread in onClick and set
	 * false on the worker thread in its finally block.
	 */
	boolean fpFlag = false;
	private static final int FILL_ALL_FIELDS                           = 0;
	protected static final int TYPE_SAME_PASSWORD_IN_PASSWORD_FIELDS     = 1;
	protected static final int USERNAME_AND_PASSWORD_LENGTH_SHORT        = 5;
	
	private static final String  SERVER_RES_RES_SIGN_UP_SUCCESFULL 		 = "1";
	private static final String  SERVER_RES_SIGN_UP_USERNAME_CRASHED     = "2";
	private static final int     SIGN_UP_FAILED							 = 2;
	private static final int     SIGN_UP_USERNAME_CRASHED				 = 3;
	private static final int     SIGN_UP_SUCCESSFULL						 = 4;
	
	String deviceid    = "";
    String netinfo     = "";
    
    // 약관동의
    private static final int    AGREE_LAW = 1101;
 	private static final int    AGREE_PERSONAL = 1102;
 	private static final int    AGREE_HANDLE = 1103;
    private static final int    AGREE_PUSH = 1104;
    
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    
    /**
     * Built while the activity is constructed on the main thread, so runnables the worker posts
     * here run on the UI thread, where toasts, finish() and dialog calls must happen.
     */
    private Handler  handler                    = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_dialogfindpwd);

        // Marks the window secure, so screenshots and non-secure displays cannot capture its
        // contents.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        if (Build.VERSION.SDK_INT > 9) {
            // Lifts every thread-policy check, so disk or network work on the main thread is
            // neither flagged nor stopped by StrictMode.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        pref = PreferenceManager.getDefaultSharedPreferences(this);
		
        // The app's Application class must be Global_Data, or this cast throws ClassCastException.
        cg = (Global_Data) getApplication();

		backPressCloseHandler = new BackPressCloseHandler(this);
		
		getIntent();
		
		fp_id = (EditText) findViewById(R.id.fp_id);
		fp_pnum = (EditText) findViewById(R.id.fp_pnum);
		
		// Runs on each insertion into the ID field, with only the inserted text as source.
		// Returning "" drops the whole insertion and returning null keeps it. Typing "A" or
		// pasting "ab-c" is rejected outright, while deletions pass because the empty source
		// matches the * pattern.
		InputFilter filter = new InputFilter(){

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				
				 Pattern ps = Pattern.compile("^[a-z0-9]*$"); //영문소문자
				 
				 if(!ps.matcher(source).matches()){
					 Toast.makeText(Dialog_FindPwd.this, "사용할 수 없는 문자 입니다.",Toast.LENGTH_SHORT).show();
					 return "";
				 }
				 
				return null;
			}
		};
		
		fp_id.setFilters(new InputFilter[]{filter});
		
		Button fp_ok = (Button) findViewById(R.id.fp_ok);
		fp_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap during a running request is ignored without any message.
				if (fpFlag) {
					return;
				}
			
				final String id = fp_id.getText().toString();
				final String phoneNum = fp_pnum.getText().toString();
				
				// Checks run in order and only the first failure is shown. "abcd" (4 chars) stops
				// here and a 31-char ID stops at the next branch. The phone must then be non-empty
				// and pass isCellphone before anything is sent.
				if(id.length() <= 4){
					Toast.makeText(Dialog_FindPwd.this, "아이디는 5글자 이상입니다.",Toast.LENGTH_SHORT).show();
				}else if(id.length() > 30){
					Toast.makeText(Dialog_FindPwd.this, "아이디는 30글자 이하입니다.",Toast.LENGTH_SHORT).show();
				}else if(phoneNum.length() ==0){
					Toast.makeText(Dialog_FindPwd.this, "전화번호를 입력해 주세요.",Toast.LENGTH_SHORT).show();
				}else if(!isCellphone(phoneNum)){
					Toast.makeText(Dialog_FindPwd.this, "유효하지 않은 전화번호 입니다.",Toast.LENGTH_SHORT).show();
				}else{
					
					// Set before the dialog and thread start, so a second tap that is already
					// queued sees it.
					fpFlag = true;
					
					final ProgressDialog Progress = new ProgressDialog(Dialog_FindPwd.this);
					Progress.setMessage("아이디 찾기를 요청중입니다.");
					Progress.show();
					
					Thread tSiteJoin = new Thread(()-> {
	
						// Read on the worker; this local shadows the deviceid field, which stays
						// "".
						String deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
								
						// Blocks this worker thread until the server answers; the returned string
						// is parsed as JSON below.
						String lineBuffer = httpRequest.findUserpass(deviceid, id, phoneNum);	
							
						
						try {
							final JSONObject parser = new JSONObject(lineBuffer);
							// getString throws JSONException when "success" is absent or the body
							// is not a JSON object. Control then goes to the catch below, which
							// shows the generic error toast.
							final String getResult = parser.getString("success");

							handler.post(()-> {
								try {
									pref.edit();
									// Only "ok" closes the screen; every other code leaves the
									// inputs filled so the user can correct them and tap again.
									if (getResult.equals("ok")) {
										Toast.makeText(getApplicationContext(), "문자로 비밀번호가 전송되었습니다.",Toast.LENGTH_LONG).show();
										finish();
									} else if(getResult.equals("userphoneno")){
										Toast.makeText(Dialog_FindPwd.this,	"인증한 휴대폰번호 누락.",	Toast.LENGTH_SHORT).show();
									}else if(getResult.equals("notnum")){
										Toast.makeText(Dialog_FindPwd.this,	"잘못된 번호입니다.",	Toast.LENGTH_SHORT).show();
									}else if(getResult.equals("notuser")){
										Toast.makeText(Dialog_FindPwd.this,	"입력한 번호로 가입된 아이디가 없습니다.",	Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(Dialog_FindPwd.this,	"알 수 없는 에러.",	Toast.LENGTH_SHORT).show();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
							
								}
							});


						} catch (JSONException ex) {
							ex.printStackTrace();

							handler.post(()-> Toast.makeText(Dialog_FindPwd.this,	"알 수 없는 에러.",	Toast.LENGTH_SHORT).show());
						} finally {
							// Runs after the result runnable is posted but possibly before it
							// executes, so the flag reopens as soon as the network step ends.
							// Dismissal is posted because the dialog may only be touched on the
							// main thread.
							fpFlag = false;
							handler.post(()-> Progress.dismiss());
						}
					});
					// A daemon thread does not keep the process's VM alive on its own.
					tSiteJoin.setDaemon(true);
					tSiteJoin.start();
						
					
				}
				
			}
		});
	
	}
	
	/**
	 * The whole string must match, digits only. "01012345678" passes, but "010-1234-5678" and
	 * "010123456" (a 3-digit block after "010" leaves only 3 digits) fail.
	 */
	public boolean isCellphone(String number) {
		// Accepts 10 or 11 digits: "01" and one of 0, 1, 6, 7, 8 or 9, then 3 or 4 digits, then 4
		// digits.
		return number
				.matches("(01[016789])(\\d{3,4})(\\d{4})");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Passes every key through unchanged, so Back closes this screen normally.
		return super.onKeyDown(keyCode, event);
	}

	
}

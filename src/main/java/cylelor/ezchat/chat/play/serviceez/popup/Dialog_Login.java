/*
 * Login screen: it validates the ID and password text, then posts them with the device's Android
 * ID to the server's login check on a worker thread, and handles the JSON reply on the main
 * thread. On "ok" it copies the user's profile fields from the reply into default
 * SharedPreferences and sets the user ID and name on the Global_Data application object. It then
 * clears Global_Data.appOpen and moves to Activi_IntroLoading; other reply codes become toasts.
 * Buttons also open sign-up, which replaces this screen, and the find-ID and find-password
 * screens, which stack on top of it. loginFlag, set before the worker starts and cleared in its
 * finally block, refuses a second login while one is running.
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
import cylelor.ezchat.chat.play.serviceez.activi.Activi_IntroLoading;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.BackPressCloseHandler;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog_Login extends Activity {

	Global_Data cg;
	SharedPreferences pref;

	private BackPressCloseHandler backPressCloseHandler;

	EditText login_id, login_pwd;
	protected static final String SENDER_ID = Global_Data.SENDER_ID;
	
	/**
	 * Set true on the main thread before the worker starts and reset to false on the worker in its
	 * finally block.
	 */
	boolean loginFlag = false;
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
     * Created on the main thread with the activity, so work posted from the login worker runs
     * where UI calls are allowed.
     */
    private Handler  handler                    = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_dialoglogin);

        // Keeps the login form out of screenshots and non-secure displays.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        pref = PreferenceManager.getDefaultSharedPreferences(this);
		
        cg = (Global_Data) getApplication();

		backPressCloseHandler = new BackPressCloseHandler(this);
		
		getIntent();
		
		login_id = (EditText) findViewById(R.id.login_id);
		login_pwd = (EditText) findViewById(R.id.login_pwd);
		
		// Checked on every insertion with only the new text as source. A mismatch returns "",
		// which drops the whole insertion, and null keeps it. Pasting "user_1" is therefore
		// refused entirely, while deletions pass because an empty source matches.
		InputFilter filter = new InputFilter(){

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				
				 Pattern ps = Pattern.compile("^[a-z0-9]*$"); //영문소문자
				 
				 if(!ps.matcher(source).matches()){
					 Toast.makeText(Dialog_Login.this, "사용할 수 없는 문자 입니다.",Toast.LENGTH_SHORT).show();
					 return "";
				 }
				 
				return null;
			}
		};
		
		login_id.setFilters(new InputFilter[]{filter});

        // Follows the same per-insertion rule as the ID filter but allows upper- and lower-case
        // letters, digits and @ # $ %. A pasted "pa ss" is dropped whole because of the space.
        InputFilter password = new InputFilter(){

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                Pattern ps = Pattern.compile("^[A-Za-z0-9@#$%]*$");

                if(!ps.matcher(source).matches()){
                    Toast.makeText(Dialog_Login.this, "사용할 수 없는 문자 입니다.",Toast.LENGTH_SHORT).show();
                    return "";
                }

                return null;
            }
        };

		login_pwd.setFilters(new InputFilter[]{password});

		Button login_ok = (Button) findViewById(R.id.login_ok);
		Button login_signup = (Button) findViewById(R.id.login_signup);
		Button login_findid = (Button) findViewById(R.id.login_findid);
		Button login_findpwd = (Button) findViewById(R.id.login_findpwd);
		
		// Sign-up replaces this screen: finish() takes it off the back stack. The find-ID and
		// find-password buttons below leave it in place, so closing those returns here.
		login_signup.setOnClickListener(view -> {

			startActivity(new Intent(Dialog_Login.this,Dialog_SignUp.class));
			finish();

		});
		
		login_findid.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Dialog_Login.this, Dialog_FindId.class);
				startActivity(i);
			}
		});
		
		login_findpwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Dialog_Login.this, Dialog_FindPwd.class);
				startActivity(i);
			}
		});
		
		login_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				final String id = login_id.getText().toString();
				final String pwd = login_pwd.getText().toString();			
				
				// Order matters here: loginFlag is checked last, so the "request in progress"
				// toast appears only once the ID and password already pass. "user1" with an empty
				// password gets the password toast instead.
				if(id.length() <= 4){
					Toast.makeText(Dialog_Login.this, "아이디는 5글자 이상입니다.",Toast.LENGTH_SHORT).show();
				}else if(id.length() > 30){
					Toast.makeText(Dialog_Login.this, "아이디는 30글자 이하입니다.",Toast.LENGTH_SHORT).show();
				}else if(pwd.length() == 0){
					Toast.makeText(Dialog_Login.this, "비밀번호를 확인해 주세요.",Toast.LENGTH_SHORT).show();
				}else if(loginFlag){
					Toast.makeText(Dialog_Login.this, "로그인 요청중입니다.",Toast.LENGTH_SHORT).show();
				}else{
					
					// Set before the progress dialog and the thread start, so a queued second tap
					// is refused by the branch above.
					loginFlag = true;
					
					final ProgressDialog Progress = new ProgressDialog(Dialog_Login.this);
					Progress.setMessage("로그인을 요청중입니다.");
					Progress.show();
					
					Thread tSiteJoin = new Thread(()-> {
	
						// This local shadows the deviceid field, which is never assigned and stays
						// "".
						String deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
								
						// Blocks the worker until the server replies; the reply is parsed as JSON
						// below.
						String lineBuffer = httpRequest.LoginUserCheck(deviceid, id,pwd);	
							
						
						try {
							final JSONObject parser = new JSONObject(lineBuffer);
							// A reply without "success", or one that is not a JSON object, throws
							// JSONException here and ends in the generic error toast posted from
							// the outer catch.
							final String getResult = parser.getString("success");

							handler.post(()-> {
								try {
									// The editor gathers all writes, and nothing is stored until
									// commit() below. parser.get throws JSONException for any
									// missing field, which jumps to the catch. A reply missing any
									// field therefore stores nothing, shows no toast and leaves
									// the user on this screen.
									SharedPreferences.Editor edit = pref.edit();
									if (getResult.equals("ok")) {
										// Stored keys do not always match the reply fields:
										// useridx goes to "idx" and userid to "mainid", while the
										// rest keep their names. toString() stores numbers as
										// text, so 42 becomes "42".
										edit.putString("idx", parser.get("useridx").toString());
										edit.putString("mainid", parser.get("userid").toString());
										edit.putString("username", parser.get("username").toString());
										edit.putString("userloginid", parser.get("userloginid").toString());
										edit.putString("status", parser.get("status").toString());
										edit.putString("sex", parser.get("sex").toString());
										edit.putString("location", parser.get("location").toString());
										edit.putString("age", parser.get("age").toString());
										edit.putString("profile", parser.get("profile").toString());
										edit.putString("introduce", parser.get("introduce").toString());
										edit.putString("interestment", parser.get("interestment").toString());
										edit.putString("injung", parser.get("injung").toString());
										edit.putString("badge", parser.get("badge").toString());
										edit.putString("billpageview", parser.get("billpageview").toString());
										edit.putString("hiddenpageview", parser.get("hiddenpageview").toString());

                                        // Also puts the ID and name on the Global_Data application
                                        // object, which lasts as long as the process does.
                                        cg.setUserId(parser.get("userid").toString());
                                        cg.setUserName(parser.get("username").toString());
										
										// "inresult" is written after every profile key. commit()
										// saves synchronously, so the values are on disk before
										// the intro screen starts.
										edit.putString("inresult", "OK");
										edit.commit();
										
										Toast.makeText(getApplicationContext(), "로그인에 성공하였습니다.",Toast.LENGTH_LONG).show();
										
										Global_Data.appOpen=false;
										
										Intent i = new Intent(Dialog_Login.this, Activi_IntroLoading.class);
										// finish() only takes effect after this runnable returns,
										// so the intro activity still launches.
										finish();
										startActivity(i);
									} else if(getResult.equals("passerror")){
										Toast.makeText(Dialog_Login.this,	"비밀번호가 다릅니다.",	Toast.LENGTH_SHORT).show();
									}else if(getResult.equals("no")){
										Toast.makeText(Dialog_Login.this,	"비회원 입니다.",	Toast.LENGTH_SHORT).show();
									}else if(getResult.equals("black")){
										Toast.makeText(Dialog_Login.this,	"차단된 회원입니다.",	Toast.LENGTH_SHORT).show();
									}else if(getResult.equals("userout")){
										Toast.makeText(Dialog_Login.this,	"탈퇴신청 되어있습니다.",	Toast.LENGTH_SHORT).show();
									}else {
										Toast.makeText(Dialog_Login.this,	"알 수 없는 에러.",	Toast.LENGTH_SHORT).show();
									}
								} catch (Exception ex) {
									ex.printStackTrace();

								}
							});


						} catch (JSONException ex) {
							ex.printStackTrace();

							handler.post(()-> Toast.makeText(Dialog_Login.this,	"알 수 없는 에러.",	Toast.LENGTH_SHORT).show());
						} finally {
							// Reached on success and failure alike, so a failed login never leaves
							// the button locked or the progress dialog on screen.
							loginFlag = false;
							handler.post(()-> Progress.dismiss());
						}
					});
					tSiteJoin.setDaemon(true);
					tSiteJoin.start();
						
					
				}
				
			}
		});
	
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and handed to BackPressCloseHandler instead of finishing this screen.
		// Every other key keeps its default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressCloseHandler.onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
}

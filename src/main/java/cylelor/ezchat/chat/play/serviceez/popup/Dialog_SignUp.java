/*
 * Runs the sign-up screen: it validates a nickname, login id, password pair, birth year, region,
 * interest, greeting and four agreement boxes, then registers the member with the server through
 * HttpRequestResponse. Server checks and the sign-up request run on background threads and post
 * their results back through handler, so the UI and the flags nickNameCheck, idCheck and
 * signupFlag are changed on the main thread. Text watchers clear the two duplicate-check flags on
 * any edit, so the sign-up button only proceeds when both checks passed for the current text. On
 * success the member record is copied into default SharedPreferences and Global_Data, and the
 * screen is replaced by Dialog_Confirm.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.BackPressCloseHandler;
import cylelor.ezchat.chat.play.serviceez.outsidetool.JsonArraySort;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dialog_SignUp extends Activity
{

	protected static final String SENDER_ID = Global_Data.SENDER_ID;

	private static final int FILL_ALL_FIELDS = 0;
	protected static final int TYPE_SAME_PASSWORD_IN_PASSWORD_FIELDS = 1;
	private static final int SIGN_UP_FAILED = 2;
	private static final int SIGN_UP_USERNAME_CRASHED = 3;
	private static final int SIGN_UP_SUCCESSFULL = 4;
	protected static final int USERNAME_AND_PASSWORD_LENGTH_SHORT = 5;

	private static final String SERVER_RES_SIGN_UP_USERNAME_CRASHED = "2";
	private static final String SERVER_RES_RES_SIGN_UP_SUCCESFULL = "1";

	/**
	 * Request codes passed to startActivityForResult for the four agreement screens;
	 * onActivityResult hands them to the superclass and does nothing else with them.
	 */
	private static final int AGREE_LAW = 1101;
	private static final int AGREE_PERSONAL = 1102;
	private static final int AGREE_HANDLE = 1103;
	private static final int AGREE_PUSH = 1104;


	/**
	 * Master box: checking or unchecking it sets all four agreement boxes below to the same state,
	 * while ticking those boxes one by one never changes it.
	 */
	CheckBox check_agree;
	CheckBox check_law_agree;
	CheckBox check_personal_agree;
	CheckBox check_handle_agree;
	CheckBox check_push_agree;

	TextView view_law;
	TextView view_personal;
	TextView view_handle;
	TextView view_push;

	EditText su_nickname;
	EditText su_id;
	EditText su_pwd;
	EditText su_pwdre;
	EditText su_introduce;

	Button checkId;
	Button checkNickName;

	RadioGroup su_sex_radiogroup;
	SharedPreferences pref;

	Spinner su_year;
	Spinner su_city;
	Spinner su_interest;
	ArrayList<String> years;

	/**
	 * Application object cast to Global_Data; it receives the signed-up user's id and name after a
	 * successful sign-up.
	 */
	Global_Data cg;

	LinearLayout dialog_signup_linear;

	/**
	 * Updated by the region spinner listener, while the sign-up request reads the spinner's
	 * selected item directly.
	 */
	String city;

	/**
	 * True from the moment a sign-up request starts until its result or failure has been handled
	 * on the main thread; a tap in that window only shows a toast.
	 */
	boolean signupFlag = false;
	String sex = "";
	/**
	 * Filled with Settings.Secure.ANDROID_ID on the sign-up thread and then read in the runnable
	 * that thread posts.
	 */
	String deviceid = "";
	String netinfo = "";

	HttpRequestResponse httpRequest = new HttpRequestResponse();

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * worker threads run on the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Each flag is set true only by an ok reply from its server check and cleared by any edit of
	 * its field; sign-up is refused while either is false.
	 */
	boolean nickNameCheck = false;
	boolean idCheck = false;

	private BackPressCloseHandler backPressCloseHandler;

	/**
	 * Read from the "first" intent extra; when true, touching outside does not close the screen
	 * and the back key goes to backPressCloseHandler.
	 */
	boolean isFirst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.s_dialogsignup);
		// FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		if (Build.VERSION.SDK_INT > 9)
		{
			// permitAll lifts StrictMode's thread checks for the main thread, so network calls
			// made there, such as updateRegId in the result handler, are not rejected.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		cg = (Global_Data) getApplication();
		backPressCloseHandler = new BackPressCloseHandler(this);

		isFirst = getIntent().getBooleanExtra("first", false);

		dialog_signup_linear = (LinearLayout)findViewById(R.id.dialog_signup_linear);

		su_sex_radiogroup = (RadioGroup) findViewById(R.id.su_sex_radiogroup);

		su_introduce = (EditText) findViewById(R.id.su_introduce);
		su_nickname = (EditText) findViewById(R.id.su_nickname);
		su_id = (EditText) findViewById(R.id.su_id);
		su_pwd = (EditText) findViewById(R.id.su_pwd);
		su_pwdre = (EditText) findViewById(R.id.su_pwdre);

		check_agree = (CheckBox)findViewById(R.id.check_agree);
		// The listener refers to the four agreement boxes before they are looked up below; this
		// works because it can only fire after onCreate has assigned them.
		check_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					check_law_agree.setChecked(true);
					check_personal_agree.setChecked(true);
					check_handle_agree.setChecked(true);
					check_push_agree.setChecked(true);
				}
				else
				{
					check_law_agree.setChecked(false);
					check_personal_agree.setChecked(false);
					check_handle_agree.setChecked(false);
					check_push_agree.setChecked(false);
				}
			}
		});
		check_law_agree = (CheckBox)findViewById(R.id.check_law_agree);
		view_law = (TextView)findViewById(R.id.view_law);
		// Each view_ text opens its agreement screen; the returned result is not used to tick the
		// matching box.
		view_law.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Dialog_SignUp.this, Signup_UseLaw.class);
				startActivityForResult(intent, AGREE_LAW);
			}
		});

		check_personal_agree = (CheckBox)findViewById(R.id.check_personal_agree);
		view_personal = (TextView)findViewById(R.id.view_personal);
		view_personal.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Dialog_SignUp.this, Signup_UsePersonal.class);
				startActivityForResult(intent, AGREE_PERSONAL);
			}
		});

		check_handle_agree = (CheckBox)findViewById(R.id.check_handle_agree);
		view_handle = (TextView)findViewById(R.id.view_handle);
		view_handle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Dialog_SignUp.this, Signup_UseHandle.class);
				startActivityForResult(intent, AGREE_HANDLE);
			}
		});

		check_push_agree = (CheckBox)findViewById(R.id.check_push_agree);
		view_push = (TextView)findViewById(R.id.view_push);
		view_push.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Dialog_SignUp.this, Signup_UsePush.class);
				startActivityForResult(intent, AGREE_PUSH);
			}
		});

		su_year = (Spinner) findViewById(R.id.su_year);
		su_city = (Spinner) findViewById(R.id.su_city);
		su_interest = (Spinner) findViewById(R.id.su_interest);

		// Date.getYear counts from 1900. With current year Y the list becomes the placeholder at
		// index 0 followed by Y, Y-1, down to Y-69, 71 entries in all.
		int nowyear = new Date().getYear() + 1900;
		years = new ArrayList<String>();
		// The sign-up button compares against this same placeholder string to detect that no birth
		// year was chosen.
		years.add("생년");
		for (int i = 0; i < 70; i++)
		{
			years.add("" + (nowyear - i));
		}

		ArrayAdapter<String> yearadapter = new ArrayAdapter<String>(this, R.layout.s_item_spinner, years);
		su_year.setAdapter(yearadapter);
		su_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int arg2, long arg3)
			{
				String selectedyear = su_year.getSelectedItem().toString();
				if (!selectedyear.equals("생년"))
				{
					int nowyear = new Date().getYear();
					int selecteyear = Integer.parseInt(su_year.getSelectedItem().toString());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});


		// Region names come from the location1 string array resource, and the selected position
		// indexes straight back into that array.
		final String[] locations = getResources().getStringArray(R.array.location1);
		ArrayAdapter<String> cityadapter = new ArrayAdapter<String>(Dialog_SignUp.this, R.layout.s_item_spinner, locations);
		su_city.setAdapter(cityadapter);
		su_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				city = locations[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		// Loads the interest list once per screen; the request and JSON parsing stay off the main
		// thread, and only the adapter change is posted to it.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String ment = httpRequest.getInterestMent();
					JSONObject mentJson = new JSONObject(ment);
					String success = mentJson.getString("success");
					// Only an ok reply fills the spinner. Otherwise it stays empty,
					// getSelectedItem returns null, and the later sign-up request throws inside
					// its try block and shows the failure toast.
					if (success.toLowerCase().equals("ok"))
					{
						JSONArray arr = mentJson.getJSONArray("itemlist");

						// The texts are read from the array returned by JsonArraySort.sort with
						// key idx, indexed up to the length of the unsorted array.
						JSONArray sortArr = JsonArraySort.sort(arr, "idx");
						final ArrayList<String> mentArray = new ArrayList<String>();

						for (int i = 0; i < arr.length(); i++)
						{
							JSONObject json = sortArr.getJSONObject(i);
							String interestment = json.getString("interestment");
							mentArray.add(interestment);
						}
						//UI 작업을 해야함
						handler.post(new Runnable()
						{
							public void run()
							{
								ArrayAdapter<String> mentadapter = new ArrayAdapter<String>(Dialog_SignUp.this, R.layout.s_item_spinner, mentArray);
								su_interest.setAdapter(mentadapter);
								su_interest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
								{
									@Override
									public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
									{
									}

									@Override
									public void onNothingSelected(AdapterView<?> arg0)
									{
									}
								});
							}
						});
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		thread.setDaemon(true);
		thread.start();

		checkNickName = (Button)findViewById(R.id.checkNickName);
		su_nickname.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// Any change in the nickname field, from any keyboard, clears the duplicate check,
				// so an edited nickname has to be checked again before sign-up.
				nickNameCheck = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
		checkNickName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each tap starts a new thread, so several checks can be in flight at once and
				// each reply posts its own toast.
				Thread thread = new Thread(new Runnable()
				{

					public void run()
					{
						try
						{
							// Length counts UTF-16 chars: after the current-name check, 0 asks for
							// input, 1 or 2 is too short, and 3 or more goes to the server.
							if (su_nickname.getText().length() > 0)
							{
								// A nickname equal to the stored username preference is reported
								// as the current one and leaves nickNameCheck false, so sign-up
								// stays blocked for it.
								if (su_nickname.getText().toString().equals(pref.getString("username", "")))
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											Toast.makeText(Dialog_SignUp.this, "현재 닉네임 입니다.", Toast.LENGTH_SHORT).show();
										}
									});
								}
								else if (su_nickname.getText().length() <= 2)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											Toast.makeText(Dialog_SignUp.this, "닉네임은 3글자 이상입니다.", Toast.LENGTH_SHORT).show();
										}
									});
								}
								else
								{
									String data = httpRequest.checkNickName(su_nickname.getText().toString());
									JSONObject json = new JSONObject(data);
									String success = json.getString("success");

									// Only ok is compared case-insensitively; E, N, C, Z and U are
									// exact server codes with their own toasts, and any other code
									// is shown as a taken nickname.
									if (success.toLowerCase().equals("ok"))
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "사용가능한 닉네임 입니다.", Toast.LENGTH_SHORT).show();
												// Set inside the posted runnable so the flag is
												// written on the main thread, where the text watcher
												// also clears it.
												nickNameCheck = true;
											}
										});
									}
									else if (success.equals("E"))
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "영어는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}
										});
									}
									else if (success.equals("N"))
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "숫자는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}
										});
									}
									else if (success.equals("C"))
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "특수기호는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
											}
										});
									}
									else if (success.equals("Z"))
									{
										handler.post(new Runnable()
										{

											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "제제 받은 닉네임입니다. 다른 닉네임을 사용해 주세요.", Toast.LENGTH_SHORT).show();

											}
										});
									}
									else if (success.equals("U"))
									{

										handler.post(new Runnable()
										{

											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "입력한 글자 개수로는 사용불가능 합니다.", Toast.LENGTH_SHORT).show();

											}
										});
									}
									else
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "이미 존재하는 닉네임 입니다.", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}
							else
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										Toast.makeText(Dialog_SignUp.this, "닉네임을 입력해 주세요.", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				thread.setDaemon(true);
				thread.start();
			}
		});

		checkId = (Button)findViewById(R.id.checkId);
		su_id.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// Any change in the id field clears the id check, so an edited id has to be checked
				// again.
				idCheck = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
		InputFilter enableidFilter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{

				// source is the whole inserted chunk, so a paste with one character outside
				// lowercase letters and digits is dropped entirely; a deletion gives an empty
				// source, which the * pattern accepts.
				Pattern ps = Pattern.compile("^[a-z0-9]*$");
				if (!ps.matcher(source).matches())
				{
					Toast.makeText(Dialog_SignUp.this, "사용할 수 없는 문자 입니다.", Toast.LENGTH_SHORT).show();
					// Returning an empty string replaces the insertion with nothing; returning
					// null keeps it as typed.
					return "";
				}

				return null;
			}
		};
		// setFilters replaces any filters set in the layout, such as a maxLength, with this single
		// filter.
		su_id.setFilters(new InputFilter[]{enableidFilter});
		checkId.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							if (su_id.getText().length() > 0)
							{
								// Ids need at least 5 characters before the server is asked; 1 to
								// 4 only show a toast.
								if (su_id.getText().length() <= 4)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											Toast.makeText(Dialog_SignUp.this, "아이디는 5글자 이상입니다.", Toast.LENGTH_SHORT).show();
										}
									});
								}
								else
								{
									String data = httpRequest.checkUserId(su_id.getText().toString());
									JSONObject json = new JSONObject(data);
									String success = json.getString("success");
									// ok, case-insensitive, marks the id usable; no and nona are
									// exact codes, and anything else is shown as an existing id.
									if (success.toLowerCase().equals("ok"))
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "사용가능한 아이디 입니다.", Toast.LENGTH_SHORT).show();
												idCheck = true;
											}
										});
									}
									else if (success.equals("no"))
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "이미 사용중인 아이디입니다.", Toast.LENGTH_SHORT).show();
											}
										});
									}
									else if (success.equals("nona"))
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "사용할 수 없는 아이디 입니다.", Toast.LENGTH_SHORT).show();
											}
										});
									}
									else
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												Toast.makeText(Dialog_SignUp.this, "이미 존재하는 아이디 입니다.", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}
							else
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										Toast.makeText(Dialog_SignUp.this, "아이디를 입력해 주세요.", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				thread.setDaemon(true);
				thread.start();
			}
		});

		InputFilter enablepwdFilter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{

				// Passwords allow ASCII letters, digits and @ # $ %; the same filter object serves
				// both password fields.
				Pattern ps = Pattern.compile("^[A-Za-z0-9@#$%]*$");
				if (!ps.matcher(source).matches())
				{
					Toast.makeText(Dialog_SignUp.this, "사용할 수 없는 문자 입니다.", Toast.LENGTH_SHORT).show();
					return "";
				}

				return null;
			}
		};
		su_pwd.setFilters(new InputFilter[]{enablepwdFilter});
		su_pwdre.setFilters(new InputFilter[]{enablepwdFilter});

		//버튼 액션.
		Button su_signup = (Button) findViewById(R.id.su_signup);
		su_signup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Greeting pattern: one or more characters from the Hangul compatibility jamo
				// block, the Hangul syllables block and a few single code points. It is applied
				// only when the trimmed greeting is non-empty.
				Pattern ps = Pattern.compile("^[\u3131-\u3163\uac00-\ud7a3\u318d\u119e\u11a2\u2025]+$");

				// Checks run in a fixed order and only the first failing one is reported: nickname
				// 3 to 10 characters, id 5 to 30, both duplicate checks, passwords, then birth
				// year, agreements, age, greeting and the in-flight guard.
				if (su_nickname.getText().toString().length() <= 2)
				{
					Toast.makeText(Dialog_SignUp.this, "닉네임은 3글자 이상입니다.", Toast.LENGTH_SHORT).show();
				}
				else if (su_nickname.getText().toString().length() > 10)
				{
					Toast.makeText(Dialog_SignUp.this, "닉네임은 10글자 이하입니다.", Toast.LENGTH_SHORT).show();
				}
				else if (su_id.getText().toString().length() <= 4)
				{
					Toast.makeText(Dialog_SignUp.this, "아이디는 5글자 이상입니다.", Toast.LENGTH_SHORT).show();
				}
				else if (su_id.getText().toString().length() > 30)
				{
					Toast.makeText(Dialog_SignUp.this, "아이디는 30글자 이하입니다.", Toast.LENGTH_SHORT).show();
				}
				else if (!nickNameCheck)
				{
					Toast.makeText(Dialog_SignUp.this, "닉네임 중복체크를 해주세요.", Toast.LENGTH_SHORT).show();
				}
				else if (!idCheck)
				{
					Toast.makeText(Dialog_SignUp.this, "아이디 중복체크를 해주세요.", Toast.LENGTH_SHORT).show();
				}
				else if ((su_pwd.getText().toString().length() == 0 || su_pwdre.getText().toString().length() == 0) || !su_pwd.getText().toString().equals(su_pwdre.getText().toString()))
				{
					// The password has no length rule beyond being non-empty, and both fields must
					// hold identical text.
					Toast.makeText(Dialog_SignUp.this, "비밀번호를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (su_year.getSelectedItem().toString().equals("생년"))
					{
						Toast.makeText(Dialog_SignUp.this, "생년을 선택 하셔야 합니다.", Toast.LENGTH_SHORT).show();
					}
					else if(!check_law_agree.isChecked())
					{
						Toast.makeText(Dialog_SignUp.this,"모든 약관에 동의하셔야 합니다.", Toast.LENGTH_SHORT).show();
					}
					else if(!check_personal_agree.isChecked())
					{
						Toast.makeText(Dialog_SignUp.this,"모든 약관에 동의하셔야 합니다.", Toast.LENGTH_SHORT).show();
					}
					else if(!check_handle_agree.isChecked())
					{
						Toast.makeText(Dialog_SignUp.this,"모든 약관에 동의하셔야 합니다.", Toast.LENGTH_SHORT).show();
					}
					else if(!check_push_agree.isChecked())
					{
						Toast.makeText(Dialog_SignUp.this,"모든 약관에 동의하셔야 합니다.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						int nowyear = new Date().getYear() + 1900;
						int selecteyear = Integer.parseInt(su_year.getSelectedItem().toString());

						// Age counts the birth year as 1: for current year Y, choosing Y-18 gives
						// 19 and passes, while Y-17 gives 18 and is refused.
						if (nowyear - selecteyear + 1 < 19)
						{
							Toast.makeText(Dialog_SignUp.this, "미성년자는 가입할 수 없습니다.", Toast.LENGTH_SHORT).show();
						}
						else if(!ps.matcher(su_introduce.getText().toString().trim()).matches() && su_introduce.getText().toString().trim().length() > 0)
						{
							Toast.makeText(Dialog_SignUp.this, "인사말은 한글만 입력 가능합니다.", Toast.LENGTH_SHORT).show();
						}
						else
						{
							if (signupFlag)
							{
								Toast.makeText(Dialog_SignUp.this, "회원가입을 요청중입니다.", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// If neither radio button is checked, sex keeps its earlier value,
								// the empty string on the first attempt.
								int checkedId = su_sex_radiogroup.getCheckedRadioButtonId();
								if (checkedId == R.id.su_female)
								{
									sex = "F";
								}
								else if (checkedId == R.id.su_male)
								{
									sex = "M";
								}
								// Set before the worker starts so a second tap during the request
								// hits the guard above; both outcome paths below reset it on the
								// main thread.
								signupFlag = true;
								final ProgressDialog prodial = new ProgressDialog(Dialog_SignUp.this);
								prodial.setMessage("회원가입을 요청중입니다.");
								prodial.show();
								// Anonymous Thread subclass whose regId starts empty and is sent
								// to the server as the empty string.
								Thread thread = new Thread()
								{
									String result = new String();
									String regId = "";

									public void run()
									{
										try
										{
											TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

											int permissionCheck = ContextCompat.checkSelfPermission(Dialog_SignUp.this, Manifest.permission.READ_PHONE_STATE);

											String simOperator = telephonyManager.getNetworkOperator().trim();
											// deviceid is written here on the worker and read
											// later in the posted runnable; the post orders the
											// write before the read.
											deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

											// Birth year, region and interest are sent as the
											// spinners' display strings, and netinfo is taken from
											// preferences rather than from the netinfo field.
											result = httpRequest.signUpUser(deviceid, su_nickname.getText().toString(), su_id.getText().toString(), su_pwd.getText().toString(), su_introduce.getText().toString(), sex, regId, "", pref.getString("netinfo", ""), su_year.getSelectedItem().toString(), su_city.getSelectedItem().toString(), Global_Data.GUBUN, su_interest.getSelectedItem().toString());
											final JSONObject json = new JSONObject(result);
											// The reply code is lowercased once here, so every
											// comparison against it below is case-insensitive.
											final String success = json.getString("success").toLowerCase();
											// The new member's record is fetched here, off the main thread.
											final String uprs = success.equals("ok") ? httpRequest.pnumToMember(pref.getString("netinfo", ""), pref.getString("deviceid", ""), su_id.getText().toString()) : "";

											handler.post(new Runnable()
											{


												@Override
												public void run()
												{
													// The progress dialog is dismissed before any branch
													// runs, including branches that later throw.
													prodial.dismiss();
													try
													{
														if (success.equals("ok"))
														{
															// The device id is stored as the user id first and
															// replaced below by the server's userid when the
															// member lookup returns ok.
															cg.setUserId(deviceid);

															// If uprs is not valid JSON this throws, and the
															// catch below skips saving inresult and opening
															// Dialog_Confirm; only signupFlag is reset.
															JSONObject ujson = new JSONObject(uprs);
															String usuccess = ujson.getString("success").toLowerCase();
															SharedPreferences.Editor editor = pref.edit();
															if (usuccess.equals("ok"))
															{

																if(regId.length() > 50)
																{
																	if(!ujson.get("regid").toString().equals(regId))
																	{
																		httpRequest.updateRegId(ujson.get("idx").toString(), regId, deviceid);
																	}
																}

																// The member record is copied key by key; a missing
																// key makes ujson.get throw before commit, so none
																// of these edits is saved and the success steps are
																// skipped.
																editor.putString("idx", ujson.get("useridx").toString());
																editor.putString("mainid", ujson.get("userid").toString());
																editor.putString("username", ujson.get("username").toString());
																editor.putString("userloginid", ujson.get("userloginid").toString());
																editor.putString("status", ujson.get("status").toString());
																editor.putString("sex", ujson.get("sex").toString());
																editor.putString("location", ujson.get("location").toString());
																editor.putString("age", ujson.get("age").toString());
																editor.putString("profile", ujson.get("profile").toString());
																editor.putString("introduce", ujson.get("introduce").toString());
																editor.putString("interestment", ujson.get("interestment").toString());
																editor.putString("injung", ujson.get("injung").toString());
																editor.putString("badge", ujson.get("badge").toString());
																editor.putString("billpageview", ujson.get("billpageview").toString());
																editor.putString("hiddenpageview", ujson.get("hiddenpageview").toString());
																editor.commit();
																cg.setUserId(ujson.get("userid").toString());
																cg.setUserName(ujson.get("username").toString());
															}
															// inresult is saved even when the member lookup did
															// not return ok, so preferences record the sign-up
															// as done either way.
															editor.putString("inresult", "OK");
															editor.commit();


															Toast.makeText(getApplicationContext(), "회원가입에 성공하였습니다.", Toast.LENGTH_LONG).show();

															// Dialog_Confirm gets isFirst set to true; finishing
															// this screen removes it from the back stack beneath
															// the new one.
															Intent intent = new Intent(Dialog_SignUp.this,Dialog_Confirm.class);
															intent.putExtra("isFirst",true);
															finish();
															startActivity(intent);
														}
														else if (success.equals("2"))
														{
															Toast.makeText(getApplicationContext(), "회원가입에 실패하였습니다.", Toast.LENGTH_LONG).show();
														}
														else if (success.equals("black") || success.equals("userout") || success.equals("user"))
														{
															// status comes from the sign-up reply and selects
															// the message fetched by getBlackMent, which runs on
															// a new thread because this code is on the main
															// thread.
															final String status = json.getString("status");
															Thread thread = new Thread(new Runnable()
															{
																public void run()
																{
																	try
																	{
																		String data = httpRequest.getBlackMent(status);
																		final JSONObject json = new JSONObject(data);
																		final String success = json.getString("success");
																		handler.post(new Runnable()
																		{
																			public void run()
																			{
																				try
																				{
																					// Here ok is compared case-sensitively, unlike the
																					// outer reply checks.
																					if (success.equals("ok"))
																					{
																						String blockment = json.getString("blockment");
																						Toast.makeText(getApplicationContext(), blockment, Toast.LENGTH_LONG).show();
																					}
																					else
																					{
																						Toast.makeText(getApplicationContext(), "서비스를 사용하실 수 없는 단말기 입니다.", Toast.LENGTH_LONG).show();
																					}
																				}
																				catch (Exception e)
																				{
																					e.printStackTrace();
																				}
																			}
																		});
																	}
																	catch (Exception e)
																	{
																		e.printStackTrace();
																	}
																}
															});
															thread.start();
														}
														else
														{
															Toast.makeText(getApplicationContext(), "회원가입에 실패하였습니다.", Toast.LENGTH_LONG).show();
														}
													}
													catch (Exception e)
													{
														e.printStackTrace();
													}
													// Reached after every branch and after a caught
													// exception, so the button accepts another attempt.
													signupFlag = false;
												}
											});
										}
										catch (Exception e)
										{
											e.printStackTrace();
											// Failures before the post, such as a network error or
											// an invalid JSON reply, still reach the main thread
											// to close the dialog, show the failure toast and
											// clear the guard.
											handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													prodial.dismiss();
													Toast.makeText(getApplicationContext(), "회원가입에 실패하였습니다.", Toast.LENGTH_LONG).show();
													signupFlag = false;
												}
											});
										}
									}
								};
								thread.setDaemon(true);
								thread.start();
							}
						}

					}
				}
			}
		});

		// Applies only when opened with first set to true; tapping outside the dialog-styled
		// window then leaves it open.
		if(isFirst)
			setFinishOnTouchOutside(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On the first-run screen the back key goes to BackPressCloseHandler and is consumed;
		// other keys, and every key when isFirst is false, get the default handling.
		if(isFirst && keyCode == KeyEvent.KEYCODE_BACK)
		{
			backPressCloseHandler.onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

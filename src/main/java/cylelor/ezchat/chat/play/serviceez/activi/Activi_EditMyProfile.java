/*
 * Lets the signed-in member edit their profile: nickname, password, introduction, location,
 * interest and photo. onCreate wires the views, then a background thread loads the interest list
 * and, only after that adapter exists, starts a second thread that fills the form from the member
 * info. A photo comes from the gallery or the camera, passes through the crop screen, and is
 * copied into the app data directory; absolutePath holds that copy until save. Saving validates
 * the form on the main thread, uploads any new photo, posts the profile update and, on success,
 * writes preferences and finishes with result 1000. All network work runs on daemon threads that
 * post their UI changes back through handler.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.JsonArraySort;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Confirm;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activi_EditMyProfile extends Activity {
	Spinner 	su_city, su_interest, editLocation;
	TextView 	detailAge, detailSex,  editGrade;
	EditText    editNickName, editPwd, editPwdRe, editIntroduce;
	ImageView 	editProfile;
	Button 		detailInnum, checkNickName;
	TextView 	detail_inpnum;
	LinearLayout 	detail_inok;
	ImageView 		detailShield;

	/**
	 * Request code for the phone confirmation screen; onActivityResult matches it to refresh the
	 * verified-number views.
	 */
	private static final int CONFIRM_DIALOG 		= 1515;

	ArrayAdapter<String> 	subAdapter, interestAdapter;
	ArrayList<String> 		subtime;
	SharedPreferences 		sharedPrefs;


	/**
	 * Same value as the request code that takeAlbum passes and that onActivityResult's gallery
	 * case reads, though both of those use the literal 1.
	 */
	public int TAKE_GALLERY = 1;
	private AlertDialog mDialog = null;

	SharedPreferences.Editor edit;

	Uri    contentUri;
	String mCurrentPhotoPath;
	
	Global_Data cg;
	
	String filePath;
	/**
	 * Path of the copied, cropped photo. Empty means no new photo, so save skips the upload;
	 * removing the photo resets it to empty.
	 */
	String absolutePath = "";
	String imgWidth = "";
	String imgHeight= "";
	String finalLocation;
	String voiceString = "";
	String contentString = "";
	String fileType      = "";
	
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	
	Handler handler = new Handler();

	Thread authThread, profileSub;
	
	/**
	 * profile is the member's photo address with spaces turned into %20. It is sent back unchanged
	 * when no new photo is chosen, and becomes default after a removal.
	 */
	String 		profile, urlFilePath;
	String 		main_profile = "";

	int 		pathType;
	int 		recFlag = 0;

	Uri 		mImageCaptureUri = null;
	Bitmap 		defaultImage;
	
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	ImageView cBitmap;
	SeekBar   voiceProgressBar;

	/**
	 * Gate read by the save button; the nickname watcher, the member-info fill and the server
	 * check set it.
	 */
	boolean nickNameCheck = true;
	/**
	 * Call settings copied from member info and passed back as they are on every update; they stay
	 * "0" until that load finishes.
	 */
	String susinvcall = "0";
	String susincall  = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_activi_setpersonalinfomation);
		// FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		// The fade-in set is static and outlives the activity, so clearing it makes each image
		// fade in again on this screen.
		AnimateFirstDisplayListener.displayedImages.clear();

		// Shared by every displayImage call here: a placeholder while loading, a fallback for
		// empty or failed URIs, memory and disk caching, EXIF orientation, and corners rounded
		// with radius 30.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_load_wait).showImageForEmptyUri(R.drawable.bg_payment)
		.showImageOnFail(R.drawable.bg_payment).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(30)).build();

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		cg = (Global_Data)getApplication();

		su_city = (Spinner)findViewById(R.id.su_city);
		su_interest = (Spinner)findViewById(R.id.su_interest);
		detailAge = (TextView)findViewById(R.id.detailAge);
		detailSex = (TextView)findViewById(R.id.detailSex);
		editNickName = (EditText)findViewById(R.id.editNickName);
		editPwd     = (EditText)findViewById(R.id.editPwd);
		editPwdRe   = (EditText)findViewById(R.id.editPwdRe);
		editIntroduce = (EditText)findViewById(R.id.editIntroduce);
		editProfile = (ImageView)findViewById(R.id.editProfile);
		editGrade   = (TextView)findViewById(R.id.editGrade);
		detailInnum = (Button) findViewById(R.id.detailInnum);
		detail_inpnum = (TextView)findViewById(R.id.detail_inpnum);
		detail_inok = (LinearLayout)findViewById(R.id.detail_inok);
		detailShield = (ImageView) findViewById(R.id.detailShield);
		checkNickName = (Button) findViewById(R.id.checkNickName);

		// Checks only the inserted text. If any character is outside letters, digits and @#$%, the
		// whole insertion is dropped by returning an empty string, while null keeps it. Typing a
		// passes and pasting ab! inserts nothing. Deletions pass because an empty source matches
		// the pattern.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				Pattern ps = Pattern.compile("^[A-Za-z0-9@#$%]*$");
				if (!ps.matcher(source).matches()) {
					Toast.makeText(Activi_EditMyProfile.this, "사용할 수 없는 문자 입니다.", Toast.LENGTH_SHORT).show();
					return "";
			    }
				return null;
			}
		};

		editPwd.setFilters(new InputFilter[]{filter});
		editPwdRe.setFilters(new InputFilter[]{filter});



		edit = sharedPrefs.edit();

		// The grade label comes from the cached status preference, not from the server: "1" shows
		// VIP, and anything else, or a missing key, shows the regular-member label.
		if(sharedPrefs.getString("status", "0").equals("1")){
			editGrade.setText("VIP");
		} else {
			editGrade.setText("일반회원");
		}

		editNickName.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Any change of the nickname, from any keyboard, marks it unchecked. The flag is
				// true for the nickname the member info loads, so an untouched nickname can be saved
				// without a server check, and it only becomes true again after the server answers
				// "ok".
				nickNameCheck = false;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		checkNickName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs off the main thread because checkNickName does network I/O. Every toast and
				// the flag change are posted back through handler.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if(editNickName.getText().length() > 0) {
								// A nickname equal to the cached username gets only a notice, and
								// the flag is left as it is.
								if (editNickName.getText().toString().equals(sharedPrefs.getString("username", ""))) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Activi_EditMyProfile.this, "현재 닉네임 입니다.", Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									// Length is checked before the server call, so one or two
									// characters never reach it. The reply codes below are
									// compared case-sensitively, except ok.
									if (editNickName.getText().length() <= 2) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Activi_EditMyProfile.this, "닉네임은 3글자 이상입니다.", Toast.LENGTH_SHORT).show();
											}
										});
									} else {
										String response = httpRequest.checkNickName(editNickName.getText().toString());
										JSONObject result = new JSONObject(response);
										if (result.getString("success").toLowerCase().equals("ok")) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_EditMyProfile.this, "사용가능한 닉네임 입니다.", Toast.LENGTH_SHORT).show();
													nickNameCheck = true;
												}
											});
										} else if (result.getString("success").equals("E")) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_EditMyProfile.this, "영어는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
												}
											});
										} else if (result.getString("success").equals("N")) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_EditMyProfile.this, "숫자는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
												}
											});
										} else if (result.getString("success").equals("C")) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_EditMyProfile.this, "특수기호는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
												}
											});
										} else if (result.getString("success").equals("Z")) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_EditMyProfile.this, "제제 받은 닉네임입니다. 다른 닉네임을 사용해 주세요.", Toast.LENGTH_SHORT).show();
												}
											});
										} else if (result.getString("success").equals("U")) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_EditMyProfile.this, "입력한 글자 개수로는 사용불가능 합니다.", Toast.LENGTH_SHORT).show();
												}
											});
										} else {
											// Any code not listed above, including an empty one,
											// is reported as an existing nickname.
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_EditMyProfile.this, "이미 존재하는 닉네임 입니다.", Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								}
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Activi_EditMyProfile.this, "닉네임을 입력해 주세요.", Toast.LENGTH_SHORT).show();
									}
								});
							}

						} catch (Exception e) {
							// A failed request or an unparsable reply only prints the trace: no
							// toast is shown and the flag is unchanged.
							e.printStackTrace();
						}
					}
				});
				thread.setDaemon(true);
				thread.start();
			}
		});

		RelativeLayout close_btn = (RelativeLayout)findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Location choices come from a string array resource. The final adapter is kept so the
		// member-info step can select the stored location by its text.
		final String[] location 	= getResources().getStringArray(R.array.location1);
		final ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(this, R.layout.s_item_spinner_profile, location);
		su_city.setAdapter(locationAdapter);
		su_city.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {

			}
			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});

		Button ok_btn = (Button)findViewById(R.id.ok_btn);

		editProfile.setScaleType(ScaleType.CENTER_CROP);

		// Opens the confirmation screen with isFirst false; its result is handled under
		// CONFIRM_DIALOG.
		detailInnum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i 		= new Intent(Activi_EditMyProfile.this, Dialog_Confirm.class);
				i.putExtra("isFirst", false);
				startActivityForResult(i, CONFIRM_DIALOG);
			}
		});

		ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After spaces are removed, every character of the introduction must be a Hangul
				// jamo or syllable, or one of the few other listed characters.
				Pattern p 		= Pattern.compile("^[\u3131-\u3163\uac00-\ud7a3\u318d\u119e\u11a2\u2025]+$");
				// Checks run in this order and stop at the first failure: length 3 to 10, nickname
				// checked, password pair matching when a password is typed, introduction Hangul or
				// empty. Example: 안녕 하세요 becomes 안녕하세요 and passes; hello fails; an introduction of
				// only spaces becomes empty and passes.
				if(editNickName.getText().length() <= 2){
					Toast.makeText(Activi_EditMyProfile.this, "닉네임은 3글자 이상 입니다.", Toast.LENGTH_SHORT).show();
				} else if(editNickName.getText().length() > 10) {
					Toast.makeText(Activi_EditMyProfile.this, "닉네임은 10글자 이하 입니다.", Toast.LENGTH_SHORT).show();
				} else if(!nickNameCheck){
					Toast.makeText(Activi_EditMyProfile.this, "닉네임 중복체크를 해주세요.", Toast.LENGTH_SHORT).show();
				} else if (((editPwd.getText().length() > 0) && !editPwd.getText().toString().equals(editPwdRe.getText().toString()))) {
					Toast.makeText(Activi_EditMyProfile.this, "변경할 비밀번호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
				} else if (!p.matcher(editIntroduce.getText().toString().replaceAll(" ","")).matches() && editIntroduce.getText().toString().replaceAll(" ","").length() > 0) {
					Toast.makeText(Activi_EditMyProfile.this, "인사말은 한글만 입력 가능합니다.", Toast.LENGTH_SHORT).show();
				} else {
					// Earlier checks already made a non-empty password match its repeat, so the
					// flag simply records whether a password was typed.
					boolean editPwdFlag = false;
					if((editPwd.getText().length() > 0) && editPwd.getText().toString().equals(editPwdRe.getText().toString())){
						editPwdFlag = true;
					}
					// Every path the worker posts back dismisses this dialog, including the
					// exception path.
					final ProgressDialog prdial = new ProgressDialog(Activi_EditMyProfile.this);
					prdial.setMessage("회원정보를 업데이트 하고 있습니다.");
					prdial.show();
					final boolean finalEpFlag = editPwdFlag;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String memberResponse = "";
								// A non-empty path means onActivityResult copied a cropped photo,
								// which must be uploaded before the profile update.
								if (!absolutePath.equals("")) {
									File file = new File(absolutePath);
									String filename = file.getName();
									// A name from createCopyAndReturnRealPath, a 13-digit
									// millisecond count plus .jpeg, is 18 characters long.
									if (filename.length() > 50){
										memberResponse = "OVERLENGTH";
									} else {
										String serverPath = "";


										// If the upload reply is not ok, memberResponse stays
										// empty. Parsing it below then throws, and the catch shows
										// the failure dialog.
										String response = httpRequest.uploadFile(absolutePath, sharedPrefs.getString("idx", ""), imgWidth, imgHeight);


										Log.e("profile", response);
										JSONObject result = new JSONObject(response);

										// The profile is updated with the server-side filename
										// only after the upload reports ok. That address is then
										// stored under the "profile" preference.
										if (result.getString("success").toLowerCase().equals("ok")) {
											serverPath = result.getString("filename");
											memberResponse =  httpRequest.updateProfile(sharedPrefs.getString("idx", ""), editNickName.getText().toString(), "", editIntroduce.getText().toString(), su_city.getSelectedItem().toString(), su_interest.getSelectedItem().toString(), susinvcall, susincall, 0, 0, serverPath, editPwd.getText().toString(), finalEpFlag);
											SharedPreferences.Editor edit = sharedPrefs.edit();
											edit.putString("profile", serverPath);
											edit.commit();
										}
									}
								} else {
									// Without a new photo, the stored address is sent back so the
									// photo stays; after a removal that address is default.
									memberResponse  =  httpRequest.updateProfile(sharedPrefs.getString("idx", ""), editNickName.getText().toString(), "", editIntroduce.getText().toString(), su_city.getSelectedItem().toString(), su_interest.getSelectedItem().toString(), susinvcall, susincall, 0, 0, profile,editPwd.getText().toString(), finalEpFlag);
								}

								// "OVERLENGTH" is not JSON, so it is not parsed
								String upSuccess = "";
								if (!memberResponse.equals("OVERLENGTH")) {
									JSONObject upObj = new JSONObject(memberResponse);
									upSuccess = upObj.getString("success").toLowerCase();
								}

								// Only an ok reply updates the cached name, preferences and
								// result. Any other reply shows the failure dialog and keeps the
								// screen open for another try.
								if (upSuccess.equals("ok")) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											prdial.dismiss();

											cg.setUserName(editNickName.getText().toString());

											Toast.makeText(Activi_EditMyProfile.this, "회원정보수정이 완료되었습니다.", Toast.LENGTH_SHORT).show();

											SharedPreferences.Editor edit = sharedPrefs.edit();
											// The nickname, location and introduction are written
											// to preferences here; the drawer header reads them.
											edit.putString("username", editNickName.getText().toString());
											edit.putString("location", su_city.getSelectedItem().toString());
											edit.putString("introduce", editIntroduce.getText().toString());
											edit.commit();

											// Result code 1000 tells the caller the profile
											// changed.
											setResult(1000);
											finish();
										}

									});
								}  else if (memberResponse.equals("OVERLENGTH")){
									handler.post(new Runnable() {
										@Override
										public void run() {
											prdial.dismiss();
											Toast.makeText(Activi_EditMyProfile.this, "파일 이름이 너무 깁니다.", Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											prdial.dismiss();
											mDialog = createDialog();
											mDialog.show();
										}
									});
								}

							} catch (Exception e) {
								e.printStackTrace();
								handler.post(new Runnable() {
									@Override
									public void run() {
										prdial.dismiss();
										mDialog = createDialog();
										mDialog.show();
									}
								});
							}
						}
					});
					thread.setDaemon(true);
					thread.start();
				}
			}
		});


		// Created here but started only after the interest adapter exists, because the fill step
		// selects the stored interest through interestAdapter. If the interest load fails, this
		// thread never runs and the form stays empty.
		authThread = new Thread(new Runnable() {
			public void run() {

				try {

					String response = httpRequest.getMemberInfo(sharedPrefs.getString("idx", ""));
					final JSONObject miJson = new JSONObject(response);
					String success = miJson.getString("success");

					if (success.toLowerCase().equals("ok")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									JSONObject object = miJson;
									// setText fires the nickname watcher, which clears the flag,
									// so the flag is set true right after; the loaded name needs
									// no check.
									editNickName.setText(object.get("username").toString());
									nickNameCheck = true;
									editIntroduce.setText(object.get("introduce").toString());
									int age = Integer.parseInt(object.get("age").toString());

									// Adds 1900 to Date's year offset, subtracts the stored age
									// value and adds one. Example: a value 30 below the current
									// year shows 31살.
									detailAge.setText((new Date().getYear() + 1900 - age + 1)+"살");
									su_city.setSelection(locationAdapter.getPosition(object.get("location").toString()));
									su_interest.setSelection(interestAdapter.getPosition(object.get("interestment").toString()));
									// Spaces become %20 only in the copy sent back on save; the
									// image loader below uses the raw value.
									profile = object.get("profile").toString().replaceAll(" ", "%20");
									// The call settings go back unchanged with every save.
									susinvcall = object.get("susinvcall").toString();
									susincall = object.get("susincall").toString();

									if (object.get("sex").equals("F")) {
										detailSex.setText("여성");
										defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.new_img_woman);
									} else {
										detailSex.setText("남성");
										defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.new_img_man);
									}


									// With no photo, the placeholder is shown and a tap chooses
									// gallery or camera. With a photo, a tap offers only removal,
									// so a new photo can be picked only after the current one is
									// removed.
									if(profile.equals("default")||profile.equals("")) {

										ImageLoader.getInstance().displayImage("drawable://" + R.drawable.img_no_photo, editProfile, options, animateFirstListener);

										editProfile.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												showSelectDialog();

											}

										});


									} else {
										try{
											main_profile = object.get("profile").toString();
											ImageLoader.getInstance().displayImage(main_profile,editProfile,options, animateFirstListener);

											editProfile.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {

													showProfileDialog();

												}

											});

										} catch (Exception e){
											e.printStackTrace();
										}

									}


								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});


		// Loads the interest list first, because the spinner and the member-info thread both
		// depend on it.
		Thread addItemThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String response = httpRequest.getInterestMent();
					JSONObject object = new JSONObject(response);
					String success = object.getString("success");
					if (success.toLowerCase().equals("ok")) {
						JSONArray origArray = object.getJSONArray("itemlist");

						// Items are read from the array JsonArraySort.sort returns for the idx
						// key, while the loop bound uses the original array's length.
						JSONArray itemList = JsonArraySort.sort(origArray, "idx");
						final ArrayList<String> mentArray = new ArrayList<>();
						for(int i=0;i<origArray.length();i++){
							JSONObject item 		= itemList.getJSONObject(i);
							mentArray.add(item.getString("interestment"));
						}
						// The adapter and spinner are set on the main thread, and authThread is
						// started from there only after setAdapter has run.
						handler.post(new Runnable() {
							@Override
							public void run() {
								interestAdapter = new ArrayAdapter<>(Activi_EditMyProfile.this, R.layout.s_item_spinner_profile, mentArray);
								su_interest.setAdapter(interestAdapter);
								su_interest.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
									@Override
									public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {

									}
									@Override
									public void onNothingSelected(android.widget.AdapterView<?> parent) {
									}
								});

								authThread.setDaemon(true);
								authThread.start();
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		addItemThread.setDaemon(true);
		addItemThread.start();
	}

	/**
	 * Lists gallery, then camera. The tapped index picks takeAlbum or takePicture, and both of
	 * them lead through onActivityResult to the crop screen.
	 */
	public void showSelectDialog() {
		String[] items = {"갤러리","카메라"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					takeAlbum();
					break;
				case 1:
					takePicture();
					break;
				}
			}
		};
		builder.setItems(items, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The single option removes the photo on the server. It sends the current form values with an
	 * empty photo address, an empty password and the password flag false.
	 */
	public void showProfileDialog() {
		String[] items = {"프로필사진 제거"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case 0:
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									String userMember = httpRequest.updateProfile(sharedPrefs.getString("idx", ""), editNickName.getText().toString(), "", editIntroduce.getText().toString(), su_city.getSelectedItem().toString(), su_interest.getSelectedItem().toString(), susinvcall, susincall, 0, 0, "", "", false);

									JSONObject upObj = new JSONObject(userMember);
									final String upSuccess = upObj.getString("success").toLowerCase();

									handler.post(new Runnable() {
										@Override
										public void run() {
											if (upSuccess.equals("ok")) {
												Toast.makeText(Activi_EditMyProfile.this, "프로필 사진이 제거되었습니다.", Toast.LENGTH_SHORT).show();
												// absolutePath is cleared so that the next save does
												// not upload the earlier cropped file again.
												profile = "default";
												absolutePath = "";
												contentString = "";
												ImageLoader.getInstance().displayImage("drawable://" + R.drawable.img_no_photo, editProfile, options, animateFirstListener);

												editProfile.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														showSelectDialog();
													}
												});
												// The cached profile preference is set to default to
												// match the server.
												SharedPreferences.Editor edit = sharedPrefs.edit();
												edit.putString("profile", "default");
												edit.commit();

											} else {
												Toast.makeText(Activi_EditMyProfile.this, "프로필 사진 제거가 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
											}
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
						thread.setDaemon(true);
						thread.start();

						break;
				}
			}
		};
		builder.setItems(items, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	/**
	 * Request code 1 brings the picked image back to the gallery case of onActivityResult.
	 */
	private void takeAlbum(){
		Uri contentUri = MediaStore.Images.Media.getContentUri("external");
		new Intent();

		Intent intent = new Intent(Intent.ACTION_PICK,contentUri);
		intent.setType("image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, 1);
	}

	/**
	 * MediaStore entry the camera writes into. It is kept as a field because onActivityResult
	 * crops this URI rather than reading the result intent.
	 */
	Uri imageUri;
	private void takePicture(){
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Runs only when some app handles image capture; otherwise the tap does nothing.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			// 사진을 찍어, 파일이 해당 경로로 저장되도록 촬영유형의 intent 에 해당 URI 정보를 추가.
			imageUri = createImageUri("image/jpeg");

			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
			this.startActivityForResult(cameraIntent, 0);
		}
	}


	/**
	 * Names the entry JPEG_ followed by the current time to the second, inserts it into external
	 * images, and returns the new content URI, or null if the insert fails.
	 */
	private Uri createImageUri(String mimeType) {
		// 이미지명 검색 시간 + 이미지명
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String filename				 	= "JPEG_"+simpleDateFormat.format(new Date());
		ContentValues values 				= new ContentValues();

		//"mime_type" 의 키 값에 "마임타입명/이미지 타입명(확장자 명)" "image/jpeg" ,
		// "_display_name" 의 키 값에는 이미지명을 넣어주세요.
		values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		// "external" 은 외장 저장소에 담겠다는 의미입니다.
		return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Copies whatever the URI points to into the app data directory and returns the copy's
	 * absolute path. It returns null when there is no resolver, the stream cannot be opened, or a
	 * read or write fails. Only the text after the last dot of path is used, as the extension:
	 * cropped.jpg.jpeg gives jpeg. The new path is also stored in the filePath field.
	 */
	public String createCopyAndReturnRealPath(Uri uri, String path) {
		ContentResolver c = getContentResolver();
		if (c == null) {
			return null;
		}

		// 파일 경로를 만듬
		String filePath = getApplicationInfo().dataDir + File.separator
				+ System.currentTimeMillis()+"."+path.substring(path.lastIndexOf(".")+1);
		File file = new File(filePath);
		this.filePath = filePath;

		try {
			// 매개변수로 넘어온 uri 를 통해 파일을 읽어오기 위한 스트림을 얻어옴
			InputStream is = c.openInputStream(uri);
			if (is == null) {
				return null;
			}

			// 스트림으로부터 파일로 데이터를 이동시키기 위한 출력스트림 생성
			OutputStream os = new FileOutputStream(file);

			byte[] buf = new byte[1024];
			int read;
			// read returns -1 at the end of the stream. With a 1024-byte buffer it never returns
			// 0, so the loop copies the whole stream.
			while ((read = is.read(buf)) > 0) {
				os.write(buf, 0, read);
			}


			os.close();
			is.close();
		} catch (IOException e) {
			return null;
		}

		return file.getAbsolutePath();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 0 :
				// Camera: when the capture succeeds, the file it wrote to imageUri is sent to the
				// crop screen.
				if(resultCode == Activity.RESULT_OK){
					// 파일 경로(imageUri)가 있는 인텐트를 넘겨서 크롭 액티비티를 수행함.
					CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).start(this);
				}
				break;

			case 1 :
				// Gallery: continues whenever a result intent exists and crops the URI that intent
				// carries.
				if(intent != null) {
					CropImage.activity(intent.getData()).setGuidelines(CropImageView.Guidelines.ON).start(this);
				}
				break;
			case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE :
				CropImage.ActivityResult result = CropImage.getActivityResult(intent);
				if (resultCode == Activity.RESULT_OK) {
					Uri resultUri = result.getUri();
					// The last path segment plus .jpeg is passed only to supply the extension for
					// the copy. Example: /cache/abc.jpg gives abc.jpg.jpeg, so the copy ends in
					// .jpeg.
					String realPath = resultUri.getPath();
					int idx = realPath.lastIndexOf('/');
					String fileName = realPath;
					if(idx != -1) {
						fileName = realPath.substring(idx + 1);
						fileName = fileName + ".jpeg";

					}

					absolutePath = createCopyAndReturnRealPath(resultUri, fileName);

					Bitmap bitmap;
					try {
						// The preview is a 128x128 center-cropped thumbnail of the cropped image;
						// the upload uses the full copy at absolutePath.
						bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
						Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(bitmap, 128, 128);
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						ThumbImage.compress(Bitmap.CompressFormat.JPEG, 100, bao);

						editProfile.setImageBitmap(ThumbImage);
						// After a new photo is chosen, a tap offers removal, matching the case of
						// a loaded photo.
						editProfile.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								showProfileDialog();

							}

						});

						fileType = "img";

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				break;

			case CONFIRM_DIALOG:
				// Only result code 1 refreshes these views. An injung preference of "1" shows the
				// verified layout, the phonenumok number and the shield; any other value brings
				// the button back and hides the rest.
				if (resultCode == 1) {
					if(sharedPrefs.getString("injung", "0").equals("1")) {
						detailInnum.setVisibility(View.GONE);
						detail_inok.setVisibility(View.VISIBLE);
						detail_inpnum.setText(sharedPrefs.getString("phonenumok", ""));

						detailShield.setVisibility(View.VISIBLE);
					} else {
						detailInnum.setVisibility(View.VISIBLE);
						detail_inok.setVisibility(View.GONE);
						detailShield.setVisibility(View.GONE);
					}

				}

				break;
		}
	}

	private Uri createSaveCropFile(){
		String tempName = "tmp_"+String.valueOf(System.currentTimeMillis()) + ".jpg";
		return FileProvider.getUriForFile(this, Global_Data.fileProviderName, new File(Environment.getExternalStorageDirectory(), tempName));
	}

	public static boolean copyFile(File src, File dst) {
		boolean result = false;
		try {
			InputStream in = new FileInputStream(src);
			try {
				result = copyToFile(in, dst);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	private static boolean copyToFile(InputStream inputStream, File destFile) {
		try {
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}



	/**
	 * Failure alert for a failed save. Back and outside taps cannot dismiss it; its button only
	 * closes it, which leaves the form as it was for another try.
	 */
	private AlertDialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("알림");
		builder.setMessage("회원정보수정이 실패하였습니다. \n 다시 시도해 주세요.");
		builder.setCancelable(false);
		builder.setPositiveButton("확인",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		return builder.create();
	}


	/**
	 * Fades each image URI in over 500 ms the first time it loads. The static synchronized list is
	 * shared by all listeners and threads, so later loads of the same URI appear without animation
	 * until onCreate clears the list.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}


	/**
	 * Pads to two digits: 7 gives 07 and 12 gives 12.
	 */
	public String checkNumSize(int data){
		String s = "";
		if(data<10){
			s = "0"+data;
		} else {
			s = data+"";
		}
		return s;
	}



}

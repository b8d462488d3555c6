/*
 * Alarm settings screen. The chat and push switches read the default SharedPreferences, defaulting
 * to on, and write each toggle back at once. The call switch is kept only in susincall and reaches
 * the server when OK is pressed. onCreate starts authThread, which fetches the member's profile
 * and posts the fields to the main thread. The OK handler resends those fields with updateProfile
 * on a background thread, then shows a toast on success or a failure dialog otherwise. If OK is
 * pressed before the load sets profile, only the failure dialog is shown.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.ImageLoaderUseThread;

import org.json.JSONObject;

public class Activi_SetAlarm extends Activity {
	Switch alarm_chat;
	Switch alarm_push;
	Switch alarm_call;
	Global_Data cg;
	/**
	 * A single editor is shared by both persisted switches; each commit writes whatever has been
	 * put since the previous one.
	 */
	SharedPreferences.Editor edit;
	SeekBar voiceProgressBar;
	String mCurrentPhotoPath;
	Uri contentUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_activi_setalarm);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		// sharedPrefs must be assigned before the reads below and before either background thread
		// uses "idx".
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		cg = (Global_Data) getApplication();

		alarm_chat = (Switch) findViewById(R.id.alarm_chat);
		alarm_push = (Switch) findViewById(R.id.alarm_push);
		alarm_call = (Switch) findViewById(R.id.alarm_call);
		// A missing key counts as true, so chat alarms start enabled on a fresh install.
		Boolean alarm_chat_status = sharedPrefs.getBoolean("alarm_chat", true);
		if (alarm_chat_status)
			alarm_chat.setChecked(true);
		else
			alarm_chat.setChecked(false);

		Boolean alarm_push_status = sharedPrefs.getBoolean("alarm_push", true);
		if (alarm_push_status)
			alarm_push.setChecked(true);
		else
			alarm_push.setChecked(false);

		edit = sharedPrefs.edit();
		alarm_chat
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// commit() writes synchronously on the main thread, so the new value is
						// stored before the listener returns.
						edit.putBoolean("alarm_chat", isChecked);
						edit.commit();

					}

				});
		alarm_push
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						edit.putBoolean("alarm_push", isChecked);
						edit.commit();

					}

				});
		alarm_call
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// This switch is not saved locally. Its state lives only in susincall
						// until OK sends it. The setChecked calls in authThread's load also pass
						// through here and store the same value.
						if (isChecked)
							susincall = "1";
						else
							susincall = "0";

					}

				});

		((RelativeLayout) this.findViewById(R.id.close_btn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();

					}

				});
		((Button) this.findViewById(R.id.ok_btn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// profile is set last by authThread's load, so null means the fields below
						// are not loaded and sending them would blank the stored profile.
						if (profile == null) {
							mDialog = createDialog();
							mDialog.show();
							return;
						}
						// Each outcome below dismisses this dialog through the handler, since the
						// worker thread cannot touch views.
						final ProgressDialog prdial = new ProgressDialog(Activi_SetAlarm.this);
						prdial.setMessage("설정을 저장 하고 있습니다.");
						prdial.show();

						final Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {

									// updateProfile resends the profile fields that authThread
									// loaded; the check above keeps OK from sending them before
									// that load has finished.
									final String response = httpRequest
											.updateProfile(
													sharedPrefs.getString("idx",
															""), nickname, "",
													introduce, city, interest,
													susinvcall, susincall, 0,
													0, profile, "", false);
									// A reply that is not JSON or lacks "success" throws here, and
									// the catch below turns that into the failure dialog.
									final JSONObject post = new JSONObject(
											response);
									// handle the response.
									String success = post.getString("success")
											.toLowerCase();
									// Only "ok", in any letter case because of toLowerCase, counts
									// as saved.
									if (success.equals("ok")) {
										handler.post(new Runnable() {
											public void run() {

												prdial.dismiss();
												Toast.makeText(
														Activi_SetAlarm.this,
														"알람 설정이 저장되었습니다",
														Toast.LENGTH_SHORT).show();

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
						// As a daemon, the thread does not keep the process alive if it is still
						// waiting on the network.
						thread.setDaemon(true);
						thread.start();
					}

				});

		// On a non-ok reply or an exception nothing is posted, so profile stays null and OK can
		// only show the failure dialog.
		authThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					final String response = httpRequest
							.getMemberInfo(sharedPrefs.getString("idx", ""));
					final JSONObject post = new JSONObject(response);

					String success = post.getString("success").toLowerCase();
					if (success.equals("ok")) {
						handler.post(new Runnable() {
							public void run() {

								try {
									nickname = post.get("username").toString();
									introduce = post.get("introduce")
											.toString();
									city = post.get("location").toString();
									interest = post.get("interestment")
											.toString();
									susinvcall = post.get("susinvcall").toString();

									// "1" turns the call switch on, and any other value turns it
									// off.
									if (post.get("susincall").toString()
											.equals("1")) {
										alarm_call.setChecked(true);
										susincall = "1";
									} else {
										alarm_call.setChecked(false);
										susincall = "0";
									}

									// profile is assigned last, so a missing earlier key leaves it
									// null. Spaces are escaped, for example "my pic.jpg" becomes
									// "my%20pic.jpg".
									profile = post.get("profile").toString()
											.replaceAll(" ", "%20");

								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		authThread.setDaemon(true);
		authThread.start();

	}

	/**
	 * The failure dialog cannot be cancelled; its button has no action beyond closing it.
	 */
	private AlertDialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("알림");
		builder.setMessage("설정 저장이 실패하였습니다. \n 다시 시도해 주세요.");
		builder.setCancelable(false);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		return builder.create();
	}

	/**
	 * Zero-pads to two digits: 7 gives "07", and 12 gives "12".
	 */
	public String checkNumSize(int num) {
		if (num < 10)
			return "0" + num;
		else
			return "" + num;

	}

	public int TAKE_GALLERY = 1;
	Thread authThread;
	private AlertDialog mDialog = null;
	SharedPreferences sharedPrefs;
	int pathType;
	String absolutePath = "";
	String imgWidth = "";
	String imgHeight = "";
	String voiceString = "";
	String contentString = "";
	String fileType = "";
	ImageLoaderUseThread imageLoader = new ImageLoaderUseThread();
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	/**
	 * Created while the activity is constructed on the main thread, so every post runs on the UI
	 * thread.
	 */
	Handler handler = new Handler();

	String main_profile = "";
	Uri mImageCaptureUri = null;
	boolean nickNameCheck = true;
	/**
	 * Both flags stay "0" until authThread fills them from the server.
	 */
	String susinvcall = "0";
	String susincall = "0";

	String nickname = "";
	String age = "";
	String interest = "";
	String introduce = "";
	String city = "";
	String profile;
}

/*
 * Shows one member's profile from the values passed in the launching Intent and offers chat,
 * report and close actions. onCreate reads the extras and fills the views: the online marker, the
 * badge, an age computed from a year, colors chosen by sex, and the profile image loaded through
 * Universal Image Loader. It then wires the buttons. When a logged-in viewer of the other sex
 * opens the profile from outside a chat, onCreate also sends the view to the server on a
 * background thread. Login state, own sex and own idx are read from default SharedPreferences, so
 * onCreate, the click handlers and onActivityResult all apply the same checks. The connectivity
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.outsidetool.ImageLoaderUseThread;
import cylelor.ezchat.chat.play.serviceez.outsidetool.NetworkStateReceiver;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Login;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_ProfileReport;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Activi_MemberDetail extends Activity {
	/**
	 * Request code for the report popup. onActivityResult matches on it to tell a report result
	 * apart from the login dialog and chat screen, which both use request code 0.
	 */
	public static final int REPORT_DIALOG = 8282;
	ImageView profileimg;
	String idx, profile, username, age,badge, sex, result,voice;
	ArrayList<HashMap<Object, Object>> al;
	ArrayList<HashMap<Object, Object>> subal;
	ProgressDialog proDial;
	FrameLayout chat_connect_btn;
	/**
	 * Set from the "chat" extra, and false when the extra is absent. When true, the chat button
	 * only closes this screen and no profile view is sent.
	 */
	boolean isChat = false;
	ImageView member_status;
	ImageView member_badge;
	Global_Data cg;
	 SharedPreferences sharedPref;
	SharedPreferences.Editor edit;
	boolean callFlag = true;
	boolean callOkFlag = false;
	boolean internetOk = true;
	int calltime = 0;
	ImageLoaderUseThread imageLoader = new ImageLoaderUseThread();
	android.os.Handler handler = new android.os.Handler();
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	View footer;

	NetworkStateReceiver m_NetworkStateReceiver = null;

	TelephonyManager telephony;

	ConnectivityManager m_ConnManager;

	ListView m_meeting_list;

	boolean mLockListView;

	int currentPage = 0;

	Thread safeNumThread;
	
    private DisplayImageOptions options;
    /**
     * One listener is shared by every displayImage call here, and it fades in only URIs not yet in
     * its static list.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    
    int manColor = 0;
	int  womanColor=  0;
	
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_activi_memberdetail);
		// FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
		// list.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		// The list is static and outlives this activity. Without clearing it, an image already
		// shown on an earlier visit would appear now without the fade.
		AnimateFirstDisplayListener.displayedImages.clear();
        // A wait image shows while loading and bg_payment shows for an empty URI or a failure.
        // Both caches are on, EXIF orientation is honored, and corners are rounded with radius 30.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.img_load_wait)     //로딩중
        .showImageForEmptyUri(R.drawable.bg_payment) //빈 이미지 일때
        .showImageOnFail(R.drawable.bg_payment)   //실패했을때
        .cacheInMemory(true)         //Memorycache에 저장
        .cacheOnDisk(true)            //Diskcache에 저장
        .considerExifParams(true)
        .displayer(new RoundedBitmapDisplayer(30))
        .build();
        
        manColor = getResources().getColor(R.color.color_man_b);
		womanColor=  getResources().getColor(R.color.color_woman_b);
  
		cg = (Global_Data) getApplication();

		sharedPref =PreferenceManager.getDefaultSharedPreferences(this);
		
		edit =sharedPref.edit();

		telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		m_ConnManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		m_NetworkStateReceiver = new NetworkStateReceiver();
		// The register call here and the unregister call in onDestroy must stay paired, or Android
		// reports a leaked receiver when the activity is destroyed.
		registerReceiver(m_NetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		proDial = new ProgressDialog(this);
		proDial.setMessage("로딩중...");

		Intent intent = getIntent();
		idx = intent.getStringExtra("idx");
		profile = intent.getStringExtra("profile");
		username = intent.getStringExtra("username");
		sex = intent.getStringExtra("sex");
		String introduce = intent.getStringExtra("introduce");
		String interestment = intent.getStringExtra("interestment");

		String location = intent.getStringExtra("location");
		String status = intent.getStringExtra("status");
		age = intent.getStringExtra("age");
		badge = intent.getStringExtra("badge");
		isChat = intent.getBooleanExtra("chat", false);

		TextView nickname = (TextView) findViewById(R.id.detailNickname);
		TextView dt_age = (TextView) findViewById(R.id.detailAge);
		TextView dt_slash = (TextView) findViewById(R.id.detailSlash);
		TextView locaTxt = (TextView) findViewById(R.id.detailLocation);
		TextView introTxt = (TextView) findViewById(R.id.detailIntroduce);
		TextView interestTxt = (TextView) findViewById(R.id.detailInterest);

		ImageView detailShield = (ImageView) findViewById(R.id.detailShield);
		profileimg = (ImageView) findViewById(R.id.profileimg);
		member_status = (ImageView) findViewById(R.id.member_status);
		
		member_badge = (ImageView) findViewById(R.id.member_badge);

		
		
		// Only "1" shows the status marker; any other value hides it.
		if (status.equals("1")){
			member_status.setVisibility(View.VISIBLE);
		}else {
			member_status.setVisibility(View.GONE);
		}
		
		// "1", "2" and "3" pick the bronze, silver and gold badge drawables; any other string
		// hides the badge.
		switch (badge) {
		case "1":
			member_badge.setImageResource(R.drawable.ic_badge_bronze);
			member_badge.setVisibility(View.VISIBLE);
			break;
		case "2":
			member_badge.setImageResource(R.drawable.ic_badge_silver);
			member_badge.setVisibility(View.VISIBLE);
			break;
		case "3":
			member_badge.setImageResource(R.drawable.ic_badge_gold);
			member_badge.setVisibility(View.VISIBLE);
			break;
		default:
			member_badge.setVisibility(View.GONE);
			break;
		}
		
		
		
		interestTxt.setText(interestment);
		
		
		int iage =0;
		
		Date today = new Date();
		// Date.getYear counts from 1900, so 1900 is added back to get the calendar year.
		int thisyear = today.getYear() + 1900;
		
		// The "age" extra holds a year, not an age. The shown value is thisyear minus that year
		// plus 1, so with thisyear Y and an extra of Y - 25 the screen shows 26. parseInt throws
		// NumberFormatException if the extra is not a whole number.
		iage= Integer.parseInt(age);
		iage=thisyear - iage +1;
		

		// Only "M" and "F" change the styling. Any other value keeps the layout's default image
		// and text colors.
		if (sex.equals("M")) {
								
				profileimg.setImageResource(R.drawable.new_img_man);
				profileimg.setBackgroundResource(R.drawable.s_iv_stroke_blue);
				dt_age.setTextColor(manColor);
				dt_slash.setTextColor(manColor);
				locaTxt.setTextColor(manColor);
				 
			
			
		} else if(sex.equals("F")){
			
				profileimg.setImageResource(R.drawable.new_img_woman);
				profileimg.setBackgroundResource(R.drawable.s_iv_stroke_pink);
				dt_age.setTextColor(womanColor);
				dt_slash.setTextColor(womanColor);
				locaTxt.setTextColor(womanColor);
							
		}

		// With "default", the sex-based placeholder set above stays and the image gets no click
		// handler. Otherwise spaces are encoded as %20 for the download, while the full-screen
		// viewer receives the unencoded value.
		if (!profile.equals("default")) {			
			ImageLoader.getInstance().displayImage(profile.replaceAll(" ", "%20"), profileimg, options, animateFirstListener);
					profileimg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(Activi_MemberDetail.this, Activi_ImageInDetail.class);
					intent.putExtra("imgurl", profile);
					intent.putExtra("imgtype", "url");
					startActivity(intent);
				}
			});

		}
		profileimg.setScaleType(ImageView.ScaleType.CENTER_CROP);

		

		nickname.setText(username);
		dt_age.setText(" (" + iage + ") ");
		locaTxt.setText(location);
		introTxt.setText(introduce);

		chat_connect_btn = (FrameLayout) findViewById(R.id.chat_connect_btn);
		chat_connect_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When opened from a chat, finishing returns to that chat instead of opening a
				// second one.
				if (isChat) {
					finish();
				} else {
						// An empty stored mainid is treated as not logged in, so the login dialog
						// opens first. Its result arrives under request code 0.
						if (sharedPref.getString("mainid", "").equals("")) {							
							Intent intent = new Intent(Activi_MemberDetail.this, Dialog_Login.class);
							startActivityForResult(intent, 0);
						} else if (sharedPref.getString("sex", "").equals(sex)) {

							// A chat needs members of opposite sex. If the stored own sex equals
							// this member's, only a toast is shown.
							Toast.makeText(Activi_MemberDetail.this, "이성끼리 대화가 가능합니다.", Toast.LENGTH_SHORT).show();

						} else {
														
								Intent intent = new Intent(Activi_MemberDetail.this, Activi_SocketChatScreen.class);
								// This member comes first and the viewer second in both extras.
								// For example, member idx 17 and own idx 42 give "17,42", with the
								// two names in the same order.
								intent.putExtra("idgroup",idx + "," + sharedPref.getString("idx", ""));
								intent.putExtra("namegroup",username + "," + cg.getUserName());
								intent.putExtra("userid", idx);
								// CLEAR_TOP brings forward a chat screen already in the task,
								// clearing the activities above it, instead of stacking another
								// one.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivityForResult(intent, 0);
								// This screen stays beneath the chat until the chat answers, so
								// that a result of 58 still finds it (see onActivityResult).
															
						}
					
				}
			}
		});

		ImageView detailReport = (ImageView) findViewById(R.id.detailReport);
		detailReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				
					
					// Reporting also requires a login. A logged-in user gets the report popup for
					// this member's idx under REPORT_DIALOG.
					if (sharedPref.getString("mainid", "").equals("")) {
						
                    	Intent intent = new Intent(Activi_MemberDetail.this, Dialog_Login.class);
						startActivityForResult(intent, 0);
                    	
                    } else {
						
						Intent intent = new Intent(Activi_MemberDetail.this, Popup_ProfileReport.class);

						intent.putExtra("userid", idx);

						startActivityForResult(intent, REPORT_DIALOG);
						
					}
					
				
				
			}
		});

		ImageView detailExit = (ImageView) findViewById(R.id.detailExit);
		detailExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// Zero enter animation with a slide-down exit, the same transition the back key
				// uses.
				overridePendingTransition(0, R.anim.s_push_bottom_out);
			}
		});

		
			// The view is sent only when all of these hold: the screen was not opened from a chat,
			// the viewer is logged in, the viewer has a stored sex that differs from this
			// member's, and "alarm_profile" (true by default) is on.
			if (isChat == false && !sharedPref.getString("mainid", "").equals("") && !sharedPref.getString("sex", "").equals(""))
			{
				 if(!sharedPref.getString("sex", "").equals(sex))
				{
					if (sharedPref.getBoolean("alarm_profile", true)) {
				
					// The HTTP call runs on its own thread because Android forbids network access
					// on the main thread. Nothing waits for it or reads its result.
					Thread thread = new Thread(new Runnable() {

						public void run() {

							
							httpRequest.sendProfile(sharedPref.getString("idx", ""),idx);

						}
					});
					
				thread.setDaemon(true);
				thread.start();
				}				}
			}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is shared by the login dialog and the chat screen, so case 0 handles
		// both.
		switch (requestCode) {
		case REPORT_DIALOG:
			// A 1001 result from the report popup is passed on to whoever opened this screen
			// before it closes, so that caller also sees the report outcome.
			if (resultCode == 1001) {
				setResult(1001);
				finish();
			}
			break;
		case 0:
			// Result 58 opens View_InappOnce for this member's idx, and this screen stays open
			// beneath it.
			if (resultCode == 58) {

				Intent intent = new Intent(this, View_InappOnce.class);
				intent.putExtra("mid", idx);
				startActivity(intent);
			} else if (cg.getAppOpen() && !sharedPref.getString("mainid", "").equals("")) {
				// Once the chat is over, this screen closes when cg.getAppOpen() is true;
				// otherwise it stays. A guest back from the login dialog keeps it.
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(m_NetworkStateReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed by returning true, so the screen closes with the same slide-down as the
		// exit button instead of the default transition.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.s_push_bottom_out);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	 /**
	  * Pads a number to two digits: 7 gives "07" and 12 gives "12". Any value below 10 gets the
	  * leading "0".
	  */
	 public String checkNumSize(int num) {
		 if (num < 10) {
			 return "0" + num;
		 } else {
			 return "" + num;
		 }
	 }

	/**
	 * 처음 표시되는 이미지에만 페이드인 애니메이션을 적용함
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

			/**
			 * Static and synchronized, so a single list of already shown URIs is shared by every
			 * listener instance. onCreate clears it on each launch.
			 */
			static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// With a null bitmap nothing is animated and the URI is not recorded, so a later
			// successful load of the same URI still fades in.
			if (loadedImage != null) {
			ImageView imageView = (ImageView) view;
			// 이전에 로딩됬는지 여부를 판단함
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
			FadeInBitmapDisplayer.animate(imageView, 500); // 500 -> fade
			// Once the URI is recorded, later displays of the same image appear without animation.
			displayedImages.add(imageUri);
			}
		}
    }
	
  }
	

}

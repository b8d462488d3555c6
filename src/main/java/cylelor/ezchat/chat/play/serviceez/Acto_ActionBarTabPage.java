/*
 * Runs the app's main screen: a left drawer holding the user's profile summary and menu entries,
 * plus a three-page ViewPager kept in step with a three-tab TabHost. The launching intent carries
 * keys that are popped from CustomDataHolder into member, photo and talk JSON arrays, and those
 * arrays seed the three fragments. Results from the search popup and the profile editor come back
 * through onActivityResult, which re-queries the first fragment or redraws the drawer header from
 * SharedPreferences. A network receiver and a sign-out dialog can both end the whole task through
 * finishAffinity, and Global_Data.appOpen tracks whether this screen is alive.
 */
package cylelor.ezchat.chat.play.serviceez;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cylelor.ezchat.chat.play.serviceez.activi.Activi_ChatList;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_CustomerCenter;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_EditMyProfile;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_Infomation;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_NoticeList;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PayInfo;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PlayGround;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_RequestAccountTransfer;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_SetAlarm;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_UseLaw;
import cylelor.ezchat.chat.play.serviceez.fragment.Fragment_MemberCircle;
import cylelor.ezchat.chat.play.serviceez.fragment.Fragment_PhotoBoard;
import cylelor.ezchat.chat.play.serviceez.fragment.Fragment_TextBoard;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.BackPressCloseHandler;
import cylelor.ezchat.chat.play.serviceez.outsidetool.CustomDataHolder;
import cylelor.ezchat.chat.play.serviceez.outsidetool.LocalStorageHandler;
import cylelor.ezchat.chat.play.serviceez.outsidetool.NetworkInfoUtil;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Confirm;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Login;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_ChatSearch;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own page-change and tab-change listener, so pager swipes and tab taps both run
 * through this class and keep each other aligned.
 */
public class Acto_ActionBarTabPage extends AppCompatActivity implements ViewPager.OnPageChangeListener,TabHost.OnTabChangeListener{
	
	/**
	 * Request code for the search popup; onActivityResult accepts its filters only when the popup
	 * returns result code 1001.
	 */
	static final int SEARCH_DIALOG = 2001;
	/**
	 * Request code for the profile editor; its result is applied only when the editor returns
	 * result code 1000.
	 */
	static final int PROFILE_UPDATE = 3046;
	
	private DrawerLayout mDrawerLayout;
	private View mContentLayout;
    ViewPager mViewPager;
	TabHost tabHost;
	FrameLayout tabs;
	Handler handler = new Handler();
	/**
	 * Updated only by onTabChanged, so it holds the index of the last tab shown.
	 */
	int viewPosition = 0;
	ImageView top_chat;
	ImageView member_search;
	
	BroadcastReceiver networkReceiver;
	
	private BackPressCloseHandler backPressCloseHandler;
	
	SharedPreferences prefs;
	
	ImageView more_profile;
	TextView more_nickname;
	TextView more_age;
	ImageView more_shield;
	
	/**
	 * Begin as empty arrays so each fragment still gets a non-null list when a holder entry is
	 * missing or reports failure.
	 */
	JSONArray memberReturn = new JSONArray();
	JSONArray photoReturn = new JSONArray();
	JSONArray talkReturn = new JSONArray();
	
	/**
	 * Filter values most recently returned by the search popup, before they are compared with the
	 * current set below.
	 */
	String mAge = "0";
	String mLocation = "지역";
	String mSex = "성별";
	String mOrder = "최신";
	String mInterest = "0";
	String mPhoto = "사진";
	
	/**
	 * Filter set currently applied to the member list; a popup result changes it only when a value
	 * differs, and the entries are passed back to the popup so it opens showing them.
	 */
	String mage_cur = "0";
	String mlocation_cur = "지역";
	String msex_cur = "성별";
	String morder_cur = "최신";
	String minterest_cur = "0";
	String mphoto_cur = "사진";
	/**
	 * Derived from the photo filter in onActivityResult: empty for the initial photo label, "1" or
	 * "0" for the two other labels.
	 */
	String mphotoIndex = "";
	/**
	 * Filled by a background thread started in onCreate; a search click made before that thread
	 * finishes sends the initial empty string.
	 */
	String ment = "";
	
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	
	private DisplayImageOptions options;
	/**
	 * One listener is shared by every profile image load in this activity, so the fade-in
	 * bookkeeping covers them all.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_superior_actionbartabpage);
		
		// FLAG_SECURE keeps the window out of screenshots and out of non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		Intent intent = getIntent();
		String DataMemberId = intent.getStringExtra("DataMemberId");
		String DataPhotoId = intent.getStringExtra("DataPhotoId");
		String DataTalkId = intent.getStringExtra("DataTalkId");
		
		// The shown-image list is static and outlives any one activity, so clearing it here lets
		// images fade in again on a fresh launch.
		AnimateFirstDisplayListener.displayedImages.clear();
		
		// Rounded corners, a placeholder while loading and a fallback for empty or failed URIs,
		// cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_load_wait)
		.showImageForEmptyUri(R.drawable.bg_payment)
		.showImageOnFail(R.drawable.bg_payment)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(30))
		.build();
		
		// These pops must happen before initViewPager, which hands the arrays to the fragments.
		// Any exception, such as a missing entry, skips the rest of the block, so later arrays
		// stay empty too.
		try {
			JSONObject memberTemp = (JSONObject) CustomDataHolder.popDataHolder(DataMemberId);
			if (memberTemp.getString("success").toLowerCase().equals("ok")) {
				memberReturn = memberTemp.getJSONArray("itemlist");
			}
			
			JSONObject photoTemp = (JSONObject) CustomDataHolder.popDataHolder(DataPhotoId);
			if (photoTemp.getString("success").toLowerCase().equals("ok")) {
				photoReturn = photoTemp.getJSONArray("itemlist");
			}
			
			JSONObject talkTemp = (JSONObject) CustomDataHolder.popDataHolder(DataTalkId);
			if (talkTemp.getString("success").toLowerCase().equals("ok")) {
				talkReturn = talkTemp.getJSONArray("itemlist");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(null, Gravity.START);
        // 메인으로 들어가는  Left Panel
        mContentLayout = (View) findViewById(R.id.left_panel);
        
        // One receiver instance is registered for two filters; the single unregister in onDestroy
        // removes both registrations.
        networkReceiver = new NetworkChangeReceiver();
        
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
        
        IntentFilter filter2 = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(networkReceiver, filter2);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(Acto_ActionBarTabPage.this);
        
        // initViewPager runs before initTabHost, so the pager already exists when the tab listener
        // is attached and can drive it.
        tabs = (FrameLayout)findViewById(R.id.tabs);
        
        //initViewPager
		initViewPager();
		
		//initTabHost
		initTabHost();
		
		ImageView top_menu = (ImageView) findViewById(R.id.top_menu);
		top_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mContentLayout);
			}
		});
		
		top_chat = (ImageView) findViewById(R.id.top_chat);
		top_chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty stored main id means no user is logged in, so the login dialog opens
				// instead of the chat list; the same test guards most drawer entries below.
				if (prefs.getString("mainid", "").equals("")) {
					Intent login_intent = new Intent(getApplicationContext(),Dialog_Login.class);
					startActivityForResult(login_intent, 0);
				} else {
					Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_ChatList.class);
					startActivity(intent);
				}
			}
		});
		
		member_search = (ImageView) findViewById(R.id.member_search);
		member_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current filter set so the popup starts from it; the popup's answer
				// returns under SEARCH_DIALOG.
				Intent intent = new Intent(Acto_ActionBarTabPage.this, Popup_ChatSearch.class);
				intent.putExtra("ment", ment);
				
				intent.putExtra("mage_cur", mage_cur);
				intent.putExtra("mlocation_cur", mlocation_cur);
				intent.putExtra("morder_cur", morder_cur);
				intent.putExtra("minterest_cur", minterest_cur);
				intent.putExtra("mphoto_cur", mphoto_cur);
				
				startActivityForResult(intent, SEARCH_DIALOG);
				
				overridePendingTransition(R.anim.s_push_bottom_in,  0);
			}
		});
		
		// Back presses that are not used to close the drawer are handed to this handler from
		// onKeyDown.
		backPressCloseHandler = new BackPressCloseHandler(this);
		
		Global_Data.appOpen = true;
		
		// Loads the interest text off the main thread; as a daemon thread it does not keep the
		// process alive on exit.
		Thread interestThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				ment = httpRequest.getInterestMent();
			}
		});
		
		interestThread.setDaemon(true);
		interestThread.start();
		
		/* Left Panel */
		
		LinearLayout linear_profile = (LinearLayout) findViewById(R.id.linear_profile);
		more_profile = (ImageView) findViewById(R.id.more_profile);
		more_nickname = (TextView) findViewById(R.id.more_nickname);
		more_age = (TextView)findViewById(R.id.more_age);
		more_shield = (ImageView)findViewById(R.id.more_shield);
		
		LinearLayout more_editmyprofile = (LinearLayout) findViewById(R.id.more_editmyprofile);
		RelativeLayout more_notice = (RelativeLayout)findViewById(R.id.more_notice);
		RelativeLayout more_info = (RelativeLayout)findViewById(R.id.more_info);
		RelativeLayout more_cus = (RelativeLayout)findViewById(R.id.more_cus);
		RelativeLayout more_yak = (RelativeLayout)findViewById(R.id.more_yak);
		RelativeLayout more_alarm = (RelativeLayout)findViewById(R.id.more_alarm);
		RelativeLayout more_account = (RelativeLayout)findViewById(R.id.more_account);
		RelativeLayout more_payinfo = (RelativeLayout)findViewById(R.id.more_payinfo);
		LinearLayout more_payinfo_line = (LinearLayout)findViewById(R.id.more_payinfo_line);
		RelativeLayout more_playground = (RelativeLayout)findViewById(R.id.more_playground);
		LinearLayout more_playground_line = (LinearLayout)findViewById(R.id.more_playground_line);
		RelativeLayout more_signout = (RelativeLayout)findViewById(R.id.more_signout);
		
		// Drawer header: a logged-out user sees the male default image with no name or age; a
		// logged-in user sees the stored profile URL, or a default image chosen by the stored sex.
		if (prefs.getString("mainid", "").equals("")) {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.cylelor_default_img_male, more_profile, options, animateFirstListener);
		} else {
			String temp_profile = prefs.getString("profile", "default");
			if (!temp_profile.equals("default")) {
				ImageLoader.getInstance().displayImage(temp_profile.replaceAll(" ", "%20"), more_profile, options, animateFirstListener);
			} else {
				if (prefs.getString("sex", "M").toUpperCase().equals("F")) {
					ImageLoader.getInstance().displayImage("drawable://" + R.drawable.cylelor_default_img_female, more_profile, options, animateFirstListener);
				} else {
					ImageLoader.getInstance().displayImage("drawable://" + R.drawable.cylelor_default_img_male, more_profile, options, animateFirstListener);
				}
			}
			
			// Date.getYear counts from 1900, so 1900 is added back. The age is the current year
			// minus the stored year plus one: a stored value 20 below the current year shows 21. A
			// missing value parses as 0 and shows the current year plus one.
			Date d = new Date();
			int currentYear = d.getYear()+1900;
			int myAge = currentYear-Integer.parseInt(prefs.getString("age", "0"))+1;
			more_nickname.setText(prefs.getString("username", ""));
			more_age.setText(myAge+"");
		}
		
		// The shield icon appears only when the stored injung value is exactly "1".
		if (prefs.getString("injung", "0").equals("1")) {
			more_shield.setVisibility(View.VISIBLE);
		} else {
			more_shield.setVisibility(View.GONE);
		}
		
		more_editmyprofile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				if (prefs.getString("mainid", "").equals("")) {
					Intent login_intent = new Intent(getApplicationContext(),Dialog_Login.class);
					startActivityForResult(login_intent, 0);
				} else {
					Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_EditMyProfile.class);
					startActivityForResult(intent, PROFILE_UPDATE);
				}
			}
		});
		
		more_notice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_NoticeList.class);
				startActivity(intent);
			}
		});
		
		more_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_Infomation.class);
				startActivity(intent);
			}
		});
		
		more_cus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				if (prefs.getString("mainid", "").equals("")) {
					Intent login_intent = new Intent(getApplicationContext(),Dialog_Login.class);
					startActivityForResult(login_intent, 0);
				} else {
					Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_CustomerCenter.class);
					startActivity(intent);
				}
			}
		});
		
		more_yak.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_UseLaw.class);
				startActivity(intent);
			}
		});
		
		more_alarm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				if (prefs.getString("mainid", "").equals("")) {
					Intent login_intent = new Intent(getApplicationContext(),Dialog_Login.class);
					startActivityForResult(login_intent, 0);
				} else {
					Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_SetAlarm.class);
					startActivity(intent);
				}
			}
		});
		
		more_account.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				if (prefs.getString("mainid", "").equals("")) {
					Intent login_intent = new Intent(getApplicationContext(),Dialog_Login.class);
					startActivityForResult(login_intent, 0);
				} else {
					Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_RequestAccountTransfer.class);
					startActivity(intent);
				}
			}
		});
		
		more_payinfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				if (prefs.getString("mainid", "").equals("")) {
					Intent login_intent = new Intent(getApplicationContext(),Dialog_Login.class);
					startActivityForResult(login_intent, 0);
				} else {
					Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_PayInfo.class);
					startActivity(intent);
				}
			}
		});
		
		more_playground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				if (prefs.getString("mainid", "").equals("")) {
					Intent login_intent = new Intent(getApplicationContext(),Dialog_Login.class);
					startActivityForResult(login_intent, 0);
				} else {
					Intent intent = new Intent(Acto_ActionBarTabPage.this, Activi_PlayGround.class);
					startActivity(intent);
				}
			}
		});
		
		more_signout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(mContentLayout);
				
				if (prefs.getString("mainid", "").equals("")) {
					Intent login_intent = new Intent(getApplicationContext(),Dialog_Login.class);
					startActivityForResult(login_intent, 0);
				} else {
					signOutAlert().show();
				}
			}
		});
		
		// The payment and hidden-page entries, each with its divider line, appear only when their
		// preference holds exactly "OK".
		if (prefs.getString("billpageview", "").equals("OK")) {
			more_payinfo.setVisibility(View.VISIBLE);
			more_payinfo_line.setVisibility(View.VISIBLE);
		} else {
			more_payinfo.setVisibility(View.GONE);
			more_payinfo_line.setVisibility(View.GONE);
		}
		
		if (prefs.getString("hiddenpageview", "").equals("OK")) {
			more_playground.setVisibility(View.VISIBLE);
			more_playground_line.setVisibility(View.VISIBLE);
		} else {
			more_playground.setVisibility(View.GONE);
			more_playground_line.setVisibility(View.GONE);
		}
		
		// The confirm dialog opens only when injung is stored as "0"; a missing key reads as ""
		// here and does not open it.
		if (prefs.getString("injung", "").equals("0")) {
			Intent confirm_intent = new Intent(Acto_ActionBarTabPage.this, Dialog_Confirm.class);
			confirm_intent.putExtra("isFirst", false);
			startActivity(confirm_intent);
		}
	}

	/**
	 * Must run after setContentView, because it looks up the framework tabhost id; setup() is
	 * required before tabs can be added to a TabHost found this way.
	 */
	private void initTabHost() {
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		String[] tabNames = {"리스트", "포토북", "소통북"};
		int[] tabLayouts = {R.layout.s_tabitem_left, R.layout.s_tabitem_middle, R.layout.s_tabitem_right};
		// The three tab names and layouts line up with the three fragments added in initViewPager,
		// so tab index i always matches page index i.
		for (int i = 0; i < 3; i++) {
			View tabIndicator = LayoutInflater.from(this).inflate(
					tabLayouts[i], tabHost.getTabWidget(), false);
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabNames[i]);
			tabSpec.setIndicator(tabIndicator);
			tabSpec.setContent(new FakeContent(getApplicationContext()));
			tabHost.addTab(tabSpec);
		}
		tabHost.setOnTabChangedListener(this);
		// Dividers between tab indicators are set only where the platform supports them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
		}
	}
	
	/**
	 * TabHost needs content for each tab, but the pages live in the ViewPager, so each tab gets an
	 * empty view with zero minimum size.
	 */
	public class FakeContent implements TabHost.TabContentFactory {
		Context context;
		public FakeContent(Context mcontext) {
			context = mcontext;
		}
	
		@Override
		public View createTabContent(String tag) {
			View fakeView = new View(context);
			fakeView.setMinimumHeight(0);
			fakeView.setMinimumWidth(0);
			return fakeView;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registrations in onCreate; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(networkReceiver);
		
		Global_Data.appOpen = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 채팅 목록 갱신 브로드캐스트를 보낸다.
		Intent refresh_intent = new Intent().setAction(getPackageName() + ".chatlist.refresh");
		sendBroadcast(refresh_intent);
	}
	
	private void initViewPager() {
		mViewPager = (ViewPager)findViewById(R.id.pager);
		// A limit of 3 with only three pages keeps every fragment alive while the user switches
		// tabs.
		mViewPager.setOffscreenPageLimit(3);
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new Fragment_MemberCircle("M", "", memberReturn));
		fragments.add(new Fragment_PhotoBoard(photoReturn));
		fragments.add(new Fragment_TextBoard(talkReturn));
		MyFragmentPagerAdapter myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(myFragmentPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}
	
	/**
	 * Serves the fragments from a list built up front, so getItem returns the same instances that
	 * initViewPager created.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		
		List<Fragment> listFragments;
		public MyFragmentPagerAdapter(FragmentManager fm,List<Fragment> fragments) {
			super(fm);
			listFragments = fragments;
		}
		
		@Override
		public Fragment getItem(int position) {
			return listFragments.get(position);
		}
		
		@Override
		public int getCount() {
			return listFragments.size();
		}
	}
	
	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading; the URI list is
	 * synchronized because load callbacks can come from several images.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Later loads of a URI already in the list are shown at once, with no fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
					}
				}
			}
		}
	
	
	
	/**
	 * The menu key is consumed and ignored. Back closes the drawer when it is open; otherwise
	 * BackPressCloseHandler decides whether to leave the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_BACK:{
			if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.START);
			} else {
				backPressCloseHandler.onBackPressed();
			}
			return true;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int position) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}
	
	/**
	 * Moves the tab strip to match a swiped page; the search button is shown only on the member
	 * page at index 0.
	 */
	@Override
	public void onPageSelected(int position) {
		tabHost.setCurrentTab(position);
		
		if (position == 0) {
			member_search.setVisibility(View.VISIBLE);
		} else {
			member_search.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Completes the two-way link with onPageSelected; the calls stop bouncing because TabHost and
	 * ViewPager ignore a request for the index they already show.
	 */
	@Override
	public void onTabChanged(String tabId) {
		int position =  tabHost.getCurrentTab();
		mViewPager.setCurrentItem(position);
		viewPosition = position;
	}
	
	/**
	 * Checks connectivity on every network or Wi-Fi broadcast through NetworkInfoUtil and reacts
	 * only to the not-connected state.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(final Context context, final Intent intent) {
	        String status = NetworkInfoUtil.getConnectivityStatusString(context);
	        int connectState = NetworkInfoUtil.getConnectivityStatus(context);
	        status.equals("Not");
	        // Each broadcast that finds no connection builds and shows a new dialog.
	        if (connectState == NetworkInfoUtil.TYPE_NOT_CONNECTED) {
	        	disconnectAlert().show();
	        }
	    }
	}
	
	/**
	 * Cannot be cancelled, so the only way out is its button, which clears the open flag and
	 * finishes every activity in the task.
	 */
	private AlertDialog disconnectAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Acto_ActionBarTabPage.this);
		builder.setTitle("알림");
		builder.setMessage("본 서비스는 인터넷이 활성화 되어 있어야 사용이 가능합니다.\n활성화 후 이용해 주세요.");
		builder.setCancelable(false);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Global_Data.appOpen = false;
				ActivityCompat.finishAffinity(Acto_ActionBarTabPage.this);
			}
		});
		return builder.create();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case SEARCH_DIALOG:{
			// Five filters are taken from the popup; each differing one replaces its current value
			// and marks the list for a new search, so an unchanged result runs no query.
			if (resultCode == 1001) {
				if (data != null) {
					mAge = data.getStringExtra("mAge");
					mLocation = data.getStringExtra("mLocation");
					mOrder = data.getStringExtra("mOrder");
					mInterest = data.getStringExtra("mInterest");
					mPhoto = data.getStringExtra("mPhoto");
					
					boolean isResearch = false;
					if(!mage_cur.equals(mAge)) {
						mage_cur = mAge;
						isResearch = true;
					}
					if (!mlocation_cur.equals(mLocation)) {
						mlocation_cur = mLocation;
						isResearch = true;
					}
					if (!morder_cur.equals(mOrder)) {
						morder_cur = mOrder;
						isResearch = true;
					}
					if (!minterest_cur.equals(mInterest)) {
						minterest_cur = mInterest;
						isResearch = true;
					}
					if (!mphoto_cur.equals(mPhoto)) {
						mphoto_cur = mPhoto;
						
						// With the initial photo label the index is cleared; with either of the
						// other two labels it becomes "1" or "0", and any other label leaves it as
						// it was.
						if (mphoto_cur.equals("사진")) {
							mphotoIndex = "";
						} else if (mPhoto.equals("있음")) {
							mphotoIndex = "1";
						} else if (mPhoto.equals("없음")) {
							mphotoIndex = "0";
						}
						
						isResearch = true;
					}
					
					// Takes the first fragment the support FragmentManager holds and treats it as
					// the member page; the call relies on that fragment being first in the list.
					if (isResearch == true) {
						Fragment_MemberCircle pageFragment = (Fragment_MemberCircle) getSupportFragmentManager().getFragments().get(0); 
						pageFragment.searchReturn(mage_cur, mlocation_cur, morder_cur, minterest_cur, mphoto_cur);
					}
				}
			}
			break;
		}
		case PROFILE_UPDATE:{
			// Redraws the drawer header with the same rules as onCreate, since the editor may have
			// changed the picture, name, age or verification value.
			if (resultCode == 1000) {
				if (prefs.getString("mainid", "").equals("")) {
					ImageLoader.getInstance().displayImage("drawable://" + R.drawable.cylelor_default_img_male, more_profile, options, animateFirstListener);
				} else {
					String temp_profile = prefs.getString("profile", "default");
					if (!temp_profile.equals("default")) {
						ImageLoader.getInstance().displayImage(temp_profile.replaceAll(" ", "%20"), more_profile, options, animateFirstListener);
					} else if (prefs.getString("sex", "M").toUpperCase().equals("F")) {
						ImageLoader.getInstance().displayImage("drawable://" + R.drawable.cylelor_default_img_female, more_profile, options, animateFirstListener);
					} else {
						ImageLoader.getInstance().displayImage("drawable://" + R.drawable.cylelor_default_img_male, more_profile, options, animateFirstListener);
					}
					Date d = new Date();
					int currentYear = d.getYear()+1900;
					int myAge = currentYear-Integer.parseInt(prefs.getString("age", "0"))+1;
					more_nickname.setText(prefs.getString("username", ""));
					more_age.setText(myAge+"");
				}
				if (prefs.getString("injung", "0").equals("1")) {
					more_shield.setVisibility(View.VISIBLE);
				} else {
					more_shield.setVisibility(View.GONE);
				}
			}
			break;
		}
		}
	}
	
	/**
	 * The sign-out dialog cannot be cancelled; only its two buttons close it.
	 */
	private AlertDialog signOutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Acto_ActionBarTabPage.this);
		builder.setTitle("탈퇴");
		builder.setMessage(getResources().getString(R.string.signout));
		builder.setCancelable(false);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The sign-out request runs off the main thread, and its result is handed back
				// through the handler to touch views and show toasts. If the request or the JSON
				// parse throws, the same retry message appears as for a refusal.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String returnStr = httpRequest.signOutUser(prefs.getString("idx", ""));
							JSONObject jsonObj = new JSONObject(returnStr);
							final String status = jsonObj.getString("success").toLowerCase();
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (status.equals("ok")) {
										SharedPreferences.Editor prefsEditor = prefs.edit();
										// On success the stored account fields are blanked, which
										// makes later main id checks treat the user as logged out;
										// commit writes them synchronously before local storage is
										// wiped.
										prefsEditor.putString("idx", "");
										prefsEditor.putString("mainid", "");
										prefsEditor.putString("username", "");
										prefsEditor.putString("status", "");
										prefsEditor.putString("sex", "");
										prefsEditor.putString("location", "");
										prefsEditor.putString("phoneNum", "");
										prefsEditor.putString("age", "");
										prefsEditor.putString("profile", "");
										prefsEditor.putString("introduce", "");
										prefsEditor.putString("point", "");
										prefsEditor.commit();
										
										// Clears locally stored data, then shows the success toast
										// and closes every activity in the task.
										LocalStorageHandler localHandler = new LocalStorageHandler(Acto_ActionBarTabPage.this);
										localHandler.deleteAll();
										
										Toast.makeText(Acto_ActionBarTabPage.this, "회원 탈퇴가 성공하였습니다.", Toast.LENGTH_SHORT).show();
										
										Global_Data.appOpen = false;
										
										ActivityCompat.finishAffinity(Acto_ActionBarTabPage.this);
									} else {
										Toast.makeText(Acto_ActionBarTabPage.this, "다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Acto_ActionBarTabPage.this, "다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			}
		});
		// Cancel only closes the dialog and sends no request.
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}

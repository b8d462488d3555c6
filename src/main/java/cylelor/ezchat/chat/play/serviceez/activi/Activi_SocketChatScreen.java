/*
 * Runs one chat room screen. It finds the room or creates it over HTTP, loads the stored history
 * from LocalStorageHandler into messageList, and keeps a socket.io connection open for live
 * traffic. An incoming socket message is written to local storage first and then announced by a
 * package-scoped broadcast; ChatBroadCastReceiver turns it into a list row by re-reading the
 * newest stored entry. Outgoing text, photos, recordings and call markers all pass through
 * sendMessage, which uses the socket when cMemberCount is 2 and the HTTP sendChat call otherwise.
 * mycount and chatmcount limit sending for users whose stored status is not "1", and onStop and
 * onRestart tear down and rebuild the socket.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.helper.Helper_ChatScreen;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.outsidetool.LocalStorageHandler;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_CallRequest;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_CallResponse;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_ChatRecord;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_ChatReport;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_NoticeChatIntro;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Activi_SocketChatScreen extends Activity {

	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on those used
	 * here, while 0 and 1 are taken by the camera and gallery picks.
	 */
	public static final int RTC_ACTIVITY 			= 7001;
	public static final int GIFT_DIALOG 			= 7282;
	public static final int PAY_DIALOG 				= 8001;
	public static final int REPORT_DIALOG 			= 8282;
	public static final int VIDEO_SEND_DIALOG 		= 5001;
	public static final int VIDEO_RECEIVE_DIALOG 	= 5002;
	public static final int VOICE_SEND_DIALOG 		= 6001;
	public static final int VOICE_RECEIVE_DIALOG 	= 6002;
	public static final int RECORD_DIALOG 			= 9001;


	private static final String TAG = "SocketService";
	
	/**
	 * Built over messageList in onCreate. The read-flag loops change maps held in messageList and
	 * then call notifyDataSetChanged on this adapter to redraw.
	 */
	private Helper_ChatScreen chatAdapter;
	/**
	 * roomnum names the room in every HTTP call, socket payload, local-storage query and broadcast
	 * action. member is the comma-separated id list from the intent. otherMember is the non-self
	 * id taken from that list during the member lookup.
	 */
	String roomnum, member , userid, status, mname, result, badge = "", otherMember, memberImage = "", memberSex="", type = "", mCurrentPhotoPath, filePath;
	View header, memberout;
	Bitmap receive_profile_in;
	TextView text_top;
	Socket mSocket;
	SharedPreferences sharedPrefs;
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	LocalStorageHandler localstoragehandler;
	private Cursor dbCursor;
	ListView chatContainer;
	private Button sendMessageButton;
	private EditText messageText;
	private DisplayImageOptions options;
	private String contentString = "";
	AlertDialog mDialog;
	/**
	 * mycount counts this user's own messages: the rows found in history plus each send. It is
	 * compared with chatmcount, the allowance fetched in onCreate. cMemberCount is the room size
	 * reported by the socket join and leave events, and it chooses the send path in sendMessage.
	 */
	int cursornum = 0, mycount =0, ccount = 0, chatmcount = 0, cMemberCount;
	ArrayList<HashMap<Object, Object>> messageList;
	Handler handler = new Handler();
	Uri contentUri, imageUri, mImageCaptureUri = null;
	Global_Data globalData;
	/**
	 * Maps member id to username. It is filled during the member lookup and later gives the sender
	 * label for each loaded or received row.
	 */
	HashMap<String, String> memberhm = new HashMap<String, String>();
	String susinvcall = "0", susincall  = "0";
	/**
	 * Holds whether the attachment panel linear_chat_add is visible, so the add button can toggle
	 * the panel and swap its icon.
	 */
	boolean isAddOpen = false;
	/**
	 * A single receiver instance that is registered for two actions in onCreate. It is
	 * unregistered in onDestroy, or earlier when the user leaves the room.
	 */
	ChatBroadCastReceiver chatReceiver = new ChatBroadCastReceiver();
	private ImageLoadingListener animateFirstListener = new Activi_PhotoBoardDetail.AnimateFirstDisplayListener();
	String otherUserName = "";
	LinearLayout chataddbt, linear_chat_add;
	ImageView chatShield, chataddimg;

	/**
	 * Serves both connect and reconnect, so the announcement is repeated after each reconnection.
	 * It moves to the UI thread, checks that the socket is still connected, and emits connected
	 * with the room id, own idx and GUBUN.
	 */
	private Emitter.Listener onConnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.e(TAG, "connected " + mSocket.connected());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
						if(mSocket.connected()){
							try {
								JSONObject obj = new JSONObject();
								obj.put("roomid", roomnum);
								obj.put("userid", sharedPrefs.getString("idx", ""));
								obj.put("gubun", Global_Data.GUBUN);
								mSocket.emit("connected",obj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				}
			});
		}
	};
	

	/**
	 * Skips payloads whose user equals own idx, and also skips the leave marker. Any other message
	 * is stamped with the local time, stored with read flag 1, and the room is marked read. A
	 * .chat.<roomnum> broadcast then makes ChatBroadCastReceiver draw the row from storage, not
	 * from this payload.
	 */
	private Emitter.Listener onMessageReceived = new Emitter.Listener() {

		@Override
		public void call(final Object... args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					JSONObject data = (JSONObject) args[0];
					String message	, redate, userid;

					try {
						userid = data.getString("user");

						if(!userid.equals(sharedPrefs.getString("idx", ""))){
							message = data.getString("msg");
						
							if(!message.equals("@#outchatroom@#")){	
								long mNow;
								Date mDate;
								mNow = System.currentTimeMillis();		
								mDate = new Date(mNow);	
								redate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mDate);;
								localstoragehandler.insert(userid, roomnum, message, redate, "1");
								
								localstoragehandler.updateRead(roomnum, sharedPrefs.getString("idx", ""));
									sendBroadcast(new Intent().setAction(getPackageName() + ".chat."
											+ roomnum));
											
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
			});
		}
	};
	
	/**
	 * num is the member count the server reports for the room. When it is 2 the other side is
	 * present, so every listed row is flagged read and the list is redrawn.
	 */
	private Emitter.Listener onRoomJoin = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					JSONObject data = (JSONObject) args[0];
					try {
						Log.e(TAG, "onRoomJoin ");
						cMemberCount = data.getInt("num") ;
						
						if(cMemberCount == 2){							
							for(int a = 0 ; a < messageList.size() ; a ++){
								messageList.get(a).put("read", "1");
							}
							chatAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
			});
		}
	};
	
	/**
	 * Only updates cMemberCount. Once it drops below 2, sendMessage takes the HTTP path.
	 */
	private Emitter.Listener onRoomLeave = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					JSONObject data = (JSONObject) args[0];
					try {
						cMemberCount = data.getInt("num") ;
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
			});
		}
	};

	
	/**
	 * Shared by connect_error, connect_timeout and disconnect, and it only logs the first
	 * argument.
	 */
	private Emitter.Listener onConnectError = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.e(TAG, "error " + args[0].toString());
		}
	};

	
	/**
	 * Setup runs in this order: image options, preferences and storage, intent extras, the chat
	 * allowance, room creation when no room was passed, member lookup, history load, receivers,
	 * click handlers, a read-mark request, and the socket. Each later step relies on roomnum and
	 * on the member fields set by the earlier ones.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_activi_chatscreen);
		
		// permitAll turns off the thread policy checks, so the httpRequest calls made directly in
		// onCreate and in the click handlers are not stopped on the main thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
		    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());            
		}
		
		Activi_PhotoBoardDetail.AnimateFirstDisplayListener.displayedImages.clear();
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_load_wait)
		.showImageForEmptyUri(R.drawable.bg_payment)
		.showImageOnFail(R.drawable.bg_payment)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		globalData = (Global_Data) getApplication();
		localstoragehandler = new LocalStorageHandler(this);
		text_top		= (TextView) findViewById(R.id.text_top);
		
		Intent i = getIntent();
		// roomnum is null when no chat exists yet, and that triggers createChat below. userid can
		// carry a pipe-joined form, which the report handler strips.
		userid = i.getStringExtra("userid");
		roomnum  = i.getStringExtra("roomnum");
		member  = i.getStringExtra("idgroup");
		mname  = i.getStringExtra("namegroup");
		type  = i.getStringExtra("type");
		boolean push = i.getBooleanExtra("push", false);

		// 푸시 키눌렀을때 처리
		if(push){
			@SuppressWarnings("static-access")
			Cursor thisChatCursor = localstoragehandler.get(roomnum);
				if(thisChatCursor.getCount() == 0){
					if (globalData.getAppOpen()){
						finish();
					} else {
						finish();
						Intent intro = new Intent(this, Activi_IntroLoading.class);
						intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intro.putExtra("isScreen", true);
						startActivity(intro);
					}
				}
				thisChatCursor.close();
		}
		chatShield = (ImageView) findViewById(R.id.chatShield);
		
		// The number of ids picks the branch below. One id sets the title text for a room the
		// other side has left, two means a one-to-one room, and more takes the group lookup.
		String[] arrMember = member .split(",");

		// On ok, the count is parsed and cached under chatmcount. On any other answer or a parse
		// failure, the cached value is used, which defaults to 3. If the call returns null,
		// chatmcount keeps its field value 0.
		String mmchatcount = httpRequest.getchatcount(sharedPrefs.getString("sex", "M"), sharedPrefs.getString("idx", ""));
		if(mmchatcount != null){
			try {
				JSONObject mmchatcountjson = new JSONObject(mmchatcount);
				String success = mmchatcountjson.getString("success").toLowerCase();
				if(success.equals("ok")){
					chatmcount = Integer.parseInt(mmchatcountjson.getString("chatcount"));
					Editor ed= sharedPrefs.edit();
					ed.putInt("chatmcount", chatmcount);
					ed.commit();
				} else {
					chatmcount = sharedPrefs.getInt("chatmcount", 3);
				}
			} catch (Exception e) {
				chatmcount = sharedPrefs.getInt("chatmcount", 3);
			}
		}
		
			// With no room yet, createChat returns the new roomnum on ok. black shows the block
			// toast, no returns result code 58, and every non-ok case sets mycount to 9999 before
			// finishing. roomnum is then saved as beforernum, and after a failure that value is
			// still null.
			if(roomnum == null){
				try {
					String mmcreatechat = httpRequest.createChat(sharedPrefs.getString("idx", "") , userid, sharedPrefs.getString("sex", "M"));
					Log.e("roomnumber", mmcreatechat);
					JSONObject mmcreatechatjson = new JSONObject(mmcreatechat);
					String success = mmcreatechatjson.getString("success").toLowerCase();
					if(success.equals("ok")){
						roomnum = mmcreatechatjson.getString("roomnum");
					} else if(success.equals("black")){
						Toast.makeText(this, getResources().getString(R.string.blockchat), Toast.LENGTH_SHORT).show();
						mycount = 9999;
						finish();	
					} else if(success.equals("no")){
						setResult(58);
						mycount = 9999;
						finish();
					} else {
						Toast.makeText(this, "에러가 발생했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
						mycount = 9999;
						finish();
					}
					Editor ed= sharedPrefs.edit();
					ed.putString("beforernum", roomnum);
					ed.commit();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "에러가 발생했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			
			final LayoutInflater inflater	= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// header is attached as a list footer further down. memberout is added as a second
			// footer only when the other side leaves, in the receiver.
			header		= inflater.inflate(R.layout.list_head, null);
			memberout	= inflater.inflate(R.layout.list_memberout, null);
			
			// Publishes the open room on the application object. onResume repeats this, and the
			// back paths reset it to an empty string.
			globalData.setCurrentRnum(roomnum);
			
			try {
				if(arrMember.length == 1){
					setTitle("상대방이 대화방을 나갔습니다.");
				} else if(arrMember.length == 2){					
						// Looks up the non-self id. On ok, the profile, sex, name, status and
						// badge fill the fields that the adapter and the rows use. The avatar
						// comes from a male or female drawable when the profile is empty or
						// "default"; otherwise it is fetched synchronously with ImageLoader.
						for(int i1=0; i1<arrMember.length; i1++){
							if(!(arrMember[i1].equals(sharedPrefs.getString("idx", "")))){
								String memberInfo = httpRequest.getMemberInfo(arrMember[i1]);
								
								JSONObject ob = new JSONObject(memberInfo);
								String success = ob.getString("success").toLowerCase();
								
								if(success.equals("ok")){
									memberImage = ob.get("profile").toString();	
									memberSex = ob.get("sex").toString();	
									otherMember = arrMember[i1];
									memberhm.put(arrMember[i1], ob.get("username").toString());
									otherUserName = ob.get("username").toString();
									
									if(ob.get("profile").toString().equals("") || ob.get("profile").toString().equals("default")){
										if(ob.get("sex").toString().equals("M")){
											receive_profile_in	= BitmapFactory.decodeResource(getResources() ,	R.drawable.new_img_man);
										} else {
											receive_profile_in	= BitmapFactory.decodeResource(getResources() ,	R.drawable.new_img_woman);
										}
									} else {
										receive_profile_in = ImageLoader.getInstance().loadImageSync(ob.get("profile").toString());
									}
									status = ob.get("status").toString();
									badge = ob.get("badge").toString();
								} else {
									Toast.makeText(Activi_SocketChatScreen.this, "탈퇴한 회원입니다.", Toast.LENGTH_SHORT).show();
									if(globalData.getAppOpen()){
										finish();
									} else {
										finish();
										Intent intro = new Intent(this, Activi_IntroLoading.class);
										intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intro.putExtra("isScreen", true);
										startActivity(intro);
									}
								}
							}
						}
				} else if(arrMember.length > 2){
					// Each non-self id overwrites the same fields, so the last one in the list
					// decides them. success also comes from that last lookup only. For ids 5,7,9
					// with own idx 5, the fields and success come from 9.
					String success = "";
					for(int i1=0; i1<arrMember.length; i1++){
						if(!(arrMember[i1].equals(sharedPrefs.getString("idx", "")))){
							String memberInfoM = httpRequest.getMemberInfo(arrMember[i1]);
							JSONObject ob = new JSONObject(memberInfoM);
							success = ob.getString("success").toLowerCase();
							
							otherMember = arrMember[i1];
							memberImage = ob.get("profile").toString();	
							memberSex = ob.get("sex").toString();
							memberhm.put(arrMember[i1], ob.get("username").toString());
							otherUserName = ob.get("username").toString();
							status = ob.get("status").toString();
							badge = ob.get("badge").toString();
						}
					}
					if(!success.equals("ok")){
						Toast.makeText(Activi_SocketChatScreen.this, "탈퇴한 회원입니다.", Toast.LENGTH_SHORT).show();
						if(globalData.getAppOpen()){
							finish();
						} else {
							finish();
							Intent intro = new Intent(this, Activi_IntroLoading.class);
							intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intro.putExtra("isScreen", true);
							startActivity(intro);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Left as an empty string when no lookup succeeded.
			text_top.setText(otherUserName);
			messageText		= (EditText) 		findViewById(R.id.message);
			messageText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			// Returning true consumes the long press, so the field's own long-press handling, such
			// as the selection menu, does not start.
			messageText.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			messageText.addTextChangedListener(new TextWatcher() {           

				// Only warns. A toast appears after each edit while the text is 100 characters or
				// longer.
				public void afterTextChanged(Editable s) {
					if(messageText.getText().length() >= 100){
						Toast.makeText(Activi_SocketChatScreen.this, "글자수 100자 제한입니다.", Toast.LENGTH_SHORT).show();
					}

				}
				
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}           
				
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {}       
			});             


			sendMessageButton	= (Button) 			findViewById(R.id.sendMessageButton);
			chatContainer		= (ListView) 		findViewById(R.id.chatContainer);
			messageList			= new ArrayList<HashMap<Object,Object>>();
			
			// status, memberSex, the avatar bitmap and badge are passed once here, so the lookups
			// above have to finish first.
			chatAdapter	= new Helper_ChatScreen(Activi_SocketChatScreen.this, messageList, status, memberSex ,receive_profile_in, badge);
			chatContainer.setAdapter(chatAdapter);
			chatContainer.addFooterView(header);
			
			dbCursor = localstoragehandler.get(roomnum);
			// The other side's rows are marked read before the rows are read. cursornum records
			// how many rows are stored.
			localstoragehandler.updateReadOther(roomnum, sharedPrefs.getString("idx", ""));
			cursornum = dbCursor.getCount();
			if(dbCursor.getCount() > 0){
				mycount = 0;
				int a = 0;
				dbCursor.moveToFirst();
				// Column 2 holds the sender id, 3 the text, 4 the time and 5 the read flag. For
				// the other side's rows, pipes and own idx are removed from the sender before it
				// keys memberhm: "5|9" with own idx 5 becomes "9". Own rows add one to mycount.
				while(!dbCursor.isAfterLast() && a < dbCursor.getCount()){
					a++;
					SimpleDateFormat mComp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  

					
					String redate                                       = dbCursor.getString(4);
					HashMap<Object, Object> messageItem                       = new HashMap<Object, Object>();
					messageItem.put("message",  dbCursor.getString(3));
					messageItem.put("redate", redate);
					messageItem.put("profile", memberImage);     
					messageItem.put("sex", memberSex);
					messageItem.put("read", dbCursor.getString(5));
					if(!dbCursor.getString(2).equals(sharedPrefs.getString("idx", ""))){
						messageItem.put("userid" , dbCursor.getString(2).replace("|", "").replace(sharedPrefs.getString("idx", ""), ""));
						messageItem.put("sender" , memberhm.get(dbCursor.getString(2).replace("|", "").replace(sharedPrefs.getString("idx", ""), "")));
						messageItem.put("who", false);
						
						// A stored leave marker means the room was closed. The chat is deleted on
						// the server and locally, and the screen finishes.
						if(dbCursor.getString(3).equals("@#outchatroom@#")){
							httpRequest.deleteChat(sharedPrefs.getString("idx", ""),roomnum, member);
							localstoragehandler.deleteChatroom(roomnum);
							Toast.makeText(Activi_SocketChatScreen.this, "상대방이 대화를 종료했습니다.", Toast.LENGTH_SHORT).show();
							finish();
						} else if (messageItem.get("message").equals("video://")
								|| !messageItem.get("message").toString().startsWith("video://")) {
							showMessage(messageItem);
						}
						
					} else {
						mycount++;
						messageItem.put("userid" , dbCursor.getString(2));
						messageItem.put("sender" , memberhm.get(dbCursor.getString(2)));
						messageItem.put("who", true);
						if(dbCursor.getString(3).equals("@#outchatroom@#")){
							httpRequest.deleteChat(sharedPrefs.getString("idx", ""),roomnum, member);
							localstoragehandler.deleteChatroom(roomnum);
							Toast.makeText(Activi_SocketChatScreen.this, "상대방이 대화를 종료했습니다.", Toast.LENGTH_SHORT).show();
							finish();
						} else if (messageItem.get("message").equals("video://")
								|| !messageItem.get("message").toString().startsWith("video://")) {
							showMessage(messageItem);
						}
					}
					
					dbCursor.moveToNext();
				}
			}
			dbCursor.close();

			localstoragehandler.close();
			// One receiver with two filters. .chat.<roomnum> signals a newly stored message and
			// .chatread.<roomnum> a read receipt; onReceive tells them apart by action.
			registerReceiver(chatReceiver, new IntentFilter(getPackageName() + ".chat." + roomnum));
			registerReceiver(chatReceiver, new IntentFilter(getPackageName() + ".chatread." + roomnum));
		// When history holds no own messages, the room's intro text is fetched, each <br> becomes
		// a newline, and the text is shown in Popup_NoticeChatIntro.
		if(mycount == 0){
			try {
				String chatRoomMent = httpRequest.getChatRoomMent(sharedPrefs.getString("idx", ""), roomnum);//채팅 인트로 메세지
				if (chatRoomMent != null) {
					JSONObject chatMentOb = new JSONObject(chatRoomMent);
					if (chatMentOb.getString("success").equals("ok")) {
						String mentIntro = chatMentOb.getString("roomment")
								.replaceAll("<br>", "\n");
						i = new Intent(Activi_SocketChatScreen.this, Popup_NoticeChatIntro.class);
						i.putExtra("ment", mentIntro);
						startActivity(i);
					}
				}} catch (Exception e) {
                                        e.printStackTrace();
                                    }
					}
			
			// Users with status "1" send any non-empty text, and it is not counted. Others send
			// while mycount is below chatmcount, each send adding one. With chatmcount 3 and
			// mycount 3, the button opens View_InappOnce for otherMember instead, even when the
			// text is empty.
			sendMessageButton.setOnClickListener(new OnClickListener() {
				CharSequence messageSequence;
				@Override
				public void onClick(View v) {
					messageSequence = messageText.getText();
					if(sharedPrefs.getString("status", "0").equals("1")){
						if(messageSequence.length() > 0){
							sendMessage(messageSequence.toString());
						}
					} else if (mycount >= chatmcount) {
						Intent vv = new Intent(Activi_SocketChatScreen.this, View_InappOnce.class);
						vv.putExtra("mid", otherMember);
						startActivity(vv);
					} else {
						if(messageSequence.length() > 0){
							mycount++;
							sendMessage(messageSequence.toString());
						}
					}
				}
			});
			
			linear_chat_add		= (LinearLayout) 	findViewById(R.id.linear_chat_add);
			chataddbt			= (LinearLayout) 	findViewById(R.id.chataddbt);
			chataddimg			= (ImageView) 		findViewById(R.id.chataddimg);
			
			// Uses the same limit as the send button. Status "1", or a count still under the
			// allowance, toggles the panel and its icon; otherwise View_InappOnce opens.
			chataddbt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
						if(sharedPrefs.getString("status", "").equals("1")){
							if(isAddOpen){
								linear_chat_add.setVisibility(View.GONE);
								chataddimg.setImageResource(R.drawable.s_ic_chat_add);
								isAddOpen = false;
							} else {
								linear_chat_add.setVisibility(View.VISIBLE);
								chataddimg.setImageResource(R.drawable.s_ic_chat_cancel);
								isAddOpen = true;
							}
						} else {
			    			if(mycount >= chatmcount){
			    				Intent vv = new Intent(Activi_SocketChatScreen.this, View_InappOnce.class);
			    				vv.putExtra("mid", otherMember);
			    				startActivity(vv);
					    } else {
					    	if(isAddOpen){
								linear_chat_add.setVisibility(View.GONE);
								chataddimg.setImageResource(R.drawable.s_ic_chat_add);
								isAddOpen = false;
							} else {
								linear_chat_add.setVisibility(View.VISIBLE);
								chataddimg.setImageResource(R.drawable.s_ic_chat_cancel);
								isAddOpen = true;
							}
			    		}
		    			}
				}
			});
			chatContainer.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int listPosition,
						long id) {
					// Turns the list position into a messageList index by subtracting header
					// views: one header and position 4 give index 3. Taps outside the message
					// rows, such as on footers, are ignored.
					int position = listPosition;
					if(chatContainer .getHeaderViewsCount() != 0){
						position = listPosition-chatContainer.getHeaderViewsCount();
					}
					
					if(listPosition >= chatContainer.getHeaderViewsCount() && position < messageList.size()){
						HashMap<Object, Object> it	= messageList.get(position);	
						if(it.get("who").toString().equals("false")){
							if(it.get("message").equals("voice://")){
								startActivityForResult(new Intent(Activi_SocketChatScreen.this, Popup_CallResponse.class), VOICE_RECEIVE_DIALOG);
							} else if(it.get("message").equals("voice://ok")){
								Thread vt = new Thread(new Runnable() {
									@Override
									public void run() {
										String mmVoiceRes = httpRequest.hiddenCallnumber(sharedPrefs.getString("idx", ""), userid, roomnum);
										
										if(mmVoiceRes != null && mmVoiceRes.equals("ERROR")){
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(Activi_SocketChatScreen.this, "전화통화를 하실 수 없습니다.", Toast.LENGTH_SHORT).show();
												}
											});																		
										} else if(mmVoiceRes != null){
											final String vResult = mmVoiceRes; 
											handler.post(new Runnable() {
												public void run() {
													// Each # is encoded as %23 so it stays part of the
													// dialed number rather than starting a URI fragment.
													// The call starts only if CALL_PHONE is already
													// granted.
													Intent receivedCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + vResult.replaceAll("#", "%23")));
													if(ContextCompat.checkSelfPermission(Activi_SocketChatScreen.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
														startActivity(receivedCall);

													}
												}
											});	

										}
									}
								});
								vt.setDaemon(true);
								vt.start();
							}
						}
						if(it.get("message").toString().startsWith("http://") || it.get("message").toString().startsWith("https://")){
							Intent webIntent		= new Intent(Intent.ACTION_VIEW, Uri.parse(it.get("message").toString()));
							startActivity(webIntent);
						}
						
						if(isCellPhone(it.get("message").toString())){
							Intent phoneIntent		= new Intent(Intent.ACTION_DIAL, Uri.parse("tel://" + it.get("message").toString()));
							startActivity(phoneIntent);
						}
					}
				}
			});
			
			LinearLayout chat_ic_photo	= (LinearLayout) 			findViewById(R.id.chat_ic_photo);
			// Same limit as sending. A photo is picked or taken only for status "1" or while
			// mycount is below chatmcount.
			chat_ic_photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(sharedPrefs.getString("status", "").equals("1")){			
						showSelectDialog();
					} else {
						if(mycount >= chatmcount){
							Intent vv = new Intent(Activi_SocketChatScreen.this, View_InappOnce.class);
							vv.putExtra("mid", otherMember);
							startActivity(vv);
						} else {
							showSelectDialog();
						}
					}
				}
			});
			
			LinearLayout chat_ic_voice	= (LinearLayout) 			findViewById(R.id.chat_ic_voice);
			// Same limit as sending before the recording popup opens.
			chat_ic_voice.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(sharedPrefs.getString("status", "").equals("1")){
						voiceMessage();
					} else {
						if(mycount >= chatmcount){
							Intent vv = new Intent(Activi_SocketChatScreen.this, View_InappOnce.class);
							vv.putExtra("mid", otherMember);
							startActivity(vv);
						} else {
							voiceMessage();
						}
					}
				}
			});
			
			// The call request starts from its own button in the same panel.
			((LinearLayout) findViewById(R.id.chat_ic_call)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					initVoiceChat();
				}
			});

			LinearLayout chat_ic_report	= (LinearLayout) 			findViewById(R.id.chat_ic_report);
			chat_ic_report.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent vv = new Intent(Activi_SocketChatScreen.this, Popup_ChatReport.class);
					String mmUserid = userid;
					// A pipe-joined userid has roomnum and the pipe removed: "42|9" in room 9
					// becomes "42". Result 1001 from the report popup closes the screen in
					// onActivityResult.
					if(mmUserid.contains("|")){
						mmUserid = mmUserid.replace(roomnum, "").replace("|", "");
					}
					vv.putExtra("roomnum", roomnum);
					vv.putExtra("userid", mmUserid);
					startActivityForResult(vv, REPORT_DIALOG);
				}
			});
			
			RelativeLayout outbtn = (RelativeLayout)		findViewById(R.id.outbtn);
			outbtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog is kept in mDialog because its cancel button dismisses through
					// that field.
					mDialog = outDialog();
					mDialog.show();
				}
			});

			LinearLayout blockBt = (LinearLayout)		findViewById(R.id.chat_ic_block);		
			blockBt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog = blockDialog();
					mDialog.show();
				}
			});
			
			RelativeLayout chat_back = (RelativeLayout)		findViewById(R.id.chatBack);
			// When nothing is stored for the room, the server chat is deleted in the background,
			// and the local room is removed once the call returns, whatever its success value. The
			// screen then leaves by the app-open check, as in onBackPressed.
			chat_back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dbCursor = localstoragehandler.get(roomnum);
					if(dbCursor.getCount() == 0){
						Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									String destroyRoom = httpRequest.deleteChat(sharedPrefs.getString("idx", ""), roomnum, member);
									final JSONObject destroyResult = new JSONObject(destroyRoom);
									final String dcSuccess = destroyResult.getString("success").toLowerCase();
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											localstoragehandler.deleteChatroom(roomnum);
											if(dcSuccess.equals("ok")){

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
					}
					globalData.setCurrentRnum("");
					if(globalData.getAppOpen()){
						finish();
					} else {
						finish();
						Intent intro = new Intent(Activi_SocketChatScreen.this, Activi_IntroLoading.class);
						intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intro.putExtra("isScreen", true);
						startActivity(intro);
					}
				}
			});
			
			// Marks the room read on the server in the background. The receiver repeats this call
			// for each new incoming row.
			Thread rt = new Thread(new Runnable() {
				public void run() {
					httpRequest.updateChatRead(sharedPrefs.getString("idx", ""), roomnum);
				}
			});
			rt.setDaemon(true);
			rt.start();
			
			// reconnect shares onConnect so that connected is emitted again; disconnect and the
			// errors share onConnectError. The listeners are attached before connect so the first
			// connect event reaches them.
			try {
				IO.Options options = new IO.Options();
				options.reconnection = true;
				mSocket = IO.socket(Global_Data.SOCKET_URL, options);
				
				mSocket.on("connect_error", onConnectError);
				mSocket.on("connect_timeout", onConnectError);
				mSocket.on("connect", onConnect);
				mSocket.on("reconnect", onConnect);
				mSocket.on("disconnect", onConnectError);
				mSocket.on("join", onRoomJoin);
				mSocket.on("receive", onMessageReceived);
				mSocket.on("leave room", onRoomLeave);
				mSocket.connect();
			} catch (URISyntaxException e) {
				// A malformed SOCKET_URL becomes an unchecked exception that stops the activity.
				throw new RuntimeException(e);
			}
		}
	
	/**
	 * The try block absorbs the error raised when unregistering a receiver that outDialog has
	 * already unregistered.
	 */
	protected void onDestroy(){
		super.onDestroy();
		try{
			unregisterReceiver(chatReceiver);
		} catch(Exception e){}
	};
	
	protected void onPause(){
		super.onPause();
	};
	
	/**
	 * Sets the shared pause flag and saves the room as lastidx. leave is emitted before disconnect
	 * so it goes out while the socket is still open. The listeners are then removed from this
	 * socket object, which onRestart replaces.
	 */
	protected void onStop(){
		super.onStop();
		Global_Data.isPause = true;
		Editor ed = sharedPrefs.edit();
		ed.putString("lastidx", roomnum);
		ed.commit();
		try{
			JSONObject obj = new JSONObject();
			obj.put("user", sharedPrefs.getString("idx", ""));
			obj.put("gubun", Global_Data.GUBUN);
			mSocket.emit("leave",obj);
		} catch (JSONException e) {
            e.printStackTrace();
        }
		mSocket.disconnect();
		
		mSocket.off("connect_error", onConnectError);
		mSocket.off("connect_timeout", onConnectError);
		mSocket.off("connect", onConnect);
		mSocket.off("join", onRoomJoin);
		mSocket.off("receive", onMessageReceived);
		mSocket.off("leave room", onRoomLeave);
	};
	
	/**
	 * Restores the open-room marker and clears the pause flag when the screen returns to the
	 * foreground.
	 */
	protected void onResume(){
		super.onResume();
		globalData.setCurrentRnum(roomnum);
		Global_Data.isPause = false;
	};
	
	/**
	 * Builds a new socket with the same listeners because onStop disconnected the previous one.
	 * onCreate does the same on first start.
	 */
	protected void onRestart(){
		super.onRestart();
		Global_Data.isPause = false;
		try {
			IO.Options options = new IO.Options();
			options.reconnection = true;
			mSocket = IO.socket(Global_Data.SOCKET_URL, options);
			
			mSocket.on("connect_error", onConnectError);
			mSocket.on("connect_timeout", onConnectError);
			mSocket.on("connect", onConnect);
			mSocket.on("reconnect", onConnect);
			mSocket.on("disconnect", onConnectError);
			mSocket.on("join", onRoomJoin);
			mSocket.on("receive", onMessageReceived);
			mSocket.on("leave room", onRoomLeave);
			mSocket.connect();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		
	};
	
	protected void onStart(){
		super.onStart();
	};
	
	/**
	 * Appends one row, redraws, and scrolls to the newest entry. The list overload does the same
	 * for a batch.
	 */
	public void showMessage(HashMap<Object, Object> item){
		chatAdapter.add(item);
		chatAdapter.notifyDataSetChanged();
        scrollDown();
	}
	
	public void showMessage(ArrayList<HashMap<Object, Object>> list){
		chatAdapter.add(list);
		chatAdapter.notifyDataSetChanged();
        scrollDown();
	}
	
	/**
	 * getCount includes the footer views, so the selected last position is a footer and the newest
	 * message sits just above it.
	 */
	private void scrollDown(){
		chatContainer.setSelection(chatContainer.getCount() - 1);
	}
	
	/**
	 * Item 0 goes to the gallery pick (request 1), item 1 to the camera (request 0).
	 */
	public void showSelectDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] items = {"갤러리" , "카메라"};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
		    	switch (which) {
				case 0:
					takeAlbum();
					break;
				case 1:
					takePicture();
					break;
				default:
					break;
				}
			}
		});
		
		AlertDialog ad = builder.create();
		ad.show();
	}
	
	/**
	 * Asks for an image from external storage. The result returns under request code 1 and is sent
	 * on to cropping.
	 */
	private void takeAlbum() {
		Uri uri = MediaStore.Images.Media.getContentUri("external");
		Intent intent = new Intent(Intent.ACTION_PICK, uri);
		
		intent.setType("image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, 1);
	}

	/**
	 * imageUri is created and passed as EXTRA_OUTPUT only when an app resolves the capture intent.
	 * onActivityResult case 0 crops from that same imageUri.
	 */
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) != null) {
			imageUri = createImageUri("image/jpeg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Names the file JPEG_ plus the yyyyMMdd_HHmmss timestamp in the external storage root, and
	 * records its path in mCurrentPhotoPath.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "";
		File image = new File(Environment.getExternalStorageDirectory(), imageFileName + ".jpg");
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Inserts a row into the external images MediaStore with a timestamped display name and the
	 * given MIME type. The returned content URI is where the camera writes the picture.
	 */
	private Uri createImageUri(String mimeType) {
		
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
	
	private void voiceMessage(){
		Intent vi = new Intent(Activi_SocketChatScreen.this, Popup_ChatRecord.class);
		startActivityForResult(vi, RECORD_DIALOG);
		overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
	}
	
	/**
	 * Gallery (1) and camera (0) results both lead to CropImage. The crop result is copied,
	 * uploaded and sent. The popup codes turn into call markers or recordings sent through
	 * sendMessage.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			/** 기어갤러리 */
			case 1:
				if (data != null) {
					Uri selectedImageUri = data.getData();
					CropImage.activity(selectedImageUri).setGuidelines(CropImageView.Guidelines.ON).start(this);

				}
				break;
			/** 카메라 촬영후 */
			case 0:
				if (resultCode == RESULT_OK) {
					CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).start(this);
				}

				break;
			case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE :
				// On success, the last segment of the cropped file's path gets .jpeg appended:
				// /x/y/crop1.jpg becomes crop1.jpg.jpeg. The text after its last dot, jpeg,
				// becomes the extension of the private copy.
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				if (resultCode == RESULT_OK) {
				    Uri resultUri = result.getUri();
				    String finalFile = resultUri.getPath(); // Returns the internal file path of the image
				    
				    int index = finalFile.lastIndexOf('/');
					if (index != -1) {
						finalFile = finalFile.substring(index + 1) + ".jpeg";
					} 
				    final String absolutePath = createCopyAndReturnRealPath(resultUri , finalFile);
				    
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String uploadedPhoto = httpRequest.uploadPhoto(absolutePath, sharedPrefs.getString("mainid", ""), "", "");
								
								JSONObject uploadResult	= new JSONObject(uploadedPhoto);
								
								String success			= uploadResult.getString("success").toLowerCase();
								
								if (success.equals("ok")) {
									final String filename		= uploadResult.getString("filename"); 
									final String message		= "photo://" + filename;
									handler.post(new Runnable() {
										@Override
										public void run() {
											mycount++;
											sendMessage(message);
										}
									});
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Activi_SocketChatScreen.this, "다시 시도 해주세요.", Toast.LENGTH_SHORT).show();
										}
									});																		
								}
								
								File file = new File(filePath);
								if(file.exists()){ file.delete(); }
							} catch (Exception e) {
                                e.printStackTrace();
                            }
						}
					});t.setDaemon(true);t.start();
					Toast.makeText(Activi_SocketChatScreen.this, "이미지전송중 입니다.", Toast.LENGTH_SHORT).show();
				}
				break;
	        case REPORT_DIALOG:
	        	// 1001 is the report popup's result for leaving. Without an open app,
	        	// Activi_IntroLoading starts with isScreen set.
	        	if(resultCode == 1001){
	        		if(globalData.getAppOpen()){
	    				finish();
	    			} else {
	    				Intent intro = new Intent(this, Activi_IntroLoading.class);
	    				intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				intro.putExtra("isScreen", true);
	    				startActivity(intro);
	    			}        		
	        	}
	        	break;
	        case VIDEO_SEND_DIALOG :
	        	if(resultCode == 1){
	        		sendMessage("video://");
	        	}
	        	break;
	        case VIDEO_RECEIVE_DIALOG :
				if(resultCode == 1){
		    		sendCallReply("1", "ok");
				} else if(resultCode == 2){
					sendCallReply("1", "no");
				}
				break;
	        case VOICE_SEND_DIALOG :
	        	if(resultCode == 1){
	        		sendMessage("voice://");
	        	}
	        	break;
	        case VOICE_RECEIVE_DIALOG :
				if(resultCode == 1){
		    		sendCallReply("2", "ok");
				} else if(resultCode == 2){
					sendCallReply("2", "no");
				}
				break;
	        case RECORD_DIALOG :
	        	if(resultCode == 1){
	        		mycount++;
	        		String message = "record://" + data.getStringExtra("record") + "&time=" + data.getIntExtra("time", 0);
	        		sendMessage(message);
	        	}
	        	break;
		}
	}

	/**
	 * Copies the content at uri into the app data directory, named by the current time in millis
	 * plus the text after fileName's last dot. That path is stored in filePath so the upload
	 * thread can delete it. Returns null when there is no resolver, no stream, or any IOException.
	 */
	public String createCopyAndReturnRealPath(Uri uri, String fileName) {
		final ContentResolver contentResolver = getContentResolver();
		if (contentResolver == null)
			return null;
		String filePath = getApplicationInfo().dataDir + File.separator
				 + System.currentTimeMillis() + "." + fileName.substring(fileName.lastIndexOf(".")+1);
		File file = new File(filePath);
		this.filePath = filePath;
		try {
			InputStream inputStream = contentResolver.openInputStream(uri);
			if (inputStream == null)
				return null;
			OutputStream outputStream = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) > 0)
				outputStream.write(buf, 0, len);
			outputStream.close();
			inputStream.close();
		} catch (IOException ignore) {
			return null;
		}
		return file.getAbsolutePath();
	}
	
		/**
		 * Only URIs with an authority are copied, into tempFile.jpg on external storage, and that
		 * file's path is returned. Without an authority, or when opening or copying fails, the
		 * result is null.
		 */
		public String getImagePathFromInputStreamUri(Uri uri) {
			 InputStream inputStream = null;
			 String filePath = null;

			 if (uri.getAuthority() != null) {
			  try {
			   inputStream = getContentResolver().openInputStream(uri); 
			   File photoFile = createTemporalFileFrom(inputStream);

			   filePath = photoFile.getAbsolutePath();

			  } catch (FileNotFoundException e) {
			  } catch (IOException e) {
			  } finally {
			   try {
			    if (inputStream != null)
			     inputStream.close();
			   } catch (IOException e) {
			    e.printStackTrace();
			   }
			  }
			 }

			 return filePath;
			}

			/**
			 * A null stream gives null. Otherwise the stream is copied in 8 KB chunks until read
			 * returns -1, then flushed and closed.
			 */
			private File createTemporalFileFrom(InputStream inputStream) throws IOException {  
			 File targetFile = null;

			 if (inputStream != null) {
			  int read = -1;
			  byte[] buffer = new byte[8 * 1024];

			  targetFile = createTemporalFile();
			  OutputStream outputStream = new FileOutputStream(targetFile);

			  while ((read = inputStream.read(buffer)) != -1) {
			   outputStream.write(buffer, 0, read);
			  }

			  outputStream.flush();

			  try {
			   outputStream.close();
			  } catch (IOException e) {
			   e.printStackTrace();
			  }
			 }

			 return targetFile;
			}

			/**
			 * Uses one fixed name, so each copy overwrites the previous one.
			 */
			private File createTemporalFile() {
			 return new File(Environment.getExternalStorageDirectory(), "tempFile.jpg"); 
			}

		
	/**
	 * Builds an own row stamped with local time and clears the input. With cMemberCount at 2, the
	 * message is emitted over the socket and the row is shown and stored with read 1. Otherwise
	 * the row is stored with read 0 and sent through sendChat on a daemon thread, with a toast
	 * when the answer is not ok or the call fails. The leave marker is sent but neither shown nor
	 * stored.
	 */
	public void sendMessage(final String message) {
		long mNow;
		Date mDate;
		mNow = System.currentTimeMillis();		
		mDate = new Date(mNow);	
		final String redate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mDate);;
		

		final HashMap<Object, Object> messageItem = new HashMap<Object, Object>();
		messageItem.put("message", message);
		messageItem.put("profile", memberImage);	
		messageItem.put("sex", memberSex);
		messageItem.put("redate", redate);
		messageItem.put("who", true);
		messageItem.put("read", "0");

		cursornum++;
		
		messageText.setText("");
		Thread t = new Thread() {
			public void run() {
				try {
					String result = httpRequest.sendChat(sharedPrefs.getString("idx", ""), otherMember, message, roomnum);
					Log.e("sendreturn", result);
					
					JSONObject resultId = new JSONObject(result);
					final String sresult = resultId.getString("success").toLowerCase();
					if (!sresult.equals("ok")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent, Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent, Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				}
			}
		};
		if(cMemberCount == 2){
			try {
				JSONObject obj = new JSONObject();
				obj.put("roomid", roomnum);
				obj.put("user", sharedPrefs.getString("idx", ""));
				obj.put("ouser", otherMember);
				obj.put("message", message);
				obj.put("gubun", Global_Data.GUBUN);
				mSocket.emit("send",obj);
				messageItem.put("read", "1");
				if(!message.equals("@#outchatroom@#")){
					showMessage(messageItem);
					localstoragehandler.insert(sharedPrefs.getString("idx", ""), roomnum, message, redate, "1");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if(!message.equals("@#outchatroom@#")){
				showMessage(messageItem);
				localstoragehandler.insert(sharedPrefs.getString("idx", ""), roomnum, message, redate, "0");
			}
			t.setDaemon(true);
			t.start();
		}
		
	};
	
	 /**
	  * Same exit as the back button, except the local room is deleted only when the server answers
	  * ok.
	  */
	 public void onBackPressed() { 
		    super.onBackPressed();
			dbCursor = localstoragehandler.get(roomnum);
			if(dbCursor.getCount() == 0){
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							String destroyRoom = httpRequest.deleteChat(sharedPrefs.getString("idx", ""), roomnum, member);
							final JSONObject destroyResult = new JSONObject(destroyRoom);
							final String dcSuccess = destroyResult.getString("success").toLowerCase();
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if(dcSuccess.equals("ok")){
										localstoragehandler.deleteChatroom(roomnum);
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
			}
			globalData.setCurrentRnum("");
			if(globalData.getAppOpen()){
				finish();
			} else {
				finish();
				Intent intro = new Intent(Activi_SocketChatScreen.this, Activi_IntroLoading.class);
				intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intro.putExtra("isScreen", true);
				startActivity(intro);
			}
	}
	
	public class ChatBroadCastReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context mcontext, Intent intent) {
    		String action = intent.getAction();
    		// Re-reads the room and takes the last row. Own rows are skipped because sendMessage
    		// already showed them. An empty room makes getString throw
    		// CursorIndexOutOfBoundsException, which is caught, and the cursor is still closed.
    		if(action.equals(getPackageName() + ".chat." + roomnum)){
    			dbCursor = localstoragehandler.get(roomnum);
				dbCursor.moveToLast();
				try{
					if(!dbCursor.getString(2).equals(sharedPrefs.getString("idx", ""))){
						
						cursornum = dbCursor.getCount();

					    String redate                                       = dbCursor.getString(4);
					    HashMap<Object, Object> messageItem                       = new HashMap<Object, Object>();
					    messageItem.put("message",  dbCursor.getString(3));
					    messageItem.put("redate", redate);
					    messageItem.put("profile", memberImage);     
					    messageItem.put("sex", memberSex);
					    messageItem.put("read", dbCursor.getString(5));
					    if(!dbCursor.getString(2).equals(sharedPrefs.getString("idx", ""))){
					    	messageItem.put("userid" , dbCursor.getString(2).replace("|", "").replace(sharedPrefs.getString("idx", ""), ""));
					    	messageItem.put("sender" , memberhm.get(dbCursor.getString(2).replace("|", "").replace(sharedPrefs.getString("idx", ""), "")));
					    	messageItem.put("who", false);
					    } else {
					    	mycount++;
					    	messageItem.put("who", true);
					    }
					    // The leave marker adds the memberout footer with the other user's name.
					    // It then disables the input, the add and send buttons and item taps, and
					    // deletes the local room.
					    if(dbCursor.getString(3).equals("@#outchatroom@#")){
							View desLI = memberout.findViewById(R.id.list_memberout_text);
							((TextView)desLI).setText(otherUserName);
							chatContainer.addFooterView(memberout);
							messageText.setEnabled(false);
							chataddbt.setEnabled(false);
							sendMessageButton.setEnabled(false);
							chatContainer.setOnItemClickListener(null);
			            	localstoragehandler.deleteChatroom(roomnum);
					    } else {																	
					    	showMessage(messageItem);
					    }
					    
					    // A new incoming row means the other side is active, so all rows are
					    // flagged read, the server is told, and the other side's stored rows are
					    // marked read.
					    for(int a = 0 ; a < messageList.size() ; a ++){
							messageList.get(a).put("read", "1");
						}
					    
					    Thread rt = new Thread(new Runnable() {
							public void run() {
								httpRequest.updateChatRead(sharedPrefs.getString("idx", ""), roomnum);
							}
						});
					    try{
					    	rt.setDaemon(true);
							rt.start();
					    } catch (Exception e) {}
						
						localstoragehandler.updateReadOther(roomnum, sharedPrefs.getString("idx", ""));
					}
				} catch(CursorIndexOutOfBoundsException e){
					e.printStackTrace();
				}
				dbCursor.close();
    		} else if(action.equals(getPackageName() + ".chatread." + roomnum)){
    			// A read receipt flags every listed row read and redraws.
    			for(int a = 0 ; a < messageList.size() ; a ++){
					messageList.get(a).put("read", "1");
				}
				chatAdapter.notifyDataSetChanged();
    		}

    	}
	}
	
	/**
	 * Males with status "1" and all females open Popup_CallRequest unless susincall is "1", which
	 * only shows a toast instead. Males without status "1", and any other sex value, are sent to
	 * View_InappOnce.
	 */
	public void initVoiceChat(){
		if(sharedPrefs.getString("sex", "").equals("M")){
			if(sharedPrefs.getString("status", "0").equals("1")){
				if(susincall.equals("1")){
					Toast.makeText(Activi_SocketChatScreen.this, "상대방이 음성통화 수신거부 상태입니다.", Toast.LENGTH_SHORT).show();
				} else {
					startActivityForResult(new Intent(Activi_SocketChatScreen.this, Popup_CallRequest.class), VOICE_SEND_DIALOG);
				}
			} else {
				startActivity(new Intent(Activi_SocketChatScreen.this , View_InappOnce.class));
			}
		} else if(sharedPrefs.getString("sex", "").equals("F")) {
			if(susincall.equals("1")){
				Toast.makeText(Activi_SocketChatScreen.this, "상대방이 음성통화 수신거부 상태입니다.", Toast.LENGTH_SHORT).show();
			} else {
				startActivityForResult(new Intent(Activi_SocketChatScreen.this, Popup_CallRequest.class), VOICE_SEND_DIALOG);
			}
		} else {
			startActivity(new Intent(Activi_SocketChatScreen.this, View_InappOnce.class));
		}
	}
	
	public void sendCallReply(String type, String result){		
		sendMessage("voice://" + result);
	}
	
	/**
	 * The leave marker goes out through sendMessage before the delete request starts. On ok, the
	 * receiver is unregistered, the local room deleted, and result 7999 returned when the app is
	 * open; otherwise Activi_IntroLoading starts.
	 */
	private AlertDialog outDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(Activi_SocketChatScreen.this);
		
		builder.setTitle("알림").setMessage("대화방을 나가시겠습니까?").setCancelable(false)
		.setPositiveButton("확인",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							String destroyRoom = httpRequest.deleteChat(sharedPrefs.getString("idx", ""), roomnum, member);
							Log.e("deletechat", destroyRoom);
							final JSONObject destroyResult = new JSONObject(destroyRoom);
							final String dcSuccess = destroyResult.getString("success").toLowerCase();
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(dcSuccess.equals("ok")){
										try{
											unregisterReceiver(chatReceiver);
										} catch(Exception e){}
										localstoragehandler.deleteChatroom(roomnum);
										Toast.makeText(Activi_SocketChatScreen.this, "나가기가 완료되었습니다.", Toast.LENGTH_SHORT).show();
										if(globalData.getAppOpen()){
											setResult(7999);
											finish();
										} else {
											finish();
											Intent intro = new Intent(Activi_SocketChatScreen.this, Activi_IntroLoading.class);
											intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intro.putExtra("isScreen", true);
											startActivity(intro);
										}
									} else {
										Toast.makeText(Activi_SocketChatScreen.this, "나가기가 실패하였습니다.", Toast.LENGTH_SHORT).show();
									}
								}
							});
						} catch (Exception e) {
                            e.printStackTrace();
                        }
					}
				});
				sendMessage("@#outchatroom@#");
				thread.setDaemon(true);
				thread.start();
			}
		}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				mDialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * On ok, the local room is deleted on the background thread. The toast and the exit then run
	 * on the UI thread through handler.
	 */
	private AlertDialog blockDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(Activi_SocketChatScreen.this);
		
		builder.setTitle("차단").setMessage(getResources().getString(R.string.blockment)).setCancelable(false)
		.setPositiveButton("확인",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							String blackRoom = httpRequest.blackChat(roomnum, sharedPrefs.getString("idx", ""), otherMember);
							final JSONObject blackResult = new JSONObject(blackRoom);
							final String dcSuccess = blackResult.getString("success").toLowerCase();
							if(dcSuccess.equals("ok")){
							localstoragehandler.deleteChatroom(roomnum);
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Activi_SocketChatScreen.this, "차단이 완료 되었습니다.", Toast.LENGTH_SHORT).show();
									
									if(globalData.getAppOpen()){
										finish();
									} else {
										finish();
										Intent intro = new Intent(Activi_SocketChatScreen.this, Activi_IntroLoading.class);
										intro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intro.putExtra("isScreen", true);
										startActivity(intro);
									}
								}
							});
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Activi_SocketChatScreen.this, "차단이 실패하였습니다.", Toast.LENGTH_SHORT).show();
									}
								});
							}
							
						} catch (Exception e) {
                            e.printStackTrace();
                        }
					}
				});
				thread.setDaemon(true);
				thread.start();
			}
		}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				mDialog.dismiss();
			}
		});
		return builder.create();
	}
	
	private AlertDialog voiceAgreeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(Activi_SocketChatScreen.this);
		
		builder.setCancelable(false).setPositiveButton("수락",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				sendCallReply("2", "ok");
			}
		}).setNegativeButton("거절", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				sendCallReply("2", "no");
				mDialog.dismiss();
			}
		});
		return builder.create();
	}
	/**
	 * Accepts only dashed numbers: a prefix of 01, 05, 06 or 07 followed by 0, 1, 6, 7, 8 or 9,
	 * then 3 or 4 digits, then 4 digits. 010-1234-5678 and 070-123-4567 match; 01012345678 and
	 * 020-123-4567 do not.
	 */
	public boolean isCellPhone(String pNumber){
		boolean result = false;
		if(pNumber.matches("(01[016789])-(\\d{3,4})-(\\d{4})") 
				|| pNumber.matches("(05[016789])-(\\d{3,4})-(\\d{4})") 
				|| pNumber.matches("(06[016789])-(\\d{3,4})-(\\d{4})") 
				|| pNumber.matches("(07[016789])-(\\d{3,4})-(\\d{4})") )
				result = true;
		
		return result;
	}
}

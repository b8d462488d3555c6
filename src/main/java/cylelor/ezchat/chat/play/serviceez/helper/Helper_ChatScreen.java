/*
 * Binds a list of chat messages, each a map with string keys, to list rows, showing either a sent
 * layout or a received layout inside one inflated item view. getView reads the "who", "message",
 * "sender", "redate" and "read" entries and looks at the message text's prefix or exact value to
 * decide what to show: an image, a call or gift notice, an underlined link or phone number, a
 * voice clip player, or plain text. Photo rows fetch their bitmap synchronously through
 * urlToBitmap, which the constructor's StrictMode policy allows on the calling thread. Every voice
 * clip row shares the playTime counter; a one-second ticker thread updates it and posts the new
 * value back to the UI thread through a Handler. calculateTime and zeroControl turn those second
 * counts into the clip labels.
 */
package cylelor.ezchat.chat.play.serviceez.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_ImageInDetail;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The status, badge, sex and receiveprofile values are set once in the constructor. They apply to
 * every received row alike and are never read per message.
 */
public class Helper_ChatScreen extends BaseAdapter {

	/**
	 * The constructor assigns the caller's list by reference. Both add overloads append to that
	 * same list, and getView indexes it by position.
	 */
	private final ArrayList<HashMap<Object, Object>> chatMessages;
	/**
	 * Parses each message's "redate" value, which must follow this pattern: year-month-day, a
	 * space, then hour:minute:second with 24-hour hours. getView then reformats the parsed value
	 * for display.
	 */
	SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat transFormat1 = new SimpleDateFormat("HH:mm:ss");
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	String status, badge, sex;
	private Context context;
	Bitmap receiveprofile;
	Bitmap iconBm;

	/**
	 * memberstatus, badge and groupsex must not be null, because getView calls equals or switches
	 * on them for every received row. On any SDK above HONEYCOMB_MR1, permitAll replaces the
	 * calling thread's StrictMode policy, so urlToBitmap can open network connections from getView
	 * on that thread without a policy violation.
	 */
	public Helper_ChatScreen(Context context, ArrayList<HashMap<Object, Object>> messages, String memberstatus, String groupsex, Bitmap receiveprofile, String badge) {
		this.context = context;
		this.chatMessages = messages;
		this.status = memberstatus;
		this.badge = badge;
		this.sex = groupsex;
		this.receiveprofile = receiveprofile;
		if (Build.VERSION_CODES.HONEYCOMB_MR1 < Build.VERSION.SDK_INT) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}

	/**
	 * Appends to the shared list without notifying the adapter's observers, so nothing here
	 * redraws the list.
	 */
	public void add(HashMap<Object, Object> message) {
		chatMessages.add(message);
	}

	/**
	 * Appends all given messages in their order, with the same lack of notification as the
	 * single-message add.
	 */
	public void add(ArrayList<HashMap<Object, Object>> messages) {
		chatMessages.addAll(messages);
	}

	@Override
	public int getCount() {
		if (null != chatMessages)
			return chatMessages.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Elapsed seconds of the clip now playing, shared by every voice row of this adapter. Zero
	 * starts a run and each ticker thread increments it. Any negative value, set by a stop tap or
	 * by playback completion, ends every running ticker loop at its next check.
	 */
	int playTime = 0;

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final HashMap chatMessage = chatMessages.get(position);
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View itemView;
		if (convertView == null) {
			itemView = vi.inflate(R.layout.s_list_item_message, parent, false);
		} else {
			itemView = convertView;
		}

		LinearLayout receiveContainer = itemView.findViewById(R.id.list_message_receive);
		RelativeLayout sendContainer = itemView.findViewById(R.id.list_message_send);

		// Any "who" value other than the text "true" falls through to the received layout. "who",
		// "message" and "redate" must be present, because toString() is called on each of them.
		if (chatMessage.get("who").toString().equals("true")) {
			receiveContainer.setVisibility(View.GONE);
			sendContainer.setVisibility(View.VISIBLE);

			final TextView txtMessage = itemView.findViewById(R.id.send_txtMessage);
			txtMessage.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

			TextView tvDate = itemView.findViewById(R.id.send_txtInfo);
			tvDate.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

			final ImageView imgMessage = itemView.findViewById(R.id.send_messageImage);
			final ImageView imgIcon = itemView.findViewById(R.id.send_icon);
			TextView tvRead = itemView.findViewById(R.id.send_readState);
			tvRead.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			LinearLayout llContent = itemView.findViewById(R.id.send_content);
			LinearLayout llMessage = itemView.findViewById(R.id.send_contentWithBackground);
			LinearLayout llMessageVoice = itemView.findViewById(R.id.send_messageVoice);
			final TextView tvName = itemView.findViewById(R.id.send_name);
			tvName.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

			final ImageView wavPlayBtn = itemView.findViewById(R.id.send_voiceBtn);
			// The play button's tag holds the clip state, "stop" or "play". Resetting it on every
			// bind keeps a recycled row from inheriting the playing state of its previous message.
			wavPlayBtn.setTag("stop");
			final TextView textTime = itemView.findViewById(R.id.send_voiceTime);
			textTime.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			TextView textMax = itemView.findViewById(R.id.send_voiceMax);
			textMax.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

			final ProgressBar mProgress = itemView.findViewById(R.id.send_voiceProgress);

			// 메시지 타입에 따라 레이아웃 변경

			if (chatMessage.get("message").toString().startsWith("photo://")) {
				imgMessage.setVisibility(View.VISIBLE);
				txtMessage.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
				imgMessage.setImageBitmap(urlToBitmap(chatMessage.get("message").toString().replaceAll(" ", "%20").replaceAll("photo://", "")));
				// The tap handler recomputes the same cleaned address from the map at click time
				// and opens the detail screen with it and the "chat" image type.
				imgMessage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, Activi_ImageInDetail.class);
						intent.putExtra("imgurl", chatMessage.get("message").toString().replaceAll(" ", "%20").replaceAll("photo://", ""));
						intent.putExtra("imgtype", "chat");
						context.startActivity(intent);
					}
				});
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().equals("video://")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_video);
				txtMessage.setTextColor(Color.WHITE);
				txtMessage.setText("영상통화 신청");
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().equals("voice://")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_call);
				txtMessage.setTextColor(Color.WHITE);
				txtMessage.setText("음성통화신청을 하였습니다");
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().equals("voice://" + "ok")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_call);
				txtMessage.setTextColor(Color.WHITE);
				txtMessage.setText("발신번호 표시 제한으로 전화가 올것 입니다. 즐거운 대화 나누세요");
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().equals("voice://" + "no")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_call);
				txtMessage.setTextColor(Color.WHITE);
				txtMessage.setText("거절의사를 전달하였습니다");
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().startsWith("gift://")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_heart);
				txtMessage.setTextColor(Color.WHITE);
				txtMessage.setText("하트선물 " + chatMessage.get("message").toString().replace("gift://", "") + "개를 보냈습니다.");
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().startsWith("http://") || chatMessage.get("message").toString().startsWith("https://")) {
				// Web links are tested before the phone check, so a link is underlined in white
				// and never treated as a number. No click handler is attached in this branch.
				SpannableString content = new SpannableString(chatMessage.get("message").toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.GONE);
				txtMessage.setTextColor(Color.WHITE);
				txtMessage.setText(content);
				llMessageVoice.setVisibility(View.GONE);
			} else if (isCellPhone(chatMessage.get("message").toString())) {
				// A message that passes isCellPhone is underlined across its whole length and
				// drawn in a fixed colour instead of white.
				SpannableString content = new SpannableString(chatMessage.get("message").toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.GONE);
				txtMessage.setTextColor(Color.parseColor("#1a0db2"));
				txtMessage.setText(content);
				llMessageVoice.setVisibility(View.GONE);

			} else if (chatMessage.get("message").toString().startsWith("record://")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
				llMessageVoice.setVisibility(View.VISIBLE);

				// The MediaPlayer is kept in the voice container's tag, so a recycled row reuses
				// the player it already holds instead of creating one on every bind. The
				// completion listener is replaced each time so it refers to this bind's button.
				final MediaPlayer mPlayer = llMessageVoice.getTag() != null ? (MediaPlayer) llMessageVoice.getTag() : new MediaPlayer();
				llMessageVoice.setTag(mPlayer);
				mPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// A natural end of playback does the same as a stop tap: the button
						// returns to the play state and the negative playTime ends the ticker.
						wavPlayBtn.setTag("stop");
						wavPlayBtn.setImageResource(R.drawable.s_rec_play);
						mPlayer.stop();
						playTime = -1;
					}
				});
				final String[] voiceInfo = chatMessage.get("message").toString().replace("record://", "").split("&time=");
				int voiceLengh = Integer.parseInt(voiceInfo[1]);
				textMax.setText(calculateTime(voiceLengh));
				mProgress.setMax(voiceLengh);
				mProgress.setProgress(0);
				textTime.setText("00:00");

				wavPlayBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tap in the "stop" state: playTime is zeroed before the thread starts so
						// the loop condition holds. reset() returns the reused player to its idle
						// state so setDataSource can be called again after an earlier clip.
						if (wavPlayBtn.getTag().equals("stop")) {
							playTime = 0;
							wavPlayBtn.setTag("play");
							wavPlayBtn.setImageResource(R.drawable.s_rec_stop);
							if (mPlayer != null) {
								mPlayer.reset();
							}
							// Preparation runs synchronously and its failures are only logged. If
							// it fails, start() below runs on an unprepared player, and its
							// exception lands in the second catch.
							try {
								mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mPlayer.setDataSource(voiceInfo[0]);
								mPlayer.prepare();
							} catch (Exception e) {
								Log.v("ProgressRecorder", "미디어 플레이어 Prepare Error ==========> " + e);
							}
							try {
								mPlayer.start();
								// This Handler is created inside onClick, which runs on the UI
								// thread, so it is bound to the main looper and the runnables
								// posted to it may touch the views.
								final Handler mPlayHandler = new Handler() {};
								// The ticker sleeps one second, then checks playTime again, so a
								// stop during the sleep ends the loop without a final update.
								// Otherwise it increments playTime and posts the label and bar
								// update; after three ticks playTime is 3, the label shows "00:03"
								// and the progress is 3.
								new Thread(new Runnable() {
									public void run() {
										while (true) {
											if (playTime >= 0) {
												try {
													Thread.sleep(1000);
												} catch (Exception e) {
												}
												;
												if (playTime < 0)
													break;
												playTime++;
												mPlayHandler.post(new Runnable() {
													@Override
													public void run() {
														textTime.setText(calculateTime(playTime));
														mProgress.setProgress(playTime);
													}
												});
											} else {
												break;
											}
										}
									}
								}).start();
								mPlayHandler.sendEmptyMessageDelayed(0, 1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (wavPlayBtn.getTag().equals("play")) {
							// Tap while playing: stopping the player and setting playTime to -1
							// lets the ticker exit at its next check. The time label and bar keep
							// their last values.
							wavPlayBtn.setTag("stop");
							wavPlayBtn.setImageResource(R.drawable.s_rec_play);
							mPlayer.stop();
							playTime = -1;
						}
					}
				});

			} else {

				// Any other text, including an empty one, is shown as it is in white.
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.GONE);
				txtMessage.setTextColor(Color.WHITE);
				txtMessage.setText(chatMessage.get("message").toString());
				imgIcon.setVisibility(View.GONE);
				llMessageVoice.setVisibility(View.GONE);

			}
			// sender is optional. A missing key clears the name, so a recycled row does not keep
			// the previous sender.
			if (chatMessage.get("sender") != null)
				tvName.setText(chatMessage.get("sender").toString());
			else
				tvName.setText("");

			try {
				// The stored timestamp is reformatted into month and day on one line and an AM/PM
				// marker with 24-hour time on the next. If parsing fails, the date view keeps
				// whatever text it had before.
				Date date = transFormat.parse(chatMessage.get("redate").toString());
				SimpleDateFormat format = new SimpleDateFormat("MM월dd일\n a HH:mm");
				tvDate.setText(format.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			Log.e("read", chatMessage.get("read").toString());
			// A read value of "0" shows the unread marker on the sent message and any other value
			// hides it. A missing key already throws at the log call above.
			if (chatMessage.get("read").toString().equals("0")) {
				tvRead.setVisibility(View.VISIBLE);
			} else {
				tvRead.setVisibility(View.GONE);
			}

		} else {
			// Received rows run the same message checks as sent rows but use black text. They also
			// show the constructor's avatar, status image and badge.
			receiveContainer.setVisibility(View.VISIBLE);
			sendContainer.setVisibility(View.GONE);

			final TextView txtMessage = itemView.findViewById(R.id.receive_txtMessage);
			txtMessage.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			TextView tvDate = itemView.findViewById(R.id.receive_txtInfo);
			tvDate.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			ImageView imgMessage = itemView.findViewById(R.id.receive_messageImage);
			ImageView imgProfile = itemView.findViewById(R.id.receive_memberimage);
			// The same receiveprofile bitmap is set on every received row.
			imgProfile.setImageBitmap(receiveprofile);
			final ImageView imgIcon = itemView.findViewById(R.id.receive_icon);
			ImageView imgRead = itemView.findViewById(R.id.member_status);
			LinearLayout llContent = itemView.findViewById(R.id.receive_content);
			LinearLayout llMessage = itemView.findViewById(R.id.receive_contentWithBackground);
			TextView tvName = itemView.findViewById(R.id.receive_name);
			tvName.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			LinearLayout llMessageVoice = itemView.findViewById(R.id.receive_messageVoice);
			final ImageView wavPlayBtn = itemView.findViewById(R.id.receive_voiceBtn);
			wavPlayBtn.setTag("stop");
			final TextView textTime = itemView.findViewById(R.id.receive_voiceTime);
			textTime.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			TextView textMax = itemView.findViewById(R.id.receive_voiceMax);
			textMax.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			final ProgressBar mProgress = itemView.findViewById(R.id.receive_voiceProgress);
			final ImageView ivBadgeIcon = itemView.findViewById(R.id.member_badge);

			// 상태창 표시
			if (status.equals("1")) {
				// Only a memberstatus of "1" shows the status image.
				imgRead.setVisibility(View.VISIBLE);
			} else {
				imgRead.setVisibility(View.GONE);
			}
			// 뱃지 표시
			switch (badge) {
				// Badge values "1" to "3" pick bronze, silver and gold. Any other value hides the
				// icon, which also clears a badge left over from a recycled row.
				case "1":
					ivBadgeIcon.setImageResource(R.drawable.ic_badge_bronze);
					ivBadgeIcon.setVisibility(View.VISIBLE);
					break;
				case "2":
					ivBadgeIcon.setImageResource(R.drawable.ic_badge_silver);
					ivBadgeIcon.setVisibility(View.VISIBLE);
					break;
				case "3":
					ivBadgeIcon.setImageResource(R.drawable.ic_badge_gold);
					ivBadgeIcon.setVisibility(View.VISIBLE);
					break;
				default:
					ivBadgeIcon.setVisibility(View.GONE);
			}

			// 메세지 타입에 따라 다르게 표시
			if (chatMessage.get("message").toString().startsWith("photo://")) {
				imgMessage.setVisibility(View.VISIBLE);
				txtMessage.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
				imgMessage.setImageBitmap(urlToBitmap(chatMessage.get("message").toString().replaceAll(" ", "%20").replaceAll("photo://", "")));
				imgMessage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, Activi_ImageInDetail.class);
						intent.putExtra("imgurl", chatMessage.get("message").toString().replaceAll(" ", "%20").replaceAll("photo://", ""));
						intent.putExtra("imgtype", "chat");
						context.startActivity(intent);
					}
				});
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().equals("video://")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_video);
				txtMessage.setTextColor(Color.BLACK);
				// With groupsex "F" the request text gets a second line; any other value shows the
				// single-line text.
				if (sex.equals("F")) {
					txtMessage.setText("영상통화 신청\n(클릭)");
				} else {
					txtMessage.setText("영상통화 신청");
				}
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().equals("voice://")) {
				// Each voice state has its own received-side wording, different from the sent
				// side's.
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_call);
				txtMessage.setTextColor(Color.BLACK);
				txtMessage.setText("음성통화신청이 도착하였습니다. [수락] , [거절] 을 선택하여 주세요");
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().equals("voice://" + "ok")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_call);
				txtMessage.setTextColor(Color.BLACK);
				txtMessage.setText("전화통화를 허락하였습니다. [통화] 버튼을 눌러서 통화해주세요");
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().equals("voice://" + "no")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_call);
				txtMessage.setTextColor(Color.BLACK);
				txtMessage.setText("전화통화의 요청을 거부하셨습니다. 다음번에 다시 요청해주세요");
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().startsWith("gift://")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_heart);
				txtMessage.setTextColor(Color.BLACK);
				txtMessage.setText("하트선물 " + chatMessage.get("message").toString().replace("gift://", "") + "개가 도착하였습니다.");
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().startsWith("http://") || chatMessage.get("message").toString().startsWith("https://")) {
				SpannableString content = new SpannableString(chatMessage.get("message").toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.GONE);
				txtMessage.setTextColor(Color.BLACK);
				txtMessage.setText(content);
				llMessageVoice.setVisibility(View.GONE);
			} else if (isCellPhone(chatMessage.get("message").toString())) {
				SpannableString content = new SpannableString(chatMessage.get("message").toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.GONE);
				// Unlike the sent side, a received phone number keeps the black text colour.
				txtMessage.setTextColor(Color.BLACK);
				txtMessage.setText(content);
				llMessageVoice.setVisibility(View.GONE);
			} else if (chatMessage.get("message").toString().startsWith("record://")) {
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
				llMessageVoice.setVisibility(View.VISIBLE);
				// This uses the same player-in-tag reuse, length parsing and tap state machine as
				// the sent voice branch, bound to the receive_ views, and the same shared
				// playTime.
				final MediaPlayer mPlayer = llMessageVoice.getTag() != null ? (MediaPlayer) llMessageVoice.getTag() : new MediaPlayer();
				llMessageVoice.setTag(mPlayer);
				mPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						wavPlayBtn.setTag("stop");
						wavPlayBtn.setImageResource(R.drawable.s_rec_play);
						mPlayer.stop();
						playTime = -1;
					}
				});
				final String[] voiceInfo = chatMessage.get("message").toString().replace("record://", "").split("&time=");
				int voiceLengh = Integer.parseInt(voiceInfo[1]);
				textMax.setText(calculateTime(voiceLengh));
				mProgress.setMax(voiceLengh);
				mProgress.setProgress(0);
				textTime.setText("00:00");

				wavPlayBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (wavPlayBtn.getTag().equals("stop")) {
							playTime = 0;
							wavPlayBtn.setTag("play");
							wavPlayBtn.setImageResource(R.drawable.s_rec_stop);
							if (mPlayer != null) {
								mPlayer.reset();
							}
							try {
								mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mPlayer.setDataSource(voiceInfo[0]);
								mPlayer.prepare();
							} catch (Exception e) {
								Log.v("ProgressRecorder", "미디어 플레이어 Prepare Error ==========> " + e);
							}
							try {
								mPlayer.start();
								final Handler mPlayHandler = new Handler() {};
								new Thread(new Runnable() {
									public void run() {
										while (true) {
											if (playTime >= 0) {
												try {
													Thread.sleep(1000);
												} catch (Exception e) {
												}
												;
												if (playTime < 0)
													break;
												playTime++;
												mPlayHandler.post(new Runnable() {
													@Override
													public void run() {
														textTime.setText(calculateTime(playTime));
														mProgress.setProgress(playTime);
													}
												});
											} else {
												break;
											}
										}
									}
								}).start();
								mPlayHandler.sendEmptyMessageDelayed(0, 1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (wavPlayBtn.getTag().equals("play")) {
							wavPlayBtn.setTag("stop");
							wavPlayBtn.setImageResource(R.drawable.s_rec_play);
							mPlayer.stop();
							playTime = -1;
						}
					}
				});
			} else {
				// Any other received text is shown as it is in black.
				imgMessage.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				imgIcon.setVisibility(View.GONE);
				txtMessage.setTextColor(Color.BLACK);
				txtMessage.setText(chatMessage.get("message").toString());
				llMessageVoice.setVisibility(View.GONE);
			}

			// As on the sent side, a missing sender clears the recycled name view.
			if (chatMessage.get("sender") != null)
				tvName.setText(chatMessage.get("sender").toString());
			else
				tvName.setText("");

			//받은 메시지 날짜 표시
			try {
				// Uses the same timestamp reformatting as sent rows; received rows have no read
				// marker.
				Date date = transFormat.parse(chatMessage.get("redate").toString());
				SimpleDateFormat format = new SimpleDateFormat("MM월dd일\n a HH:mm");
				tvDate.setText(format.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return itemView;
	}

	/**
	 * Downloads and decodes an image on the calling thread. It returns null when the protocol is
	 * neither http nor https (compared without regard to case), when the URL is malformed, when
	 * the connection or read fails (the exception is printed), or when BitmapFactory cannot decode
	 * the bytes.
	 */
	public Bitmap urlToBitmap(String siteurl) {
		URL myFileUrl;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(siteurl);
			String protocol = myFileUrl.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				return null;
			}
			URLConnection connection = myFileUrl.openConnection();
			BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * String.matches must cover the whole text: a 0 followed by 1, 5, 6 or 7, then one of 0, 1, 6,
	 * 7, 8 or 9, a hyphen, three or four digits, a hyphen, and four digits. "010-123-4567" and
	 * "070-1234-5678" pass; "010-12-3456", "0101234567" and numbers with surrounding spaces do
	 * not.
	 */
	public boolean isCellPhone(String phonenumber) {
		return phonenumber.matches("(01[016789])-(\\d{3,4})-(\\d{4})") ||
				phonenumber.matches("(05[016789])-(\\d{3,4})-(\\d{4})") ||
				phonenumber.matches("(06[016789])-(\\d{3,4})-(\\d{4})") ||
				phonenumber.matches("(07[016789])-(\\d{3,4})-(\\d{4})");
	}

	/**
	 * Splits a second count into minutes and seconds, so 75 gives 1 and 15, shown as "01:15".
	 * Minutes are not folded into hours, so 6000 gives "100:00".
	 */
	public String calculateTime(int time) {
		int minute = time / 60;
		int second = time % 60;
		return zeroControl(minute) + ":" + zeroControl(second);
	}
	/**
	 * Values below 10 get one leading zero, so 7 becomes "07"; 10 and above are returned as plain
	 * digits.
	 */
	public String zeroControl(int time) {
		if (time < 10) {
			return "0" + time;
		} else {
			return "" + time;
		}
	}
}

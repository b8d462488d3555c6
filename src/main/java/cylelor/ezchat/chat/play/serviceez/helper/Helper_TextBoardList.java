/*
 * Binds a JSONArray of text-board posts to list rows, showing the poster's name, article, age and
 * sex colours, a relative posting time, and buttons that depend on who wrote the post. The
 * constructor keeps the viewer's useridx and the default SharedPreferences, and getView compares
 * each "buseridx" with useridx to show either a delete button or a chat button. The chat listener
 * reads the login and sex preferences at click time and opens a login dialog, a toast or the chat
 * screen. The voice button plays the part of "bfile2" before the first "&" through an external
 * audio viewer.
 */
package cylelor.ezchat.chat.play.serviceez.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_SocketChatScreen;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Login;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper_TextBoardList extends BaseAdapter {

	private Context context;
	private final JSONArray al;

	Bitmap iconBm = null;
	int womanColor, manColor;

	/**
	 * The viewer's own id, compared as a string with each post's "buseridx".
	 */
	String useridx;

	public Helper_TextBoardList(Context c, JSONArray al, String useridx) {
		context = c;
		this.al = al;
		this.useridx = useridx;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		womanColor = c.getResources().getColor(R.color.color_woman_b);
		manColor = c.getResources().getColor(R.color.color_man_b);
	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) v.findViewById(R.id.text);
		holder.textSlash = (TextView) v.findViewById(R.id.textSlash);
		holder.textAge = (TextView) v.findViewById(R.id.textAge);
		holder.textarticle = (TextView) v.findViewById(R.id.textarticle);
		holder.texttime = (TextView) v.findViewById(R.id.texttime);
		holder.chat_btn = (RelativeLayout) v.findViewById(R.id.chat_btn);
		holder.voiceBtn = (ImageView) v.findViewById(R.id.voiceBtn);
		holder.delete_btn = (RelativeLayout) v.findViewById(R.id.delete_btn);
		return holder;
	}

	private static class ViewHolder {
		public TextView text, textarticle, texttime, textSlash, textAge;
		public RelativeLayout chat_btn, delete_btn;
		public ImageView voiceBtn;
	}

	@Override
	public int getCount() {
		return al.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			// Returns the raw element, whatever its type, or null when the index is out of range.
			return al.get(position);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Set in the constructor and read only inside click listeners, so login or sex changes made
	 * after binding still apply.
	 */
	SharedPreferences sharedPref;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (v == null) {
			v = vi.inflate(R.layout.s_listitem_textboard, null);
			holder = createViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		try {
			// h is final so the click listeners created below capture this row's record; a missing
			// key or non-numeric age stops the rest of the bind and is only logged.
			final JSONObject h = al.getJSONObject(position);
			holder.text.setText(h.get("busername").toString());
			holder.textarticle.setText(h.get("bcontent").toString());
			// getYear counts from 1900; adding 1900 gives the calendar year, from which the "age"
			// value is subtracted before adding one.
			int age = new Date().getYear()
					- Integer.parseInt(h.get("age").toString()) + 1900 + 1;
			holder.textAge.setText(age + "");
			String s = h.get("sex").toString();
			if (s.equals("M")) {
				holder.text.setTextColor(manColor);
				holder.textSlash.setTextColor(manColor);
				holder.textAge.setTextColor(manColor);
			} else if (s.equals("F")) {
				holder.text.setTextColor(womanColor);
				holder.textSlash.setTextColor(womanColor);
				holder.textAge.setTextColor(womanColor);
			}

			// "dt" carries a Korean AM/PM marker before the time. The marker is stripped, and PM
			// adds 12 hours after parsing. An hour of 12 is first rewritten to 00, so 12:30 AM
			// becomes 00:30, and 12:30 PM becomes 12:30 and not 00:30 of the next day.
			String timeStr = h.get("dt").toString();
			boolean pm = false;
			if (timeStr.contains("오전")) {
				timeStr = timeStr.replace("오전 ", "").replace(" 12:", " 00:");
			} else if (timeStr.contains("오후")) {
				timeStr = timeStr.replace("오후 ", "").replace(" 12:", " 00:");
				pm = true;
			}

			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date d = null;
			// A parse failure only skips the time text, so texttime keeps a recycled row's earlier
			// value while the buttons below are still bound.
			try {
				d = format.parse(timeStr);
				if (pm)
					d.setHours(d.getHours() + 12);

				long curTime = System.currentTimeMillis();
				long regTime = d.getTime();
				// Milliseconds become whole seconds. For 90061 seconds the split gives 0 years, 1
				// day, 1 hour, 1 minute and 1 second, so the row shows 1 with the day suffix; a
				// year here is a fixed 365 days.
				long diffTime = (curTime - regTime) / 1000;

				// split the elapsed seconds into years, days, hours, minutes and seconds
				int years = (int) (diffTime / 31536000L);
				int days = (int) (diffTime % 31536000L / 86400L);
				int hours = (int) (diffTime % 31536000L % 86400L / 3600L);
				int mins = (int) (diffTime % 31536000L % 86400L % 3600L) / 60;
				int secs = (int) (diffTime % 31536000L % 86400L % 3600L) % 60;

				String msg;

				// Posts a year or more old, or more than 30 days old, show their date part instead
				// of a relative count; otherwise the largest non-zero unit is used.
				if (years > 0) {
					msg = timeStr.split(" ")[0];
				} else if (days > 0) {
					msg = days > 30 ? timeStr.split(" ")[0] : days + "일전";
				} else if (hours > 0) {
					msg = hours + "시간전";
				} else if (mins > 0) {
					msg = mins + "분전";
				} else {
					msg = secs + "초전";
				}

				holder.texttime.setText(msg);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// The listener is cleared on the hidden chat button because a recycled row may still
			// carry the listener of another post.
			if (h.get("buseridx").toString().equals(useridx)) {
				holder.chat_btn.setVisibility(View.GONE);
				holder.delete_btn.setVisibility(View.VISIBLE);
				holder.chat_btn.setOnClickListener(null);
			} else {
				holder.chat_btn.setVisibility(View.VISIBLE);
				holder.delete_btn.setVisibility(View.GONE);
				holder.chat_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// 로그인 확인
							String mainid = sharedPref.getString("mainid", "");
							// An empty "mainid" preference counts as not logged in, so the login
							// dialog opens instead of a chat.
							if (mainid.equals("")) {
								Intent i = new Intent(context,
										Dialog_Login.class);
								context.startActivity(i);
							} else {
								// 이성여부 확인
								if (sharedPref.getString("sex", "").equals(
										h.get("sex").toString())) {
									// Reached when the stored "sex" preference equals the
									// poster's; no chat screen opens.
									Toast.makeText(context, "이성끼리 대화가 가능합니다.",
											Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent(context,
											Activi_SocketChatScreen.class);
									// "userid" is the poster's idx; both group extras list the
									// poster first and the viewer second, joined by a comma:
									// poster idx with the stored "idx", poster name with the
									// stored "username".
									intent.putExtra("userid", h.get("buseridx")
											.toString());
									intent.putExtra("idgroup",
											h.get("buseridx").toString()
													+ ","
													+ sharedPref.getString(
															"idx", ""));
									intent.putExtra("namegroup",
											h.get("busername").toString()
													+ ","
													+ sharedPref.getString(
															"username", ""));
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									context.startActivity(intent);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			// voice file
			if (!h.get("bfile2").toString().equals("")) {
				// The listener is set only when the button is shown; a hidden button keeps any
				// older listener but cannot be tapped.
				holder.voiceBtn.setVisibility(View.VISIBLE);
				holder.voiceBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Only the text before the first "&" is used as the URI, so "a.mp3&x"
							// opens "a.mp3" with the audio MIME type.
							intent.setDataAndType(
									Uri.parse(h.get("bfile2").toString()
											.split("&")[0]), "audio/*");

							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				holder.voiceBtn.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

}

package cylelor.ezchat.chat.play.serviceez.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.outsidetool.LocalStorageHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for the chat room list. Each entry of al is a room row from getChatRoom ("roomnum",
 * "useridx", "otheridx", "username", "othername"). The last message and the unread count are read
 * from the local message store every time a row is drawn, so notifyDataSetChanged alone shows new
 * local messages.
 */
public class Helper_ChatList extends BaseAdapter {
	public Helper_ChatList(Context c, String idx, String username, JSONArray al) {
		context = c;
		this.idx = idx;
		this.username = username;
		// al is kept, not copied: the caller removes rows from the same array and then calls
		// notifyDataSetChanged. It may be null when sorting failed.
		this.al = al;
		localStorageHandler = new LocalStorageHandler(c);
	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) v.findViewById(R.id.chatlist_name);
		holder.message = (TextView) v.findViewById(R.id.chatlist_message);
		holder.date = (TextView) v.findViewById(R.id.chatlist_date);
		holder.unread = (TextView) v.findViewById(R.id.chatlist_unread);
		return holder;
	}

	private static class ViewHolder {
		public TextView name, message, date, unread;
	}

	private Context context;
	private final JSONArray al;
	String idx = "";
	String username = "";
	LocalStorageHandler localStorageHandler;
	SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat showFormat = new SimpleDateFormat("MM월dd일 HH:mm");

	@Override
	public int getCount() {
		if (al != null)
			return al.length();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		try {
			return al.getJSONObject(position);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are recycled, so every field below is set on every pass.
		if (v == null) {
			v = vi.inflate(R.layout.s_listitem_chatlist, null);
			holder = createViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		try {
			JSONObject h = al.getJSONObject(position);
			String roomnum = h.get("roomnum").toString();
			// The partner is the side that is not me, the same rule the list uses when it opens
			// the chat screen.
			if (h.get("useridx").toString().equals(idx)) {
				holder.name.setText(h.get("othername").toString());
			} else {
				holder.name.setText(h.get("username").toString());
			}

			// "message|redate" of the newest local row, or "|" when the room has none. The date
			// holds no "|", so the last one separates the two.
			String top = localStorageHandler.getTopMsg1(roomnum);
			int cut = top.lastIndexOf("|");
			String msg = top.substring(0, cut);
			String redate = top.substring(cut + 1);
			holder.message.setText(showMessage(msg));
			holder.date.setText("");
			if (!redate.equals("")) {
				try {
					Date date = transFormat.parse(redate);
					holder.date.setText(showFormat.format(date));
				} catch (Exception e) {
					holder.date.setText(redate);
				}
			}

			// Messages in this room from the other side that are still marked unread.
			int unread = localStorageHandler.getCountUnread(roomnum, idx);
			if (unread > 0) {
				holder.unread.setText(unread + "");
				holder.unread.setVisibility(View.VISIBLE);
			} else {
				holder.unread.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Text shown for the last message; the chat markers are replaced by a short description.
	 */
	private String showMessage(String msg) {
		if (msg.startsWith("photo://")) {
			return "사진";
		} else if (msg.startsWith("record://")) {
			return "음성메시지";
		} else if (msg.equals("voice://")) {
			return "음성통화 신청";
		} else if (msg.equals("voice://" + "ok")) {
			return "음성통화 수락";
		} else if (msg.equals("voice://" + "no")) {
			return "음성통화 거절";
		} else if (msg.equals("video://")) {
			return "영상통화 신청";
		} else if (msg.startsWith("gift://")) {
			return "하트선물 " + msg.replace("gift://", "") + "개";
		} else if (msg.equals("@#outchatroom@#")) {
			return "상대방이 대화를 종료했습니다.";
		}
		return msg;
	}
}

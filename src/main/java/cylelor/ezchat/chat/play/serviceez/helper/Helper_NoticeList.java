/*
 * Backs an ExpandableListView from a list of maps, turning each map into a collapsible notice
 * whose header and body read its "title", "date" and "article" values. Group and child lookups
 * both return the same map, so the data needs only one entry per notice.
 */
package cylelor.ezchat.chat.play.serviceez.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Expandable notice list. Each map in notices is one group showing its title and date, with
 * exactly one child showing its article.
 */
public class Helper_NoticeList extends BaseExpandableListAdapter {

	private Context context;
	private final ArrayList<HashMap<Object, Object>> notices;

	public Helper_NoticeList(Context context, ArrayList<HashMap<Object, Object>> notices) {
		this.context = context;
		this.notices = notices;
	}
	
	@Override
	public int getGroupCount() {
		return notices.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Fixed at one, matching the single article row per notice; childPosition is ignored
		// elsewhere for the same reason.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return notices.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return notices.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// All ids are 0 and hasStableIds returns false, so the list does not rely on ids to track
		// rows.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;
		
		// Rows are inflated only when none is recycled; the text views are looked up again on
		// every bind since no holder is kept.
		if( v == null ){
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.s_listitem_noticemain, null);
		}
		
		TextView tv = (TextView) v.findViewById(R.id.notice_title);
		TextView te = (TextView) v.findViewById(R.id.notice_date);
		HashMap<Object, Object> h;
			
		h =  notices.get(groupPosition);
		// A missing "title" or "date" key makes get return null and toString throw; nothing here
		// catches it.
		tv.setText(h.get("title").toString());
		// Keeps only the text before the first space, so a "yyyy-MM-dd HH:mm:ss" value shows just
		// its date part.
		te.setText(h.get("date").toString().split(" ")[0]);
		
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if( v == null ){
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.new_listitem_noticechild, null);
		}
		
		TextView tv = (TextView) v.findViewById(R.id.notice_article);
		HashMap h;
		h =  notices.get(groupPosition);
		tv.setText(h.get("article").toString());
		
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children cannot be selected, so tapping the article row does nothing by itself.
		return false;
	}

}

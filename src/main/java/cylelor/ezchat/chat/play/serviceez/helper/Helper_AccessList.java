/*
 * Adapts two parallel string arrays to an expandable list. Each position i is a group row showing
 * main[i], and it opens to exactly one child row showing sub[i]. Both row kinds reuse the recycled
 * view when one is passed in.
 */
package cylelor.ezchat.chat.play.serviceez.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;

/**
 * Expandable list of the access permissions: each group shows main[i], with one child showing
 * sub[i].
 */
public class Helper_AccessList extends BaseExpandableListAdapter {

	private Context context;
	private final String[] main;
	/**
	 * Read by group position, so sub must be at least as long as main, or expanding a later group
	 * throws.
	 */
	private final String[] sub;

	public Helper_AccessList(Context context, String[] main, String[] sub) {
		this.context = context;
		this.main = main;
		this.sub = sub;
	}

	@Override
	public int getGroupCount() {
		return main.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child, so childPosition is always 0 and the child text
		// depends only on the group.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return main[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return sub[groupPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so the list cannot match rows across data changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused and only its text is replaced.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.s_listitem_accessmain, parent, false);
		}
		((TextView) v.findViewById(R.id.access_title)).setText(main[groupPosition]);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.s_listitem_accesschild, parent, false);
		}
		((TextView) v.findViewById(R.id.access_text)).setText(sub[groupPosition]);
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows only display text and take no taps.
		return false;
	}
}

/*
 * Binds a JSONArray of member records to list rows, one JSONObject per row, through a recycled
 * ViewHolder. getView picks colours and a placeholder icon from "sex", derives an age, toggles the
 * status, shield and badge icons, and loads a remote profile picture with Universal Image Loader
 * when "profile" is not "default". The image options are built once in the constructor and shared
 * by every row. The nested listener fades each image URI in only the first time it appears,
 * tracked in a static list that the constructor empties.
 */
package cylelor.ezchat.chat.play.serviceez.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper_MemberCircle extends BaseAdapter {
	/**
	 * Both accent colours are resolved once so each bind only applies them. Clearing the static
	 * displayedImages list means every image fades in again after a new adapter is created. The
	 * options show a waiting drawable while loading and another drawable for an empty URI or a
	 * failed load, cache in memory and on disk, honour EXIF orientation, and round corners with a
	 * 30-pixel radius.
	 */
	public Helper_MemberCircle(Context c, JSONArray al, String se) {
		context = c;
		this.al = al;
		sex = se;
		womanColor = c.getResources().getColor(R.color.color_woman_b);
		manColor = c.getResources().getColor(R.color.color_man_b);
		AnimateFirstDisplayListener.displayedImages.clear();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_load_wait)
				.showImageForEmptyUri(R.drawable.bg_payment)
				.showImageOnFail(R.drawable.bg_payment).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(30)).build();
	}

	/**
	 * Looks up each child view once per inflated row, so later binds of a recycled row skip
	 * findViewById.
	 */
	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) v.findViewById(R.id.text);
		holder.textAge = (TextView) v.findViewById(R.id.textAge);
		holder.textSlash = (TextView) v.findViewById(R.id.textSlash);
		holder.textIntroduce = (TextView) v.findViewById(R.id.textintroduce);
		holder.textinterest = (TextView) v.findViewById(R.id.textinterest);
		holder.textlocation = (TextView) v.findViewById(R.id.textlocation);
		holder.icon = (ImageView) v.findViewById(R.id.icon);
		holder.icon_exists = (ImageView) v.findViewById(R.id.icon_exists);
		holder.member_status = (ImageView) v.findViewById(R.id.member_status);
		holder.imgShield = (ImageView) v.findViewById(R.id.imgShield);
		holder.member_badge = (ImageView) v.findViewById(R.id.member_badge);
		return holder;
	}

	private static class ViewHolder {
		public TextView text, textAge, textSlash, textIntroduce, textinterest,
				textlocation;
		public ImageView icon, icon_exists, member_status, imgShield,
				member_badge;
	}

	private Context context;
	private final JSONArray al;
	String sex = "";
	Bitmap iconBm = null;
	int womanColor, manColor;

	public static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		/**
		 * Static, so it is shared by every instance of this adapter class; the synchronized
		 * wrapper guards concurrent access.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions options;

	@Override
	public int getCount() {
		return al.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's JSONObject, or null when the index is out of range or the element is
		// not an object.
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

		// convertView is null only when there is no row to recycle; otherwise the holder in its
		// tag is reused, so every field below must be set on each bind or the previous member's
		// value stays visible.
		if (v == null) {
			v = vi.inflate(R.layout.s_listitem_member, null);
			holder = createViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// A missing key or unparsable age throws inside this block and is only logged, so fields
		// bound after that step keep what the recycled view showed before.
		try {
			JSONObject h = al.getJSONObject(position);
			String s = h.get("sex").toString();
			// Only "M" and "F" change the placeholder and colours; any other value leaves them as
			// they were.
			if (s.equals("M")) {
				holder.icon.setImageResource(R.drawable.new_img_man);
				holder.textAge.setTextColor(manColor);
				holder.textSlash.setTextColor(manColor);
				holder.textlocation.setTextColor(manColor);
			} else if (s.equals("F")) {
				holder.icon.setImageResource(R.drawable.new_img_woman);
				holder.textAge.setTextColor(womanColor);
				holder.textSlash.setTextColor(womanColor);
				holder.textlocation.setTextColor(womanColor);
			}
			// getYear counts from 1900, so adding 1900 restores the calendar year; the "age" value
			// is subtracted from it and one is added, so a value 30 below the current year shows
			// 31.
			int age = new Date().getYear()
					- Integer.parseInt(h.get("age").toString()) + 1900 + 1;
			holder.textAge.setText(age + "");
			holder.textlocation.setText(h.get("location").toString());
			holder.text.setText(h.get("username").toString());
			// opt returns null for an absent key instead of throwing, so a record without
			// "introduce" shows empty text rather than aborting the bind.
			if (h.opt("introduce") != null) {
				holder.textIntroduce.setText(h.get("introduce").toString());
			} else {
				holder.textIntroduce.setText("");
			}
			holder.textinterest.setText(h.get("interestment").toString());
			// get returns the stored object, so only the string "1" matches; a JSON number 1 hides
			// the icon.
			if (h.get("status").equals("1")) {
				holder.member_status.setVisibility(View.VISIBLE);
			} else {
				holder.member_status.setVisibility(View.GONE);
			}

			if (h.get("injung").equals("1")) {
				holder.imgShield.setVisibility(View.VISIBLE);
			} else {
				holder.imgShield.setVisibility(View.GONE);
			}

			String imgFile = h.get("profile").toString();
			// A real picture goes into icon_exists and hides the placeholder icon; spaces in the
			// URL are encoded as %20 before loading.
			if (!h.get("profile").toString().equals("default")) {
				holder.icon_exists.setVisibility(View.VISIBLE);
				holder.icon.setVisibility(View.GONE);
				ImageLoader.getInstance()
						.displayImage(
								imgFile.replaceAll(" ", "%20"),
								holder.icon_exists, options,
								animateFirstListener);
			} else {
				holder.icon_exists.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);
			}

			String badge = h.get("badge").toString();
			
			// Every case sets visibility, so a recycled row never keeps the previous member's
			// badge; any value other than "1", "2" or "3" hides it.
			switch (badge) {
			
			case "1":
				holder.member_badge.setImageResource(R.drawable.ic_badge_bronze);
				holder.member_badge.setVisibility(View.VISIBLE);
				break;
				
			case "2":
				holder.member_badge.setImageResource(R.drawable.ic_badge_silver);
				holder.member_badge.setVisibility(View.VISIBLE);
				
				break;
			case "3":
				holder.member_badge.setImageResource(R.drawable.ic_badge_gold);
				holder.member_badge.setVisibility(View.VISIBLE);
				
				break;
				
			default:
				holder.member_badge.setVisibility(View.GONE);
				
				break;
			}
			
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
}

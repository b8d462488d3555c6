/*
 * Binds a JSONArray of photo-board posts to list rows, each showing a title, the poster's name and
 * derived age coloured by sex, a comment, a photo loaded with Universal Image Loader, and an icon
 * when a second file is present. Rows are recycled through a ViewHolder, and the image options are
 * built once in the constructor. The nested fade-in listener keeps its own static list of shown
 * URIs, separate from the member adapter's, and the constructor empties it.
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
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper_PhotoBoardList extends BaseAdapter {

	private Context context;
	private final JSONArray al;

	Bitmap iconBm = null;
	int manColor, womanColor;

	public Helper_PhotoBoardList(Context c, JSONArray al) {
		context = c;
		this.al = al;
		womanColor = c.getResources().getColor(R.color.color_woman_b);
		manColor = c.getResources().getColor(R.color.color_man_b);
		AnimateFirstDisplayListener.displayedImages.clear();
		// SimpleBitmapDisplayer draws the photo unchanged, unlike the rounded member icons; the
		// placeholders, memory and disk caching and EXIF handling match the member list.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_load_wait)
				.showImageForEmptyUri(R.drawable.bg_payment)
				.showImageOnFail(R.drawable.bg_payment).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();

	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) v.findViewById(R.id.text);
		holder.textSlash = (TextView) v.findViewById(R.id.textSlash);
		holder.textAge = (TextView) v.findViewById(R.id.textAge);
		holder.btitle = (TextView) v.findViewById(R.id.btitle);
		holder.bcomment = (TextView) v.findViewById(R.id.bcomment);
		holder.icon = (ImageView) v.findViewById(R.id.icon);
		holder.bvoice = (ImageView) v.findViewById(R.id.bvoice);
		return holder;
	}

	private static class ViewHolder {
		public TextView text, btitle, bcomment, textSlash, textAge;
		public ImageView icon;
		public ImageView bvoice;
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

	public static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		/**
		 * Static, so it is shared by every instance of this adapter and emptied whenever a new one
		 * is constructed.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each field below must be set on every bind because a recycled row still holds the
		// previous post's values.
		if (v == null) {
			v = vi.inflate(R.layout.s_listitem_photoboard, null);
			holder = createViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// A missing key or non-numeric age is only logged; fields after the failing step keep the
		// recycled row's old content.
		try {
			JSONObject h = al.getJSONObject(position);
			holder.btitle.setText(h.get("btitle").toString());
			String s = h.get("sex").toString();
			// Sex values other than "M" and "F" leave the previous colours in place.
			if (s.equals("M")) {
				holder.text.setTextColor(manColor);
				holder.textSlash.setTextColor(manColor);
				holder.textAge.setTextColor(manColor);
			} else if (s.equals("F")) {
				holder.text.setTextColor(womanColor);
				holder.textSlash.setTextColor(womanColor);
				holder.textAge.setTextColor(womanColor);
			}
			holder.text.setText(h.get("busername").toString());
			// getYear counts from 1900, so adding 1900 gives the calendar year; subtracting the
			// "age" value and adding one means a value one year before the current year shows 2.
			int age = new Date().getYear()
					- Integer.parseInt(h.get("age").toString()) + 1900 + 1;
			holder.textAge.setText(age + "");

			holder.bcomment.setText(h.get("bComment").toString());

			// An empty "bfile1" still goes through the image loader, so the placeholder gets the
			// same options and fade-in as real photos.
			if (!h.get("bfile1").toString().equals(""))
				ImageLoader.getInstance().displayImage(
						h.get("bfile1").toString().replaceAll(" ", "%20"),
						holder.icon, options, animateFirstListener);
			else
				// no photo attached: show a bundled drawable instead
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.img_no_photo,
						holder.icon, options, animateFirstListener);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// The icon only marks that a second file exists; this adapter attaches no click
			// handling to it.
			if (!h.get("bfile2").toString().equals(""))
				holder.bvoice.setVisibility(View.VISIBLE);
			else
				holder.bvoice.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

}

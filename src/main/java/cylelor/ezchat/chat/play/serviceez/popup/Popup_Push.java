/*
 * Shows a dialog with a push title, message and optional image. Its OK button opens a target
 * chosen by type, and cancel just closes it. The image is fetched by ImageLoaderUseThread and set
 * through its listener once loaded.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_IntroLoading;
import cylelor.ezchat.chat.play.serviceez.outsidetool.ImageLoaderUseThread;

import java.net.MalformedURLException;

public class Popup_Push extends Dialog {
	private ImageLoaderUseThread imageLoader = new ImageLoaderUseThread();

	public Popup_Push(final Context context, String title, String msg, String condi, final String type,
			String title_img, final String url) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_popup_etcpush);

		((Button) findViewById(R.id.push_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = null;
				// Both "app" and "url" open url with ACTION_VIEW, "call" uses ACTION_CALL and
				// "dial" uses ACTION_DIAL. Any other type opens Activi_IntroLoading, and url is
				// not used.
				if (type.equals("app")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				} else if (type.equals("url")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				} else if (type.equals("call")) {
					intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				} else if (type.equals("dial")) {
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				} else {
					intent = new Intent(context, Activi_IntroLoading.class);
				}
				context.startActivity(intent);
				// Dismissed after startActivity, so the dialog closes once the target is launched.
				dismiss();
			}
		});
		((Button) findViewById(R.id.push_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		((TextView) findViewById(R.id.push_title)).setText(title);
		((TextView) findViewById(R.id.push_msg)).setText(msg);
		final ImageView push_img = (ImageView) findViewById(R.id.push_img);

		if (!title_img.equals("")) {
			try {
				imageLoader.loadImage(title_img, new ImageLoaderUseThread.ImageLoadedListener() {
					public void imageLoaded(Bitmap imageBitmap) {
						push_img.setImageBitmap(imageBitmap);
					}
				});
			} catch (MalformedURLException e) {
				// A malformed image address is only logged, and the image view gets no bitmap.
				e.printStackTrace();
			}
		} else {
			// With no image address, the view's layout params are replaced by full width and
			// wrap-content height.
			android.widget.LinearLayout.LayoutParams pullparam = new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			push_img.setLayoutParams(pullparam);
		}
	}
}

/*
 * Shows one picture full screen through the shared ImageLoader; the screen closes when the picture
 * is tapped.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cylelor.ezchat.chat.play.serviceez.R;

/**
 * Shows the picture at the "imgurl" extra over the whole screen; a tap closes it.
 */
public class Activi_ImageInDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_activi_imageindetail);

		ImageView detailImage = (ImageView) findViewById(R.id.detail_image);
		// The intent must carry the "imgurl" extra. Only spaces are percent-encoded, so "a b.png"
		// is requested as "a%20b.png" and other characters pass unchanged.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("imgurl").replaceAll(" ", "%20"), detailImage);
		detailImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

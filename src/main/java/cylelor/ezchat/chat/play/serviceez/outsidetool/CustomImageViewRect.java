/*
 * An ImageView whose measured size keeps a 4:5 width-to-height ratio, based on the smaller side of
 * the incoming measure specs.
 */
package cylelor.ezchat.chat.play.serviceez.outsidetool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageViewRect extends ImageView {

	public CustomImageViewRect(Context context) {
		super(context);
	}

	public CustomImageViewRect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageViewRect(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// For width 400 and height 800, width is smaller, so height becomes 500. For 800 and 400,
		// width becomes 320. When both sides are equal, the width branch runs and height grows
		// past the space offered. Integer division truncates, so width 401 gives height 501.
		int chooseSize = Math.min(width, height);
		if (chooseSize == width) {
			height = width*5/4;
		} else if (chooseSize == height) {
			width = height*4/5;
		}
		setMeasuredDimension(width, height);
	}
}

/*
 * An ImageView whose measured size keeps a 7:4 width-to-height ratio, based on the smaller side of
 * the incoming measure specs.
 */
package cylelor.ezchat.chat.play.serviceez.outsidetool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageViewRectangle extends ImageView {

	public CustomImageViewRectangle(Context context) {
		super(context);
	}

	public CustomImageViewRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageViewRectangle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// For width 700 and height 1000, width is smaller, so height becomes 400. For 1000 and
		// 300, width becomes 525. Equal sides take the width branch, so 700 by 700 becomes 700 by
		// 400. The division truncates toward zero.
		int chooseSize = Math.min(width, height);
		if (chooseSize == width) {
			height = width*4/7;
		} else if (chooseSize == height) {
			width = height*7/4;
		}
		setMeasuredDimension(width, height);
	}
}

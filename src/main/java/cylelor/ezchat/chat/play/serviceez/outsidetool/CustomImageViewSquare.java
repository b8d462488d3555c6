/*
 * An ImageView measured as a square whose side is the smaller of the two measure-spec sizes.
 */
package cylelor.ezchat.chat.play.serviceez.outsidetool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageViewSquare extends ImageView {

	public CustomImageViewSquare(Context context) {
		super(context);
	}

	public CustomImageViewSquare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageViewSquare(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The spec sizes are used rather than the result of super.onMeasure, so 300 by 500 always
		// measures 300 by 300, whatever the drawable's size.
		width = Math.min(width, height);
		setMeasuredDimension(width, width);
	}

}

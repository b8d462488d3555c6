/*
 * Turns the back key into a two-press exit: a first press shows a hint toast and records its time,
 * and a press within two seconds of it closes the activity.
 */
package cylelor.ezchat.chat.play.serviceez.outsidetool;

import android.app.Activity;
import android.widget.Toast;

/**
 * Back once shows a hint; back again within two seconds closes the screen.
 */
public class BackPressCloseHandler {
	private static final long INTERVAL = 2000;

	private final Activity activity;
	private long backKeyPressedTime = 0;
	private Toast toast;

	public BackPressCloseHandler(Activity activity) {
		this.activity = activity;
	}

	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// The check is strictly greater, so with a first press at 10,000 ms, a press at 11,500 or
		// 12,000 closes the screen, while a press at 12,500 shows the hint again. The toast is
		// always set before this branch is skipped.
		if (now > backKeyPressedTime + INTERVAL) {
			backKeyPressedTime = now;
			toast = Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		toast.cancel();
		activity.finish();
	}
}

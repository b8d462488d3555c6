/*
 * Shows the "ment" text from the starting intent in a screenshot-blocked activity that closes when
 * OK is tapped, or else about five seconds after it opened.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;

public class Popup_NoticeChatIntro extends Activity {
	Button chat_notice_ok;
	Handler handler = new Handler();
	Thread endThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_popup_noticeinchat);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
		Intent intent = getIntent();
		String notice_ment = intent.getStringExtra("ment");
		TextView tv_notice_chat = (TextView)findViewById(R.id.tv_notice_chat);
		tv_notice_chat.setText(notice_ment);
		chat_notice_ok = (Button) findViewById(R.id.chat_notice_ok);
		chat_notice_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The timer sleeps off the UI thread and posts finish back through handler, which was
		// created on the UI thread.
		endThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							Log.e("finish","finish");
							finish();
						}
					});
				
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			
			}
			
		});
		endThread.setDaemon(true);
		endThread.start();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Interrupting the sleep lands in the catch, so a timer that has not fired never posts
			// finish for a destroyed activity; any error from these calls is ignored.
			endThread.interrupt();
			endThread.stop();
		} catch (Exception e) {
			}
	}
}

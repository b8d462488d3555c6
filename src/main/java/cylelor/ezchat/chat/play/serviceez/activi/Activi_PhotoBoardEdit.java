/*
 * Lets the user edit an existing photo board post: the title, text, photo URL and recording value
 * arrive as intent extras, prefill the form and drive the photo preview and status labels. On
 * confirm, a background thread splits the recording value into path and duration, sends the edit
 * through HttpRequestResponse.editBoard and reads a JSON "success" field from the reply. Results
 * go back to the UI thread through the shared Handler, which shows a toast and either finishes
 * with result code 1001 or turns the confirm button back on. Image loading uses Universal Image
 * Loader with a listener that fades in each URI only the first time it appears.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class Activi_PhotoBoardEdit extends Activity {
	Global_Data cg;
	SharedPreferences sharedPref;
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	
	/**
	 * Filled only from the launching intent in onCreate; any missing extra stays null.
	 */
	String buseridx, boardidx,  btitle, bfile1,bfile2, bcontent;
	
	ImageView btn_record, boardphotoimage, boardimage;
	EditText et_boardtitle, et_boardarticle;
	TextView boardnoimage, boardnovoice;
	Button write_ok, write_cancel;
	
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_motion_photoboardedit);
		
		// FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		cg = (Global_Data) getApplication();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The list is static and shared by every listener instance, so clearing it here makes
		// images fade in again each time this screen opens.
		AnimateFirstDisplayListener.displayedImages.clear();
		
		// Shows img_load_wait while loading and bg_payment for an empty URI or a failed load,
		// caches in memory and on disk, and honours EXIF orientation.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_load_wait).showImageForEmptyUri(R.drawable.bg_payment).showImageOnFail(R.drawable.bg_payment)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
		
		Intent intent = getIntent();
		buseridx = intent.getStringExtra("buseridx");
		boardidx = intent.getStringExtra("boardidx");
		btitle = intent.getStringExtra("btitle");
		bfile1 = intent.getStringExtra("bfile1");
		bfile2 = intent.getStringExtra("bfile2");
		bcontent = intent.getStringExtra("bcontent");

		RelativeLayout title_close_btn = (RelativeLayout) findViewById(R.id.close_btn);
		title_close_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btn_record = (ImageView) findViewById(R.id.btn_record);
		et_boardtitle = (EditText) findViewById(R.id.et_boardtitle);
		et_boardarticle = (EditText) findViewById(R.id.et_boardarticle);
		
		// Returning true consumes the long press, so the field's default long-press handling does
		// not run.
		et_boardtitle.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		et_boardarticle.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		et_boardtitle.setText(btitle);
		et_boardarticle.setText(bcontent);
		
		boardimage = (ImageView) findViewById(R.id.boardimage);
		boardnoimage = (TextView) findViewById(R.id.boardnoimage);
		
		boardphotoimage = (ImageView) findViewById(R.id.boardphotoimage);

		if(bfile1 == null || bfile1.equals("")){
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.img_no_photo, boardimage, options, animateFirstListener); 
			boardnoimage.setText("사진 없음");
		}else{
			// Only the displayed URL is rewritten, e.g. ".../img_board_thum/a.jpg" becomes
			// ".../img_board_ong/a.jpg"; the request below still sends bfile1 unchanged.
			ImageLoader.getInstance().displayImage(bfile1.replaceAll("img_board_thum", "img_board_ong"), boardimage, options, animateFirstListener); 
			boardnoimage.setText("사진 있음");
		}
		boardimage.setScaleType(ScaleType.CENTER_CROP);
		
		boardnovoice = (TextView) findViewById(R.id.boardnovoice);
		// With no recording the label keeps whatever text the layout gives it.
		if(bfile2 != null && !bfile2.equals("")){
			boardnovoice.setText("녹음 있음");
		}
		
		write_ok = (Button) findViewById(R.id.write_ok);
		write_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only length is checked, so a title or text made of spaces passes.
				if(et_boardtitle.getText().toString().length() >0 ){
					if(et_boardarticle.getText().toString().length() >0 ){
						// Disabled before the request so repeated taps don't send duplicate edits.
						// Only the failure branches and the catch turn it back on.
						write_ok.setEnabled(false);
						Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									String filepath = "";
									int  duration = 0;
									// bfile2 has the form "<path>&time=<duration>"
									if(bfile2 != null)
									{
										if(bfile2.equals("") == false)
										{
											// bfile2 looks like "<path>&time=<seconds>", e.g.
											// "a.mp4&time=12" gives filepath "a.mp4" and duration
											// 12. A value without an "&" part throws here and
											// lands in the catch below, which reports a failure.
											String []arrVal = bfile2.split("&");
											filepath = arrVal[0];
											duration =Integer.parseInt(arrVal[1].replace("time=", ""));
										}
									}
									// The user index comes from default preferences, with "" when
									// absent; with no recording, filepath stays "" and duration 0.
									String response = httpRequest.editBoard(sharedPref.getString("idx", ""), boardidx, et_boardtitle.getText().toString(), et_boardarticle.getText().toString(), bfile1, filepath,duration);
									// A null reply takes the failure path without parsing.
									if (response != null) {
										JSONObject json = new JSONObject(response);
										// getString throws when "success" is absent, which ends in
										// the catch; lowercasing lets "OK" and "ok" both count as
										// success.
										String success = json.getString("success").toLowerCase();
										if (success.equals("ok")) {
											// handler was created on the main thread with the
											// activity, so these runnables run there, where
											// toasts, finish and view changes must happen.
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(Activi_PhotoBoardEdit.this, "수정이 완료 되었습니다.", Toast.LENGTH_SHORT).show();
													// The caller can check for result code 1001 to learn
													// that the edit went through.
													setResult(1001);
													finish();
												}
											});
										} else {
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(Activi_PhotoBoardEdit.this, "수정이 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
													write_ok.setEnabled(true);
												}
											});
										}
									} else {
										handler.post(new Runnable() {
											public void run() {
												Toast.makeText(Activi_PhotoBoardEdit.this, "수정이 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
												write_ok.setEnabled(true);
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
									handler.post(new Runnable() {
										public void run() {
											Toast.makeText(Activi_PhotoBoardEdit.this, "수정이 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
											write_ok.setEnabled(true);
										}
									});
								}
							}
						});
						// As a daemon the request thread does not hold the process open.
						thread.setDaemon(true);
						thread.start();
					}
					else
					{
						Toast.makeText(Activi_PhotoBoardEdit.this, "내용을 입력해 주세요.", Toast.LENGTH_SHORT).show();	
					}
				}
				else
				{
					Toast.makeText(Activi_PhotoBoardEdit.this, "제목을 입력해 주세요.", Toast.LENGTH_SHORT).show();	
				}
			}
		});
		write_cancel = (Button) findViewById(R.id.write_cancel);
		write_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	/**
	 * Built in onCreate before any image is displayed.
	 */
	private DisplayImageOptions options;
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading after the list was
	 * last cleared; later loads of the same URI appear without animation. A null bitmap is ignored
	 * and not recorded.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Wrapped as a synchronized list so each contains or add call runs under the list's lock.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
}

/*
 * Shows a screenshot-blocked agreement screen with five consent boxes and an "all" box. OK starts
 * disabled and is enabled only once all five boxes are checked; clearing any single box disables
 * it again and clears "all". Confirming saves the "dagree" flag and the time it was given to
 * default shared preferences, then returns result code 1 with the launching intent. Cancel returns
 * RESULT_CANCELED without saving anything.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import cylelor.ezchat.chat.play.serviceez.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Popup_Power extends Activity{
	CheckBox cb_agree_0,cb_agree_1,cb_agree_2,cb_agree_3,cb_agree_4,cb_agree_all;
	Button ok_btn,cancel_btn;
	SharedPreferences.Editor edit;
	/**
	 * Uses the device's default time zone, with hours from 0 to 23, for the dagreetime entry.
	 */
	SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.s_popup_power);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is kept for the screen and committed only when OK is pressed.
		edit = sharedPrefs.edit();
		cb_agree_0 = (CheckBox)findViewById(R.id.cb_agree_0);
		cb_agree_1 = (CheckBox)findViewById(R.id.cb_agree_1);
		cb_agree_2 = (CheckBox)findViewById(R.id.cb_agree_2);
		cb_agree_3 = (CheckBox)findViewById(R.id.cb_agree_3);
		cb_agree_4 = (CheckBox)findViewById(R.id.cb_agree_4);
		cb_agree_all = (CheckBox)findViewById(R.id.cb_agree_all);
		
		cb_agree_0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each box's listener repeats the same two checks. Example: with boxes 1 to 4
				// checked, checking box 0 makes all five true and enables OK; unchecking box 0
				// afterwards disables OK and clears the all box.
				if(cb_agree_0.isChecked() && cb_agree_1.isChecked() && cb_agree_2.isChecked() && cb_agree_3.isChecked() && cb_agree_4.isChecked())
					ok_btn.setEnabled(true);
				if(!cb_agree_0.isChecked()){
					cb_agree_all.setChecked(false);
					ok_btn.setEnabled(false);
				}
			}
		});
		
		cb_agree_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cb_agree_0.isChecked() && cb_agree_1.isChecked() && cb_agree_2.isChecked() && cb_agree_3.isChecked() && cb_agree_4.isChecked())
					ok_btn.setEnabled(true);
				if(!cb_agree_1.isChecked()){
					cb_agree_all.setChecked(false);
					ok_btn.setEnabled(false);
				}
			}
		});
		
		cb_agree_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cb_agree_0.isChecked() && cb_agree_1.isChecked() && cb_agree_2.isChecked() && cb_agree_3.isChecked() && cb_agree_4.isChecked())
					ok_btn.setEnabled(true);
				if(!cb_agree_2.isChecked()){
					cb_agree_all.setChecked(false);
					ok_btn.setEnabled(false);
				}
			}
		});
		
		cb_agree_3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cb_agree_0.isChecked() && cb_agree_1.isChecked() && cb_agree_2.isChecked() && cb_agree_3.isChecked() && cb_agree_4.isChecked())
					ok_btn.setEnabled(true);
				if(!cb_agree_3.isChecked()){
					ok_btn.setEnabled(false);
					cb_agree_all.setChecked(false);
				}
			}
		});
		
		cb_agree_4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cb_agree_0.isChecked() && cb_agree_1.isChecked() && cb_agree_2.isChecked() && cb_agree_3.isChecked() && cb_agree_4.isChecked())
					ok_btn.setEnabled(true);
				if(!cb_agree_4.isChecked()){
					ok_btn.setEnabled(false);
					cb_agree_all.setChecked(false);
				}
			}
		});
		
		cb_agree_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checking all ticks the five boxes and enables OK at once; unchecking it clears
				// every box and disables OK.
				if(cb_agree_all.isChecked()){
					cb_agree_0.setChecked(true);
					cb_agree_1.setChecked(true);
					cb_agree_2.setChecked(true);
					cb_agree_3.setChecked(true);
					cb_agree_4.setChecked(true);
					ok_btn.setEnabled(true);
				}else{
					cb_agree_0.setChecked(false);
					cb_agree_1.setChecked(false);
					cb_agree_2.setChecked(false);
					cb_agree_3.setChecked(false);
					cb_agree_4.setChecked(false);
					ok_btn.setEnabled(false);
				}
				
			}
		});
		// ok_btn is assigned after the box listeners are set; they read the field only when
		// clicked, which happens after onCreate returns.
		ok_btn = (Button)findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String time = transFormat.format(new Date());
				edit.putBoolean("dagree", true);
				edit.putString("dagreetime", time);
				// commit writes synchronously, so the agreement is stored before the caller
				// receives the result.
				edit.commit();
				setResult(1, getIntent());
				finish();
			}
		});
		cancel_btn = (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		  
		// Disabled last, so a fresh screen with no box checked cannot confirm.
		ok_btn.setEnabled(false);
	}

}

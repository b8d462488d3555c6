/*
 * Shows the terms as an expandable list built from the ac_main and ac_sub string arrays, and
 * records consent when OK is tapped. The click stores fagree=true and the current local time in
 * default SharedPreferences. It then returns result code 1 (equal to RESULT_FIRST_USER) to the
 * caller and closes. Leaving by Back stores nothing, and the caller gets the default
 * RESULT_CANCELED.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.helper.Helper_AccessList;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Popup_AccessFirst extends Activity{
	ExpandableListView ac_list;
	SharedPreferences.Editor edit;
	/**
	 * Formats in the device's default time zone. It is used only from the OK click on the main
	 * thread.
	 */
	SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	      setContentView(R.layout.s_popup_accessfirst);
	      
	      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	      
	      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Popup_AccessFirst.this );
	      // Kept as a field so the click handler writes through this one editor.
	      edit = pref.edit();
	      
	      ac_list = (ExpandableListView)findViewById(R.id.ac_list);
	      String[] main = getResources().getStringArray(R.array.ac_main);
	      String[] sub = getResources().getStringArray(R.array.ac_sub) ;
	      
	      Helper_AccessList accessadapter =new Helper_AccessList(Popup_AccessFirst.this, main, sub);
	      
	      ac_list.setAdapter(accessadapter);
	      
	      Button ok_btn = (Button)findViewById(R.id.ok_btn);
	      ok_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String daystr = transFormat.format(new Date());  // 오늘 날짜
				
				edit.putBoolean("fagree", true);
				edit.putString("fagreetime", daystr);
				// commit() saves before finish(), so a caller that reads fagree in
				// onActivityResult already sees true.
				edit.commit();

				setResult(1, getIntent());
				finish();
			}
		});
		
	}
	
}

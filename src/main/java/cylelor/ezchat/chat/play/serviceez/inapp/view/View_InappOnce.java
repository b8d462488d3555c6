/*
 * Shows a purchase popup and then starts a billing flow for whichever item the popup left in the
 * shared preferences. onCreate either clears the stored "inappitem" and "mid", saves the intent's
 * "mid", and shows Popup_InappOnce, or, when Global_Data.correctFlag is false, shows an error
 * dialog. Dismissing the popup copies "inappitem" into select_item and finishes the activity.
 * onDestroy then launches billing only if select_item is non-empty, so the purchase starts only
 * after the popup has closed and the activity is going away.
 */
package cylelor.ezchat.chat.play.serviceez.inapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_InappOnce;

import java.util.ArrayList;
import java.util.HashMap;

public class View_InappOnce extends Activity {
	String mid;
      HttpRequestResponse httpRequest = new HttpRequestResponse();
      SharedPreferences sharedPrefs;
      String paymentresult = "";
      ArrayList<HashMap<Object, Object>> items = new ArrayList<HashMap<Object, Object>>();
  	private final String TAG = "Acto_InappOnce";
  	
  	String select_item = "";
  	
      @Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// FLAG_SECURE keeps this window's content out of screenshots and screen recordings.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(Global_Data.correctFlag == true) {
        	// The old item is wiped before the popup opens, so a value left from an earlier run
        	// can't start a purchase when this popup closes without choosing anything.
        	sharedPrefs.edit().putString("inappitem", "").commit();
			sharedPrefs.edit().putString("mid", "").commit();
			Intent localIntent = getIntent();
			// A missing "mid" extra is stored as an empty string rather than null.
			mid = ((null != localIntent.getStringExtra("mid")) ? localIntent.getStringExtra("mid"): "");

			sharedPrefs.edit().putString("mid", mid).commit();
	
			
			final Popup_InappOnce mPopupInappOnce = new Popup_InappOnce(View_InappOnce.this);
			WindowManager.LayoutParams wlpPopupInappOnce = mPopupInappOnce.getWindow().getAttributes();
			wlpPopupInappOnce.width = WindowManager.LayoutParams.MATCH_PARENT;
			wlpPopupInappOnce.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mPopupInappOnce.getWindow().setAttributes(wlpPopupInappOnce);

			mPopupInappOnce.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			mPopupInappOnce.show();
	
			mPopupInappOnce.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
				@Override
				public void onDismiss(DialogInterface dialog) {
					mPopupInappOnce.cancel();
					// Whatever "inappitem" holds at dismissal decides the purchase; an empty value
					// means onDestroy buys nothing.
					select_item = sharedPrefs.getString("inappitem", "");
					finish();
				}
			});
        } else {
        	showDialog("에러가 발생했습니다.");
        }
        
      } 

      @Override
      protected void onDestroy() {
      super.onDestroy();
        // select_item is set only in the dismiss listener, so the error path and a dismissal with
        // no choice both skip billing.
        if(!select_item.equals("")) {
        	purchaseItem(select_item);
        }
      }


    public void purchaseItem(String skuDetails) {

        // The item string is passed as the SKU argument, with this activity as the host of the
        // billing flow.
        Global_Data.appContainer.billingDataSource.launchBillingFlow(
            this,
            skuDetails
        );
    }
    
    /**
     * The OK button finishes the activity, which ends the error path.
     */
    private void showDialog(CharSequence message) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	          	finish();
	          }
          }).create().show();
    }
}

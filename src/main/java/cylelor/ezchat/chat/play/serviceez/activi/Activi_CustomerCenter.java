/*
 * Reuses the notice screen to show the customer-center web page. The parent's set-up runs first,
 * then this subclass replaces the title and supplies the page address through pageUrl.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.os.Bundle;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;

/**
 * Shows the 고객센터 page the way Activi_NoticeList shows the notices.
 */
public class Activi_CustomerCenter extends Activi_NoticeList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.page_title)).setText("〈  고객센터");
	}

	@Override
	protected String pageUrl() {
		// The member is identified by the "idx" preference, which is sent empty when absent. With
		// idx "000001", the address ends in
		// "page_cus/?action=webcus&appgubun=ezchat&useridx=000001".
		return Global_Data.IMAGE_URL + "page_cus/?action=webcus" + "&appgubun=" + Global_Data.GUBUN + "&useridx=" + pref.getString("idx", "");
	}
}

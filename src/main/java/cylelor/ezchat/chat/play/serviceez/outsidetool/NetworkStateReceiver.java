package cylelor.ezchat.chat.play.serviceez.outsidetool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Warns when a connectivity change leaves the device without a network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetworkInfoUtil.getConnectivityStatus(context) == NetworkInfoUtil.TYPE_NOT_CONNECTED) {
			Toast.makeText(context, "네트워크 연결이 필요합니다.", Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Classifies the device's current connection as not connected, Wi-Fi or mobile and returns one of
 * the three int codes, or a short label for it. getConnectivityStatus combines the active
 * network's type with a mobile-data setting read by reflection, and getConnectivityStatusString
 * only translates that code into text.
 */
package cylelor.ezchat.chat.play.serviceez.outsidetool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

public class NetworkInfoUtil {
	public static int TYPE_NOT_CONNECTED = 0;
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;

	public static int getConnectivityStatus(Context context) {  
        ConnectivityManager cm = (ConnectivityManager) context  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
        boolean MobileDataEnabled = false; // Assume disabled  
  
        try {  
            // Looks up the hidden getMobileDataEnabled method on the manager's runtime class; any
            // failure lands in the empty catch and leaves the flag false.
            Class<?> cmClass = Class.forName(cm.getClass().getName());  
            Method method;
            method = cmClass.getDeclaredMethod("getMobileDataEnabled");  
            method.setAccessible(true); // Make the method callable  
            // get the setting for "mobile data"  
            MobileDataEnabled = (Boolean) method.invoke(cm);  
        } catch (Exception e) {  
            // Some problem accessible private API  
        }  
        
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();  
        int network = TYPE_NOT_CONNECTED;  
        
        if (null != activeNetwork) {  
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {  
                network = TYPE_WIFI;  
            }  

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {  
            	network = TYPE_MOBILE;
            }  
        }  
        
        // Falls back to mobile when no network is active but the mobile-data setting is on; for
        // example, no active network plus a true flag returns 2.
        if (network == TYPE_NOT_CONNECTED && MobileDataEnabled) {  
            network = TYPE_MOBILE;  
        }  
        
        return network;  		
	}

	public static String getConnectivityStatusString(Context context) {
		int conn = NetworkInfoUtil.getConnectivityStatus(context);
		// Stays null only if the code matches none of the three constants.
		String status = null;
		if (conn == NetworkInfoUtil.TYPE_WIFI) {
			status = "Wifi";
		} else if (conn == NetworkInfoUtil.TYPE_MOBILE) {
			status = "Mobile";
		} else if (conn == NetworkInfoUtil.TYPE_NOT_CONNECTED) {
			status = "Not";
		}
		return status;
	}
}

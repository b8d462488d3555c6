package cylelor.ezchat.chat.play.serviceez;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cylelor.ezchat.chat.play.serviceez.inapp.BillingDataSource;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The application: server addresses, the values that the screens share, and the billing set-up.
 * All three addresses come from one setting, the server's host:port, which is this machine unless
 * the system property "ezchat.server" names another; chat runs on the next port.
 */
public class Global_Data extends Application {
	private static final String[] SERVER = System.getProperty("ezchat.server", "127.0.0.1:18080").split(":");
	public static final String BASE_URL = "http://" + SERVER[0] + ":" + SERVER[1] + "/api/";
	public static final String IMAGE_URL = "http://" + SERVER[0] + ":" + SERVER[1] + "/";
	public static final String SOCKET_URL = "http://" + SERVER[0] + ":" + (Integer.parseInt(SERVER[1]) + 1);
	public static final String GUBUN = "ezchat";
	public static final String SENDER_ID = "ezchat";
	public static final String fileProviderName = "cylelor.ezchat.chat.play.serviceez.fileprovider";
	public static final String DATABASE_NAME = "ezchat.db";
	public static final String TABLE_NAME_MESSAGES = "messages";

	public static boolean correctFlag = false;
	public static String base64EncodiedPushedkey = "";
	public static JSONArray payItems = new JSONArray();
	public static AppContainer appContainer;
	public static boolean appOpen = false;
	public static boolean isPause = false;

	private String userId = "";
	private String userName = "";
	private String currentRnum = "";

	/** Holds what the purchase screens reach through Global_Data.appContainer. */
	public static class AppContainer {
		public final BillingDataSource billingDataSource;

		AppContainer(BillingDataSource billingDataSource) {
			this.billingDataSource = billingDataSource;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/** The "yyyyMMddHHmm" stamp that freezes a list at the moment it was first loaded. */
	public static String getNowIndata() {
		return new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
	}

	/** Connects to the store for the items of GETBILLITEM; called on the main thread. */
	public void initBilling() {
		if (appContainer == null) {
			appContainer = new AppContainer(new BillingDataSource(this));
		}
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	/** No screen keeps the password, so the server is sent an empty one. */
	public String getUserPassword() {
		return "";
	}

	public void setAppOpen(boolean open) {
		appOpen = open;
	}

	public boolean getAppOpen() {
		return appOpen;
	}

	public void setCurrentRnum(String rnum) {
		currentRnum = rnum;
	}
}

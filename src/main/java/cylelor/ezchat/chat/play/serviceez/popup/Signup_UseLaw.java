package cylelor.ezchat.chat.play.serviceez.popup;

/**
 * Shows the server's "cus1" text the way Signup_UseHandle shows "cus3".
 */
public class Signup_UseLaw extends Signup_UseHandle {
	@Override
	protected String cusKey() {
		return "cus1";
	}
}

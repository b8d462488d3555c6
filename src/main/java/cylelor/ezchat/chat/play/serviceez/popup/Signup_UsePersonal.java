package cylelor.ezchat.chat.play.serviceez.popup;

/**
 * Shows the server's "cus2" text the way Signup_UseHandle shows "cus3".
 */
public class Signup_UsePersonal extends Signup_UseHandle {
	@Override
	protected String cusKey() {
		return "cus2";
	}
}

package cylelor.ezchat.chat.play.serviceez;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import host.Phone;

/** Opens the app to its main screen past the first run's consent, as a guest or as a member. */
final class AppRun {
    private AppRun() {
    }

    static Acto_ActionBarTabPage openMain(Phone phone) throws InterruptedException {
        return openMainAs(phone, "");
    }

    /** A member whose login id the device keeps is recognised by pnumToMember at the start. */
    static Acto_ActionBarTabPage openMainAs(Phone phone, String loginId) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fagree", true).putString("userloginid", loginId).commit();
        phone.launch();
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);
        return (Acto_ActionBarTabPage) phone.current();
    }
}

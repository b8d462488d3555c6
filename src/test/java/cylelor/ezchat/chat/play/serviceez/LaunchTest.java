package cylelor.ezchat.chat.play.serviceez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

import cylelor.ezchat.chat.play.serviceez.popup.Popup_AccessFirst;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Phone;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private StandInServer server;
    private final Phone phone = new Phone();

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        StandInServer.stopRunning();
    }

    @Test
    public void firstRunShowsConsentThenMainScreenWithServerLists() throws Exception {
        phone.launch();
        phone.until(() -> phone.current() instanceof Popup_AccessFirst);
        assertTrue(phone.texts().contains("확인"));

        phone.current().findViewById(R.id.ok_btn).performClick();
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);
        Acto_ActionBarTabPage main = (Acto_ActionBarTabPage) phone.current();
        phone.until(() -> ((ListView) main.findViewById(R.id.member_list)).getCount() > 0);
        phone.until(() -> ((GridView) main.findViewById(R.id.list_board)).getCount() > 0);
        phone.until(() -> ((ListView) main.findViewById(R.id.list_talk)).getCount() > 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("fagree", false));
    }

    @Test
    public void refusingConsentClosesTheApp() throws Exception {
        phone.launch();
        phone.until(() -> phone.current() instanceof Popup_AccessFirst);
        phone.current().onBackPressed();
        phone.settle(500, null);
        assertNull(phone.current());
    }
}

package cylelor.ezchat.chat.play.serviceez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import cylelor.ezchat.chat.play.serviceez.activi.Activi_IntroLoading;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_AccessFirst;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import host.Phone;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private StandInServer server;
    /**
     * One emulated device shared by every step of a test; `current()` returning null is how the
     * tests tell that the app has closed.
     */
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
        // The consent popup is identified both by its class and by its confirm button label being
        // on screen.
        assertTrue(phone.texts().contains("확인"));

        // Accepting consent should both advance to the main tab page and persist the `fagree` flag
        // checked at the end of this test.
        phone.current().findViewById(R.id.ok_btn).performClick();
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);
        Acto_ActionBarTabPage main = (Acto_ActionBarTabPage) phone.current();
        // The member, photo board and text board lists load independently from the server, so each
        // one is awaited separately rather than asserting right after the screen appears.
        phone.until(() -> ((ListView) main.findViewById(R.id.member_list)).getCount() > 0);
        phone.until(() -> ((GridView) main.findViewById(R.id.list_board)).getCount() > 0);
        phone.until(() -> ((ListView) main.findViewById(R.id.list_talk)).getCount() > 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("fagree", false));
    }

    @Test
    public void refusingConsentClosesTheApp() throws Exception {
        phone.launch();
        phone.until(() -> phone.current() instanceof Popup_AccessFirst);
        // Backing out of the consent popup counts as a refusal; after the settle no screen
        // remains.
        phone.current().onBackPressed();
        phone.settle(500, null);
        assertNull(phone.current());
    }

    @Test
    public void knownDeviceOpensAsThatMemberWithProfileInPreferencesAndDrawer() throws Exception {
        Acto_ActionBarTabPage main = AppRun.openMainAs(phone, "jiyoung02");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The server's record for `jiyoung02` is copied into default preferences at login; these
        // three keys are what later screens read.
        assertEquals("000002", prefs.getString("idx", ""));
        assertEquals("F", prefs.getString("sex", ""));
        assertEquals("지영", prefs.getString("username", ""));

        main.findViewById(R.id.top_menu).performClick();
        // The drawer opens asynchronously after the menu tap, so its nickname and age fields are
        // read only once it reports open at the start edge.
        phone.until(() -> ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertEquals("지영", ((TextView) main.findViewById(R.id.more_nickname)).getText().toString());
        // Age counts the birth year as year one: with a birth year of 1995, in 2025 the expected
        // text is 2025 - 1995 + 1 = 31.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1995 + 1;
        assertEquals("" + age, ((TextView) main.findViewById(R.id.more_age)).getText().toString());
        // the member list shows the other sex only
        ListView members = main.findViewById(R.id.member_list);
        phone.until(() -> members.getCount() > 0);
        // Every row must be male because the logged-in member is female; one wrong-sex row fails
        // the test.
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            assertEquals("M", ((org.json.JSONObject) members.getAdapter().getItem(i)).getString("sex"));
        }
    }

    @Test
    public void blockedMemberGetsBlockGuideAndClosingItEndsTheApp() throws Exception {
        // The status is changed on the server side before launch so the lookup at startup returns
        // it.
        server.store.byLogin("minsu01").status = "70";
        // Presetting `fagree` and `userloginid` skips the consent popup and makes the launch log
        // in as `minsu01` directly.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fagree", true).putString("userloginid", "minsu01").commit();
        phone.launch();
        // The guide is matched by the server's block message for status "70", so a different
        // dialog that happens to be showing does not satisfy the wait.
        phone.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && phone.texts().contains(server.store.blockments.optString("70")));
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.block_ok).performClick();
        phone.settle(500, null);
        assertNull(phone.current());
    }

    @Test
    public void newerServerVersionShowsUpdateDialogWithTheStoreLink() throws Exception {
        // Any server version above the app's own triggers the update dialog; "9.0" is used as a
        // value the app cannot exceed.
        server.store.version = "9.0";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fagree", true).commit();
        phone.launch();
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("업데이트", shadowOf(update).getTitle().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle(300, null);
        // `outside` collects intents aimed at other apps; the first one must be a view of the
        // store link the server handed out.
        Intent store = phone.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(server.store.storeLink, store.getData().toString());
        assertNull(phone.current());
    }

    @Test
    public void aFailedLookupAtLaunchEndsOnTheNoticeOrTheNetworkToast() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fagree", true).putString("userloginid", "minsu01").commit();
        // Each action in turn gets an empty reply, and the app must stop with the service-check
        // notice in both cases.
        for (String action : new String[] {"getAPKExist", "getMemberList"}) {
            // Clearing first makes sure only the current action fails, so the previous round's
            // failure cannot cause this round's dialog.
            server.store.emptyReplies.clear();
            server.store.emptyReplies.add(action);
            phone.launch();
            phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // The action name is the assertion message, so a failure reports which lookup went
            // wrong.
            assertEquals(action, "서비스 점검중입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            phone.settle(300, null);
            assertNull(phone.current());
        }

        // offline, the first request fails before the network check
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Both the connectivity report and the server are taken down, so the launch cannot succeed
        // by either route.
        shadowOf(cm).setActiveNetworkInfo(null);
        StandInServer.stopRunning();
        phone.launch();
        phone.until(() -> phone.current() == null);
        assertEquals("네트워크 연결이 필요합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsAndPagerMoveTogether() throws Exception {
        Acto_ActionBarTabPage main = AppRun.openMain(phone);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        ViewPager pager = main.findViewById(R.id.pager);
        // Selecting a tab must move the pager to the same index at once, with no settle needed.
        tabs.setCurrentTab(2);
        assertEquals(2, pager.getCurrentItem());
        // The pager moving back to 1 needs a short settle before the tab host follows.
        pager.setCurrentItem(1);
        phone.settle(200, null);
        assertEquals(1, tabs.getCurrentTab());
    }

    @Test
    public void losingTheNetworkShowsTheOfflineDialog() throws Exception {
        Acto_ActionBarTabPage main = AppRun.openMain(phone);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The receiver reacts to the system connectivity broadcast, so the test sends one by hand
        // after clearing the active network.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.settle(200, null);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offline.isShowing());
        assertEquals("알림", shadowOf(offline).getTitle().toString());
    }

    @Test
    public void backClosesTheDrawerThenNeedsASecondPressToClose() throws Exception {
        Acto_ActionBarTabPage main = AppRun.openMain(phone);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.top_menu).performClick();
        phone.until(() -> drawer.isDrawerOpen(Gravity.START));

        // With the drawer open, the first back press only closes it and leaves the activity
        // running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.until(() -> !drawer.isDrawerOpen(Gravity.START));

        // The second press must not finish; it shows the press-again toast.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // One step lets the toast post before its text is read.
        phone.step();
        assertFalse(main.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("한번 더"));
        // A third press following the toast is what actually finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}

/*
 * Robolectric tests drive the main screen's side drawer into each screen it opens, and check what
 * those screens show against the data held in server.store. A new StandInServer starts before each
 * test and stops after it. Tests shape the server's replies by editing the minsu member, the cus
 * list or emptyReplies before opening a screen. Screens are reached through fromDrawer, openAlarm
 * or openMenuLaw, and each step waits on phone.until until the expected screen or state appears.
 * Menu_Law, Helper_NoticeList and Popup_Push are also started or built directly, without the
 * drawer.
 */
package cylelor.ezchat.chat.play.serviceez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.activi.Activi_CustomerCenter;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_Infomation;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_IntroLoading;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_NoticeList;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PayInfo;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PlayGround;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_RequestAccountTransfer;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_SetAlarm;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_UseLaw;
import cylelor.ezchat.chat.play.serviceez.activi.Menu_Law;
import cylelor.ezchat.chat.play.serviceez.helper.Helper_NoticeList;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Login;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_Push;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Phone;
import standin.StandInServer;
import standin.Store;

/** The drawer of the main screen and the screens behind it, and the parts that nothing starts. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Parallel arrays: index i names the same terms section in all three, matching
     * server.store.cus.get(i), and TEXT_IDS supplies the assertion message for that section.
     */
    private static final String[] TEXT_IDS = {"list_yaktext", "list_gaetext", "list_handletext", "list_pushtext"};
    private static final int[] HEADERS = {R.id.list_yak, R.id.list_law, R.id.list_handle, R.id.list_push};
    private static final int[] TEXTS = {R.id.list_yaktext, R.id.list_gaetext, R.id.list_handletext, R.id.list_pushtext};

    private StandInServer server;
    private final Phone phone = new Phone();
    /**
     * The logged-in member whose fields tests change directly, before opening a screen, to steer
     * what the server returns.
     */
    private Store.Member minsu;

    @Before
    public void startServer() {
        // Looks up minsu only after the server starts, because the member comes from this run's
        // store.
        server = StandInServer.start();
        minsu = server.store.byLogin("minsu01");
    }

    @After
    public void stopServer() {
        StandInServer.stopRunning();
    }

    @Test
    public void noticesShowTheServedPageAndItsDialogs() throws Exception {
        Activi_NoticeList notice = fromDrawer(AppRun.openMainAs(phone, "minsu01"), R.id.more_notice, Activi_NoticeList.class);
        WebView web = notice.findViewById(R.id.wb_notice);
        // servedPage fails unless the URL carries minsu's idx, so the page that is fetched is the
        // one built for this member.
        String url = servedPage(web, "page_gongji/?action=webgongji&appgubun=ezchat&useridx=" + minsu.idx);
        for (Object n : list(server.store.pages.getJSONArray("notices"))) {
            assertTrue(fetch(url).contains(((JSONObject) n).getString("title")));
        }

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The listener is a no-op; the outcome is read afterwards with getResult.
        JsResult alert = jsResult();
        // A true return means the client shows its own dialog for the alert, which pressInDialog
        // then finds as the latest AlertDialog.
        assertTrue(chrome.onJsAlert(web, url, "확인되었습니다.", alert));
        pressInDialog("확인되었습니다.", DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button confirms the JsResult, so getResult is true.
        assertTrue(alert.getResult());

        JsResult confirm = jsResult();
        assertTrue(chrome.onJsConfirm(web, url, "삭제할까요?", confirm));
        // The negative button cancels the confirm, so getResult must be false.
        pressInDialog("삭제할까요?", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.getResult());
    }

    @Test
    public void infoAndCustomerCenterShowTheirServedPages() throws Exception {
        Acto_ActionBarTabPage main = AppRun.openMainAs(phone, "minsu01");
        Activi_Infomation info = fromDrawer(main, R.id.more_info, Activi_Infomation.class);
        assertTrue(phone.texts().contains("〈  이용안내"));
        String page = fetch(servedPage(info.findViewById(R.id.wb_notice), "page_info/?action=webinfo&appgubun=ezchat&useridx=" + minsu.idx));
        for (Object section : list(server.store.pages.getJSONObject("info").getJSONArray("sections"))) {
            assertTrue(page.contains(((JSONObject) section).getString("text")));
        }
        // Closing returns to main first, because fromDrawer opens the drawer through main's own
        // top_menu.
        info.findViewById(R.id.close_btn).performClick();
        phone.until(() -> phone.current() == main);

        Activi_CustomerCenter cus = fromDrawer(main, R.id.more_cus, Activi_CustomerCenter.class);
        assertTrue(phone.texts().contains("〈  고객센터"));
        page = fetch(servedPage(cus.findViewById(R.id.wb_notice), "page_cus/?action=webcus&appgubun=ezchat&useridx=" + minsu.idx));
        // Checks that the customer page is personalised with the member's username followed by the
        // 님 suffix.
        assertTrue(page.contains(minsu.username + "님"));
        assertTrue(page.contains(server.store.pages.getJSONObject("cus").getJSONArray("faq").getJSONObject(0).getString("q")));
    }

    @Test
    public void guestIsAskedToLogInForTheMemberRows() throws Exception {
        // Opened without a login, so every member-only row should lead to Dialog_Login.
        Acto_ActionBarTabPage main = AppRun.openMain(phone);
        for (int row : new int[] {R.id.more_cus, R.id.more_alarm, R.id.more_account}) {
            // Each login dialog is finished, and the loop waits for main again, so the next row is
            // clicked on main.
            fromDrawer(main, row, Dialog_Login.class).finish();
            phone.until(() -> phone.current() == main);
        }
    }

    @Test
    public void termsShowTheServerTextsEachOpeningAndClosingOnATap() throws Exception {
        Activi_UseLaw law = fromDrawer(AppRun.openMainAs(phone, "minsu01"), R.id.more_yak, Activi_UseLaw.class);
        // Waits until the first section holds the server's text, which means the load has
        // finished; only then is the loading dialog checked as closed.
        phone.until(() -> text(law, TEXTS[0]).equals(server.store.cus.get(0)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < 4; i++) {
            View text = law.findViewById(TEXTS[i]);
            // The text must match the server entry at the same index, so swapping the order of the
            // arrays breaks this.
            assertEquals(TEXT_IDS[i], server.store.cus.get(i), text(law, TEXTS[i]));
            // Each section starts collapsed; two taps on its header show it and then hide it
            // again.
            assertEquals(View.GONE, text.getVisibility());
            law.findViewById(HEADERS[i]).performClick();
            assertEquals(View.VISIBLE, text.getVisibility());
            law.findViewById(HEADERS[i]).performClick();
            assertEquals(View.GONE, text.getVisibility());
        }
    }

    @Test
    public void termsKeepTheirOwnTextWhenTheServerHasNone() throws Exception {
        // With an empty list the server has no terms to give, and the screen shows its fixed
        // message; only the last section is checked.
        server.store.cus.clear();
        Activi_UseLaw law = fromDrawer(AppRun.openMainAs(phone, "minsu01"), R.id.more_yak, Activi_UseLaw.class);
        phone.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("약관 내용을 불러오지 못했습니다. 잠시 후 다시 시도해 주세요.", text(law, TEXTS[3]));
    }

    @Test
    public void alarmSwitchesKeepChatAndPushAndSaveTheCallSwitchToTheServer() throws Exception {
        // Set before opening so that saving the call switch can be shown to leave susinvcall
        // unchanged.
        minsu.susinvcall = "1";
        Activi_SetAlarm alarm = openAlarm();
        Switch chat = alarm.findViewById(R.id.alarm_chat), push = alarm.findViewById(R.id.alarm_push);
        assertTrue(chat.isChecked() && push.isChecked());
        chat.performClick();
        push.performClick();
        // getBoolean defaults to true, so the assert passes only if the screen wrote false for
        // both keys, and did so before OK was pressed.
        assertFalse(prefs().getBoolean("alarm_chat", true) || prefs().getBoolean("alarm_push", true));

        // Snapshot of the profile fields; saving the alarm must leave all of them as they were.
        String profile = profileOf(minsu);
        alarm.findViewById(R.id.alarm_call).performClick();
        alarm.findViewById(R.id.ok_btn).performClick();
        phone.until(() -> "알람 설정이 저장되었습니다".equals(ShadowToast.getTextOfLatestToast()));
        // openAlarm started susincall at "1", and the click on the call switch makes the save send
        // "0".
        assertEquals("0", minsu.susincall);
        assertEquals("1", minsu.susinvcall);
        assertEquals(profile, profileOf(minsu));
        alarm.finish();
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);
        Activi_SetAlarm again = fromDrawer((Acto_ActionBarTabPage) phone.current(), R.id.more_alarm, Activi_SetAlarm.class);
        // The reopened screen must read chat and push back from the preferences written above.
        assertFalse(((Switch) again.findViewById(R.id.alarm_chat)).isChecked() || ((Switch) again.findViewById(R.id.alarm_push)).isChecked());
    }

    @Test
    public void aFailedAlarmSaveShowsTheCodesDialog() throws Exception {
        Activi_SetAlarm alarm = openAlarm();
        // Changed after the screen has loaded, so only the save request meets the failing status.
        minsu.status = "99";
        alarm.findViewById(R.id.ok_btn).performClick();
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("설정 저장이 실패하였습니다. \n 다시 시도해 주세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed save leaves the stored call setting at the "1" that openAlarm set.
        assertEquals("1", minsu.susincall);

        // an unreadable reply ends the same way
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        server.store.emptyReplies.add("updateProfile");
        alarm.findViewById(R.id.ok_btn).performClick();
        // The latest alert dialog right after the click; the wait below needs a newer one, and the
        // old one must be closed.
        AlertDialog saving = ShadowAlertDialog.getLatestAlertDialog();
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != saving && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(saving.isShowing());
        assertEquals("설정 저장이 실패하였습니다. \n 다시 시도해 주세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void payInfoPlaygroundAndAccountTransferOpenTheMembersPages() throws Exception {
        Acto_ActionBarTabPage main = AppRun.openMainAs(phone, "minsu01");
        // Shared query suffix; each of the three pages must carry this member's idx.
        String q = "&appgubun=ezchat&useridx=" + minsu.idx;
        assertEquals(View.VISIBLE, main.findViewById(R.id.more_payinfo).getVisibility());
        Activi_PayInfo pay = fromDrawer(main, R.id.more_payinfo, Activi_PayInfo.class);
        String page = fetch(servedPage(pay.findViewById(R.id.wb_payinfo), "page_hid_bill/?action=webhidbillinfo" + q));
        // The pay page lists the first pay item and shows the empty-history text.
        assertTrue(page.contains(server.store.payItems.getJSONObject(0).getString("name")) && page.contains("구매 내역이 없습니다."));
        back(pay, main);

        assertEquals(View.VISIBLE, main.findViewById(R.id.more_playground).getVisibility());
        Activi_PlayGround play = fromDrawer(main, R.id.more_playground, Activi_PlayGround.class);
        page = fetch(servedPage(play.findViewById(R.id.wb_playground), "page_hid_noriter/?action=webhidnoriter" + q));
        assertTrue(page.contains(server.store.pages.getJSONObject("noriter").getString("text")));
        back(play, main);

        Activi_RequestAccountTransfer account = fromDrawer(main, R.id.more_account, Activi_RequestAccountTransfer.class);
        String url = servedPage(account.findViewById(R.id.account_webview), "page_bill_mypage/?action=webmybill" + q);
        // The account page must include an element named useridx whose value is the member's idx.
        assertTrue(fetch(url).contains("name=\"useridx\" value=\"" + minsu.idx + "\""));
    }

    @Test
    public void drawerHidesPayInfoAndPlaygroundUnlessTheServerSaysOk() throws Exception {
        // Neither value is the OK that the server would need to send, so both rows and their
        // divider lines are hidden.
        minsu.billpageview = "";
        minsu.hiddenpageview = "NO";
        Acto_ActionBarTabPage main = AppRun.openMainAs(phone, "minsu01");
        for (int row : new int[] {R.id.more_payinfo, R.id.more_payinfo_line, R.id.more_playground, R.id.more_playground_line}) {
            assertEquals(View.GONE, main.findViewById(row).getVisibility());
        }
    }

    @Test
    public void menuLawGivesAgreedOnlyAfterAllFourAgrees() throws Exception {
        Menu_Law law = openMenuLaw();
        // Waits for the last section's text, so all four texts are loaded before the loop checks
        // them.
        phone.until(() -> text(law, TEXTS[3]).equals(server.store.cus.get(3)));
        int[] agrees = {R.id.yak_agree, R.id.law_agree, R.id.handle_agree, R.id.push_agree};
        for (int i = 0; i < 4; i++) {
            assertEquals(server.store.cus.get(i), text(law, TEXTS[i]));
            assertFalse(law.isFinishing());
            // Each agree button is disabled once clicked, so it counts only once; the screen keeps
            // running until the fourth agree.
            law.findViewById(agrees[i]).performClick();
            assertFalse(law.findViewById(agrees[i]).isEnabled());
        }
        assertTrue(law.isFinishing());
        // 4001 is the agreed result code, and 4002 in the tests below is the refused one.
        assertEquals(4001, shadowOf(law).getResultCode());
    }

    @Test
    public void menuLawClosesItsLoadingDialogWhenTheTextsFail() throws Exception {
        // An empty reply to getCusList makes the text load fail; the loading dialog must still
        // close and the first section shows the fixed message.
        server.store.emptyReplies.add("getCusList");
        Menu_Law law = openMenuLaw();
        phone.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("약관 내용을 불러오지 못했습니다. 잠시 후 다시 시도해 주세요.", text(law, TEXTS[0]));
    }

    @Test
    public void menuLawGivesRefusedOnCancelOrBack() throws Exception {
        Menu_Law law = openMenuLaw();
        law.findViewById(R.id.handle_cancel).performClick();
        assertTrue(law.isFinishing());
        assertEquals(4002, shadowOf(law).getResultCode());
        // Waits for main to be current again, because openMenuLaw reuses it as the caller.
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);

        Menu_Law again = openMenuLaw();
        // Only a key-down event is dispatched, and that alone finishes the screen with the refused
        // code.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        assertEquals(4002, shadowOf(again).getResultCode());
    }

    @Test
    public void noticeListAdapterShowsTitleDayAndArticleBeneath() throws Exception {
        // A bare Activity hosts the adapter, so it is tested apart from the notice screen.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<HashMap<Object, Object>> rows = new ArrayList<>();
        for (Object n : list(server.store.pages.getJSONArray("notices"))) {
            JSONObject notice = (JSONObject) n;
            HashMap<Object, Object> row = new HashMap<>();
            row.put("title", notice.getString("title"));
            // A time is added to each date, and the asserts below expect the adapter to show only
            // the day part.
            row.put("date", notice.getString("date") + " 10:30:00");
            row.put("article", notice.getString("article"));
            rows.add(row);
        }
        ExpandableListView list = new ExpandableListView(screen);
        screen.setContentView(list);
        list.setAdapter(new Helper_NoticeList(screen, rows));
        // Expanding group 1 adds its article as a child row directly under it.
        list.expandGroup(1);
        // Measure and layout have to run before the ExpandableListView creates any child views,
        // which getChildAt then reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Expected rows: the group 0 header, the group 1 header, then the article of group 1 as
        // the third child.
        assertEquals(3, list.getChildCount());
        assertEquals("서비스 오픈 안내", text(list.getChildAt(0), R.id.notice_title));
        assertEquals("2024-03-01", text(list.getChildAt(0), R.id.notice_date));
        assertEquals("2024-03-15", text(list.getChildAt(1), R.id.notice_date));
        assertEquals(rows.get(1).get("article"), ((TextView) list.getChildAt(2)).getText().toString());
    }

    @Test
    public void pushOkOpensItsTargetByType() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Each case holds the push type, its target URL and the Intent action that pressing OK
        // should start.
        String[][] cases = {{"app", "market://details?id=x", Intent.ACTION_VIEW}, {"url", "http://example.com/e", Intent.ACTION_VIEW},
                {"call", "tel:0212345678", Intent.ACTION_CALL}, {"dial", "tel:0212345678", Intent.ACTION_DIAL}};
        for (String[] c : cases) {
            Intent opened = pushOk(screen, c[0], c[1]);
            // The push type serves as the assertion message, so a failure names the case.
            assertEquals(c[0], c[2], opened.getAction());
            assertEquals(Uri.parse(c[1]), opened.getData());
        }
        // The notice type starts Activi_IntroLoading by component, with no URL.
        assertEquals(Activi_IntroLoading.class.getName(), pushOk(screen, "notice", "").getComponent().getClassName());
    }

    @Test
    public void pushCancelClosesAndItsPictureComesFromTheServer() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Serves a 3 by 2 PNG; the returned path, added after IMAGE_URL, is the address the popup
        // loads.
        String path = server.store.putFile("upload/push", "png", png(), "image/png");
        Popup_Push push = new Popup_Push(screen, "이벤트", "이벤트 안내", "", "url", Global_Data.IMAGE_URL + path, "http://example.com/e");
        push.show();
        ImageView picture = push.findViewById(R.id.push_img);
        // The picture arrives asynchronously, so the test waits for a drawable before it checks
        // the width.
        phone.until(() -> picture.getDrawable() != null);
        // A width of 3 matches png(), which shows that the bitmap came from the served file.
        assertEquals(3, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // Drains any activity already recorded for this screen, so the assertNull below sees only
        // what cancel started.
        shadowOf(screen).getNextStartedActivity();
        push.findViewById(R.id.push_cancel).performClick();
        assertFalse(push.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    private <T extends Activity> T fromDrawer(Acto_ActionBarTabPage main, int row, Class<T> screen) throws InterruptedException {
        // Taps top_menu first to open the drawer, then the row; main must be the screen that holds
        // both views.
        main.findViewById(R.id.top_menu).performClick();
        main.findViewById(row).performClick();
        // Waits until Phone reports a current activity of the requested class, then returns it
        // cast.
        phone.until(() -> screen.isInstance(phone.current()));
        return screen.cast(phone.current());
    }

    private void back(Activity page, Activity main) throws InterruptedException {
        page.findViewById(R.id.close_btn).performClick();
        phone.until(() -> phone.current() == main);
    }

    private static String profileOf(Store.Member m) {
        // Joins the profile fields with slashes, so one equality check covers all five.
        return m.username + "/" + m.introduce + "/" + m.location + "/" + m.interest + "/" + m.profile;
    }

    private Activi_SetAlarm openAlarm() throws InterruptedException {
        // Set before opening, so the wait below on the checked call switch shows that the screen
        // has read the member's settings.
        minsu.susincall = "1";
        Activi_SetAlarm alarm = fromDrawer(AppRun.openMainAs(phone, "minsu01"), R.id.more_alarm, Activi_SetAlarm.class);
        phone.until(() -> ((Switch) alarm.findViewById(R.id.alarm_call)).isChecked());
        return alarm;
    }

    private Menu_Law openMenuLaw() throws InterruptedException {
        // Reuses main when it is already current, as in menuLawGivesRefusedOnCancelOrBack;
        // otherwise it opens main logged in as minsu01.
        Activity caller = phone.current() instanceof Acto_ActionBarTabPage ? phone.current() : AppRun.openMainAs(phone, "minsu01");
        // Started for a result, so that the result codes set by Menu_Law can be read from its
        // shadow.
        caller.startActivityForResult(new Intent(caller, Menu_Law.class), 7);
        phone.until(() -> phone.current() instanceof Menu_Law);
        return (Menu_Law) phone.current();
    }

    /** The URL the page's WebView loaded, which must be the expected page under IMAGE_URL. */
    private static String servedPage(WebView web, String page) {
        // getLastLoadedUrl gives only the most recent load, so a later load on the same WebView
        // would replace it.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(Global_Data.IMAGE_URL + page, url);
        return url;
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body as UTF-8; try-with-resources closes the stream even when the read
        // fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsResult jsResult() {
        // The no-op receiver means the result is only recorded, for getResult to read.
        return new JsResult(r -> { });
    }

    private static void pressInDialog(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each JS dialog must carry the fixed title 알림 as well as the page's message.
        assertEquals("알림", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling the main looper lets the click's queued work run before the caller reads the
        // JsResult.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent pushOk(Activity screen, String type, String url) {
        // The image argument is empty, so only type and url decide what pressing OK starts.
        Dialog push = new Popup_Push(screen, "알림", "새 소식", "", type, "", url);
        push.show();
        push.findViewById(R.id.push_ok).performClick();
        assertFalse(push.isShowing());
        // Returns the next Intent the screen started, or null if OK started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3 by 2 RGB image, encoded in memory as PNG for putFile.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static ArrayList<Object> list(JSONArray a) throws Exception {
        ArrayList<Object> out = new ArrayList<>();
        // Copies the JSONArray element by element so that tests can use for-each on it.
        for (int i = 0; i < a.length(); i++) out.add(a.get(i));
        return out;
    }

    private static String text(Object root, int id) {
        // Accepts either an Activity or a View as the search root; a view that is not a TextView
        // fails the cast.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static android.content.SharedPreferences prefs() {
        // The same default preferences of the Robolectric application in which the alarm test
        // expects alarm_chat and alarm_push to be written.
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }
}

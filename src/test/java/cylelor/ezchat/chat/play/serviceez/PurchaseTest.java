package cylelor.ezchat.chat.play.serviceez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import cylelor.ezchat.chat.play.serviceez.activi.Activi_PhotoBoardDetail;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PhotoBoardWrite;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_SocketChatScreen;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_InappOnce;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_NoticeChatIntro;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Phone;
import standin.StandInServer;
import standin.Store;

/** The one-time purchase: the bill page in its popup, the store's billing, and the server's grant. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private StandInServer server;
    private final Phone phone = new Phone();
    /**
     * The seeded `minsu01` record, kept so tests can change its entitlement and read back its
     * status and idx.
     */
    private Store.Member minsu;
    /**
     * Stays null until a helper opens it; `startWritingOverQuota` checks it to open and prepare
     * the text board only once per test.
     */
    private Acto_ActionBarTabPage main;

    @Before
    public void startServer() {
        server = StandInServer.start();
        minsu = server.store.byLogin("minsu01");
    }

    @After
    public void stopServer() {
        StandInServer.stopRunning();
    }

    @Test
    public void overTheDailyQuotaTheBillPageSellsAnItemThatTheStoreLeavesUnpaid() throws Exception {
        Popup_InappOnce popup = writeOverQuota();
        WebView web = popup.findViewById(R.id.payment_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(Global_Data.IMAGE_URL + "page_bill/?action=billpage&useridx=" + minsu.idx + "&appgubun=ezchat", url);
        String page = fetch(url);
        // Every item the server sells must appear both by name and as a `data-item` attribute the
        // page's script reads.
        for (int i = 0; i < server.store.payItems.length(); i++) {
            JSONObject item = server.store.payItems.getJSONObject(i);
            assertTrue(page.contains(item.getString("name")) && page.contains("data-item=\"" + item.getString("item") + "\""));
        }
        assertTrue(page.contains("android.getPaymentItem(item)"));

        // Choosing an item records it in preferences and leaves the purchase screen for the
        // store's billing.
        fromPage(popup, b -> b.getPaymentItem("ezchat_vip_90"));
        phone.until(() -> !(phone.current() instanceof View_InappOnce));
        assertEquals("ezchat_vip_90", prefs().getString("inappitem", ""));
        phone.settle(500, null);
        // The server works on its own thread, so purchases and status are read under the store's
        // lock.
        synchronized (server.store) {
            assertTrue(server.store.purchases.isEmpty());
            // The store never reported a payment, so nothing is granted and the status stays "0".
            assertEquals("0", minsu.status);
        }
    }

    @Test
    public void aPaidPurchaseReachesTheServerWhichGrantsItsStatus() throws Exception {
        Popup_InappOnce popup = writeOverQuota();
        fromPage(popup, b -> b.getPaymentItem("ezchat_vip_30"));
        phone.until(() -> !(phone.current() instanceof View_InappOnce));

        // The productId is the item the bill page saved, so the server receives the same item the
        // member chose.
        Purchase paid = new Purchase(new JSONObject().put("orderId", "GPA.0001").put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("productId", prefs().getString("inappitem", "")).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("purchaseToken", "token-0001").toString(), "signature");
        // Calling the billing listener directly imitates the store reporting a successful payment.
        Global_Data.appContainer.billingDataSource.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(paid));
        // The grant reaches the server asynchronously, so the count is polled under the lock.
        phone.until(() -> {
            synchronized (server.store) {
                return server.store.purchases.size() == 1;
            }
        });
        Store.Purchase p = server.store.purchases.get(0);
        // One joined string checks the item, order id, member idx and the granted status "1"
        // together.
        assertEquals("ezchat_vip_30/GPA.0001/" + minsu.idx + "/1", p.item + "/" + p.orderid + "/" + p.useridx + "/" + minsu.status);

        // With the grant in place, the same over-quota post now succeeds.
        main.findViewById(R.id.et_textboard_commit).performClick();
        phone.until(() -> "작성이 완료 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void closingTheBillPageWithoutAChoiceBillsNothing() throws Exception {
        Popup_InappOnce popup = writeOverQuota();
        // Skip type "0" keeps the popup open.
        fromPage(popup, b -> b.getSkipType("0"));
        assertTrue(popup.isShowing());
        // Skip type "1" closes the bill page and returns to the main screen.
        fromPage(popup, b -> b.getSkipType("1"));
        phone.until(() -> phone.current() == main);
        // The "x" default shows that `inappitem` was written as an empty string, not left unset.
        assertEquals("", prefs().getString("inappitem", "x"));

        popup = writeOverQuota();
        // The second round reuses the same main screen, since `main` is already set, and uses the
        // cancel button instead of the page.
        popup.findViewById(R.id.payment_cancel).performClick();
        phone.until(() -> phone.current() == main);
        assertEquals("", prefs().getString("inappitem", "x"));
    }

    @Test
    public void theBridgeIsIgnoredOnceThePageLeavesTheBillHost() throws Exception {
        Popup_InappOnce popup = writeOverQuota();
        ((WebView) popup.findViewById(R.id.payment_webview)).loadUrl("http://elsewhere.example/bill");
        // Once the WebView has moved to another host, the bridge call must not record an item or
        // close the popup.
        fromPage(popup, b -> b.getPaymentItem("ezchat_vip_30"));
        assertTrue(popup.isShowing());
        assertEquals("", prefs().getString("inappitem", "x"));
    }

    @Test
    public void withoutThePaymentKeyTheErrorDialogShows() throws Exception {
        // With no payment key served, the purchase screen cannot start billing.
        server.store.paymentKey = "";
        Global_Data.correctFlag = false; // a fresh process: no earlier start has set it
        startWritingOverQuota();
        // Both the purchase screen and an alert are required, so the error comes from that screen.
        phone.until(() -> phone.current() instanceof View_InappOnce && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("에러가 발생했습니다.", shadowOf(error).getMessage().toString());
        // The bill popup must not open on top of the error.
        assertFalse(ShadowDialog.getLatestDialog() instanceof Popup_InappOnce);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.until(() -> phone.current() == main);
    }

    @Test
    public void overTheQuotaThePhotoBoardsPostAndCommentOpenTheBillPopup() throws Exception {
        fillQuota();
        main = AppRun.openMainAs(phone, "minsu01");
        // The photo board is used here, not the text board, so `main` is opened directly rather
        // than through `writeOverQuota`.
        main.findViewById(R.id.board_write).performClick();
        phone.until(() -> phone.current() instanceof Activi_PhotoBoardWrite);
        Activity write = phone.current();
        ((EditText) write.findViewById(R.id.et_boardtitle)).setText("주말 산책");
        ((EditText) write.findViewById(R.id.et_boardarticle)).setText("공원에 다녀왔어요");
        // The post is over the quota filled above, so submitting it opens the bill popup.
        write.findViewById(R.id.write_ok).performClick();
        // Cancelling returns to the unsaved write screen, which is then closed so the post detail
        // can be reached.
        billPopup().findViewById(R.id.payment_cancel).performClick();
        phone.until(() -> phone.current() == write);
        write.finish();

        Activi_PhotoBoardDetail detail = openPost();
        ((EditText) detail.findViewById(R.id.et_comment)).setText("멋진 사진이네요");
        // A comment counts against the same quota, so it opens the bill popup too.
        detail.findViewById(R.id.btn_comment).performClick();
        billPopup();
    }

    @Test
    public void aMemberNotEntitledToChatIsOfferedTheBillPageFromThePost() throws Exception {
        // Without chat entitlement, the chat button on a post offers the bill page instead of a
        // room.
        minsu.chatEntitled = false;
        main = AppRun.openMainAs(phone, "minsu01");
        Activi_PhotoBoardDetail detail = openPost();
        // The chat button appears only after the post's author loads, so the test waits for it
        // before tapping.
        phone.until(() -> detail.findViewById(R.id.buser_chat).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.buser_chat).performClick();
        billPopup();
    }

    @Test
    public void afterTheFreeMessagesTheChatOffersTheBillPageForThePartner() throws Exception {
        main = AppRun.openMainAs(phone, "minsu01");
        Activi_PhotoBoardDetail detail = openPost();
        phone.until(() -> detail.findViewById(R.id.buser_chat).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.buser_chat).performClick();
        phone.until(() -> phone.current() instanceof Popup_NoticeChatIntro);
        phone.current().findViewById(R.id.chat_notice_ok).performClick();
        phone.until(() -> phone.current() instanceof Activi_SocketChatScreen);
        Activity chat = phone.current();
        // Four messages are sent, and the screen must still be the chat before each one.
        for (int i = 0; i < 4; i++) {
            assertEquals(chat, phone.current());
            ((EditText) chat.findViewById(R.id.message)).setText("안녕하세요 " + i);
            chat.findViewById(R.id.sendMessageButton).performClick();
            phone.settle(300, null);
        }
        // After the free messages the next step is the bill popup.
        billPopup();
        // The partner's idx, here the author of the newest post, is saved as `mid` for the
        // purchase.
        assertEquals(server.store.byLogin("soyeon04").idx, prefs().getString("mid", ""));
    }

    // ---------------------------------------------------------------- helpers

    private void fillQuota() {
        synchronized (server.store) {
            // Each added post belongs to `minsu01`, filling exactly `boardQuota` so the next post
            // is over the limit.
            for (int i = 0; i < server.store.boardQuota; i++) server.store.addPost(minsu.idx, true, "", "오늘의 글 " + i, "", "", "0");
        }
    }

    /** The newest photo post, by another member. */
    private Activi_PhotoBoardDetail openPost() throws Exception {
        phone.until(() -> ((GridView) main.findViewById(R.id.list_board)).getCount() > 0);
        GridView board = main.findViewById(R.id.list_board);
        // The first child is passed as the clicked view so the grid's item handler gets a real
        // cell at position 0.
        board.performItemClick(board.getChildAt(0), 0, 0);
        phone.until(() -> phone.current() instanceof Activi_PhotoBoardDetail);
        return (Activi_PhotoBoardDetail) phone.current();
    }

    private Popup_InappOnce billPopup() throws Exception {
        // The popup counts only once it is showing over the purchase screen, not merely created.
        phone.until(() -> phone.current() instanceof View_InappOnce && ShadowDialog.getLatestDialog() instanceof Popup_InappOnce
                && ShadowDialog.getLatestDialog().isShowing());
        return (Popup_InappOnce) ShadowDialog.getLatestDialog();
    }

    /** The member has used the day's posts; writing on the text board opens the bill popup. */
    private Popup_InappOnce writeOverQuota() throws Exception {
        startWritingOverQuota();
        return billPopup();
    }

    private void startWritingOverQuota() throws Exception {
        // On the first call this fills the quota, logs in and types the post; later calls in the
        // same test only submit again.
        if (main == null) {
            fillQuota();
            main = AppRun.openMainAs(phone, "minsu01");
            main.findViewById(R.id.talk_write).performClick();
            ((EditText) main.findViewById(R.id.et_textboard_article)).setText("하루 한 줄 더");
        }
        // Submitting while over the quota is what opens the bill popup.
        main.findViewById(R.id.et_textboard_commit).performClick();
    }

    private interface PageCall {
        void call(Popup_InappOnce.AndroidBridge bridge);
    }

    /** Calls the popup's "android" bridge as the page's script does, from the WebView's own thread. */
    private void fromPage(Popup_InappOnce popup, PageCall call) throws Exception {
        Popup_InappOnce.AndroidBridge bridge = (Popup_InappOnce.AndroidBridge) shadowOf((WebView) popup.findViewById(R.id.payment_webview))
                .getJavascriptInterface("android");
        // A separate thread stands in for the page's script thread, since the bridge methods are
        // called from there rather than the main thread.
        Thread page = new Thread(() -> call.call(bridge));
        page.start();
        // Joining makes the bridge call finish before the test continues.
        page.join();
        // Idling the main looper then runs any UI work the bridge posted, such as closing the
        // popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The bill page is decoded as UTF-8 so its item names compare equal to the store's
            // strings.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}

/*
 * Drives the app's chat screens end to end under Robolectric against a server started for each
 * test, checking both the app's views and the server's Store. Each test seeds rooms or local rows,
 * opens the room list through the main page, then acts by clicks, broadcasts or activity results.
 * A second socket.io client, connected by join, records relay events in heard so the partner's
 * side can be asserted. The helpers share room, chat, partner and partnerIdx: enter sets room and
 * chat, join reads room.roomnum and so must follow enter or roomFor, and partnerSays needs both.
 * Waits go through phone.until or phone.settle.
 */
package cylelor.ezchat.chat.play.serviceez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.activi.Activi_ChatList;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_ImageInDetail;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_SocketChatScreen;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.outsidetool.LocalStorageHandler;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_CallRequest;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_CallResponse;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_ChatRecord;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_ChatReport;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_NoticeChatIntro;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import host.MediaStoreStandIn;
import host.MicrophoneRecorder;
import host.Phone;
import standin.StandInServer;
import standin.Store;

/** The room list and a room: live messages with a partner on the relay, photos, voice clips, calls, report, block, leave. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Started fresh before each test; store is its live state, which tests change directly to make
     * the server accept or refuse the app's calls.
     */
    private StandInServer server;
    private Store store;
    /**
     * Tracks the current activity and the intents sent outside the app; stopServer closes whatever
     * the test left open.
     */
    private final Phone phone = new Phone();
    private MediaStoreStandIn media;
    /**
     * Set either by store.roomFor in a test or by enter; join and partnerSays read its roomnum.
     */
    private Store.Room room;
    private Acto_ActionBarTabPage main;
    private Activi_SocketChatScreen chat;
    /**
     * Stays null unless join ran, which is why stopServer checks it before closing.
     */
    private Socket partner;
    /**
     * The member the partner client speaks as; partnerSays sends it as "user" and looks up the
     * other member through room.partner.
     */
    private String partnerIdx;
    /** What the partner's client heard: "receive:<user>:<msg>", "join:<n>", "leave room:<n>". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() {
        // The Store is taken from the running server, so changes made in a test are what the app's
        // requests see.
        server = StandInServer.start();
        store = server.store;
        // Emptied so that entering a room goes straight to the chat; only the notice test restores
        // it from store.data.
        store.roomment = "";
        // Lets gallery picks and camera output Uris resolve to bytes the test writes.
        media = MediaStoreStandIn.install();
    }

    @After
    public void stopServer() {
        // The partner socket is closed before the app and the server, so it does not outlive the
        // relay it joined.
        if (partner != null) partner.close();
        MembersTest.closeApp(phone);
        StandInServer.stopRunning();
    }

    // ---- the room list

    @Test
    public void roomListShowsPartnerLastMessageAndUnreadCountAndOpensTheRoom() throws Exception {
        // Local rows with a last column of "0" count as unread; two such rows give the unread
        // badge "2".
        room = store.roomFor("000001", "000002");
        local().insert("000002", room.roomnum, "첫 인사", "2024-03-01 10:00:00", "0");
        // The newest row is a photo link, so the list shows a label for it instead of the URL.
        local().insert("000002", room.roomnum, "photo://http://x/1.jpeg", "2024-03-01 10:01:00", "0");
        ListView rooms = openRooms("minsu01");
        phone.until(() -> rooms.getChildCount() == 1);
        View row = rooms.getChildAt(0);
        assertEquals("지영", text(row.findViewById(R.id.chatlist_name)));
        assertEquals("사진", text(row.findViewById(R.id.chatlist_message)));
        assertEquals("2", text(row.findViewById(R.id.chatlist_unread)));

        rooms.performItemClick(null, 0, 0);
        phone.until(() -> phone.current() instanceof Activi_SocketChatScreen);
        assertEquals("지영", text(phone.current().findViewById(R.id.text_top)));
        // Opening the room marks its rows read for member 000001, bringing the unread count to 0.
        assertEquals(0, local().getCountUnread(room.roomnum, "000001"));
    }

    @Test
    public void leavingARoomFromTheListRemovesItAndSaysWhenItFails() throws Exception {
        room = store.roomFor("000001", "000002");
        Store.Room other = store.roomFor("000001", "000004");
        local().insert("000002", room.roomnum, "안녕", "2024-03-01 10:00:00", "1");
        ListView rooms = openRooms("minsu01");
        phone.until(() -> rooms.getCount() == 2);
        // The row is found by roomnum rather than position, because two rooms are listed in the
        // server's order.
        rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, rowOf(rooms, room.roomnum), 0);
        button(AlertDialog.BUTTON_POSITIVE);
        phone.until(() -> rooms.getCount() == 1);
        assertEquals("나가기가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        // The server records the leaver, and the room's local rows are deleted.
        assertTrue(room.left.contains("000001"));
        assertFalse(local().get(room.roomnum).moveToFirst());

        // With the other room gone from the server, leaving it fails; the list keeps its one row
        // and a failure toast shows.
        store.rooms.remove(other.roomnum);
        rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, 0, 0);
        button(AlertDialog.BUTTON_POSITIVE);
        phone.until(() -> "나가기가 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rooms.getCount());
    }

    @Test
    public void noRoomsShowsItsTextAndTheListFollowsItsBroadcasts() throws Exception {
        ListView rooms = openRooms("minsu01");
        View none = phone.current().findViewById(R.id.chatlist_none);
        // With no rooms, the empty text becomes visible once the first load ends.
        phone.until(() -> none.getVisibility() == View.VISIBLE);

        room = store.roomFor("000001", "000002");
        // The refresh broadcast, named with the package prefix, re-fetches rooms from the server,
        // so the newly created room appears and the empty text hides.
        phone.current().sendBroadcast(new Intent(main.getPackageName() + ".chatlist.refresh"));
        phone.until(() -> rooms.getCount() == 1 && none.getVisibility() == View.GONE);

        local().insert("000002", room.roomnum, "새 메시지", "2024-03-01 10:00:00", "0");
        // The update broadcast rereads local rows; there is no view condition to wait for, so a
        // fixed settle follows.
        phone.current().sendBroadcast(new Intent(main.getPackageName() + ".chatlist.update"));
        phone.settle(200, null);
        assertEquals("새 메시지", text(rooms.getChildAt(0).findViewById(R.id.chatlist_message)));
    }

    @Test
    public void aPullToRefreshThatCannotReachTheServerStopsSpinning() throws Exception {
        room = store.roomFor("000001", "000002");
        ListView rooms = openRooms("minsu01");
        phone.until(() -> rooms.getCount() == 1);
        // The server stops only after the list has loaded, so the pull fails; the spinner must
        // still stop and the loaded row stay.
        StandInServer.stopRunning();
        SwipeRefreshLayout swipe = phone.current().findViewById(R.id.swipe_refresh_layout);
        AppRun.pull(swipe);
        phone.until(() -> !swipe.isRefreshing());
        assertEquals(1, rooms.getCount());
    }

    @Test
    public void aRoomWithAWithdrawnPartnerCannotBeOpened() throws Exception {
        room = store.roomFor("000001", "000002");
        // Status "99" on the partner blocks opening: a toast shows and the list stays current.
        store.byLogin("jiyoung02").status = "99";
        ListView rooms = openRooms("minsu01");
        phone.until(() -> rooms.getCount() == 1);
        rooms.performItemClick(null, 0, 0);
        assertEquals("채팅을 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        phone.settle(200, null);
        assertTrue(phone.current() instanceof Activi_ChatList);
    }

    // ---- live chat

    @Test
    public void messagesTravelBetweenTwoClientsOnTheRelayAndAreStoredRead() throws Exception {
        room = store.roomFor("000001", "000002");
        // Sent over HTTP before entry, so the server stores it and delivers it when the room
        // opens, then marks it read.
        new HttpRequestResponse().sendChat("000002", "000001", "먼저 보낸 말", room.roomnum);
        enter("minsu01");
        phone.until(() -> bubbles().contains("먼저 보낸 말"));
        phone.until(() -> room.messages.get(0).read);

        join("000002");
        say("안녕하세요");
        // Once the partner has joined, messages travel over the relay; "receive:000001:" means the
        // partner heard member 000001.
        phone.until(() -> heard.contains("receive:000001:안녕하세요"));
        partnerSays("반가워요");
        phone.until(() -> bubbles().contains("반가워요"));

        List<String> rows = new ArrayList<>();
        // Columns 2, 3 and 5 of the local row are read as sender, text and read flag; all three
        // rows, own message included, end up read.
        for (Cursor c = local().get(room.roomnum); c.moveToNext(); ) rows.add(c.getString(2) + ":" + c.getString(3) + ":" + c.getString(5));
        assertEquals(List.of("000002:먼저 보낸 말:1", "000001:안녕하세요:1", "000002:반가워요:1"), rows);
        // Only the HTTP message is kept on the server; messages exchanged while both clients are
        // in the room are not stored there.
        assertEquals(1, room.messages.size());
    }

    @Test
    public void messagesToAnAbsentPartnerAreKeptOnTheServerUntilTheyJoin() throws Exception {
        enter("minsu01");
        say("안 계세요?");
        // With no partner client joined, the message is kept on the server and the read-state mark
        // stays visible.
        phone.until(() -> room.messages.size() == 1);
        assertEquals("안 계세요?", room.messages.get(0).text);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.send_readState).getVisibility());

        join("000002");
        phone.until(() -> heard.contains("receive:000001:안 계세요?"));
        // Joining delivers the kept message, and the app hides the read-state mark.
        phone.until(() -> chat.findViewById(R.id.send_readState).getVisibility() == View.GONE);
    }

    @Test
    public void aMemberWithoutStatusOneGetsThePurchaseScreenAfterTheFreeCount() throws Exception {
        enter("minsu01");
        ((EditText) chat.findViewById(R.id.message)).setText("가".repeat(100));
        assertEquals("글자수 100자 제한입니다.", ShadowToast.getTextOfLatestToast());
        // Three messages go through; the fourth click opens the purchase screen for partner 000002
        // and the server still holds three.
        for (int i = 1; i <= 3; i++) say("말 " + i);
        phone.until(() -> room.messages.size() == 3);
        ((EditText) chat.findViewById(R.id.message)).setText("넷째");
        chat.findViewById(R.id.sendMessageButton).performClick();
        phone.until(() -> phone.current() instanceof View_InappOnce);
        assertEquals("000002", phone.current().getIntent().getStringExtra("mid"));
        assertEquals(3, room.messages.size());
    }

    @Test
    public void aMessageTheServerRefusesIsReported() throws Exception {
        enter("minsu01");
        // This block entry makes the server refuse the send, so the app shows the cannot-be-sent
        // string and nothing is stored.
        store.blocks.add("000002>000001");
        say("들리세요?");
        phone.until(() -> main.getString(R.string.message_cannot_be_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(room.messages.isEmpty());
    }

    @Test
    public void rowsReusedWhileScrollingShowTheirOwnMessageAndHoldOnePlayerEach() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Counts every MediaPlayer the screen creates while scrolling; the end check requires no
        // more players than distinct row views.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        room = store.roomFor("000001", "000002");
        local().insert("000002", room.roomnum, "https://example.com/", "2024-03-01 10:00:00", "1");
        local().insert("000002", room.roomnum, "010-1234-5678", "2024-03-01 10:00:00", "1");
        // Thirty alternating photo and voice rows below a link row and a phone-number row make the
        // list long enough for rows to be reused.
        for (int i = 0; i < 30; i++) {
            local().insert("000002", room.roomnum, i % 2 == 0 ? "photo://" + Global_Data.IMAGE_URL + "none.jpeg"
                    : "record://" + Global_Data.IMAGE_URL + "none.m4a&time=3", "2024-03-01 10:00:00", "1");
        }
        enter("minsu01");
        ListView list = chat.findViewById(R.id.chatContainer);
        phone.until(() -> list.getChildCount() > 1);
        // An identity set, so each distinct row View object is counted once whatever its equals
        // does.
        Set<View> rows = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int pass = 0; pass < 2; pass++) {
            for (int dy : new int[] {-40, 40}) {
                // Scrolls in 40-pixel steps, at most 500, while the list can still move that way;
                // two passes cover both directions twice.
                for (int i = 0; i < 500 && list.canScrollList(dy); i++) {
                    list.scrollListBy(dy);
                    for (int c = 0; c < list.getChildCount(); c++) rows.add(list.getChildAt(c));
                }
                // After scrolling up, the two text rows at the top must show their own text and
                // not content left from a reused photo or voice row.
                if (dy < 0) assertTrue(bubbles().containsAll(List.of("https://example.com/", "010-1234-5678")));
            }
        }
        assertTrue(players.size() + " players for " + rows.size() + " rows", players.size() <= rows.size());
    }

    // ---- photos and voice clips

    @Test
    public void aPhotoFromTheGalleryIsCroppedUploadedAndShownToBoth() throws Exception {
        enter("minsu01");
        join("000002");
        // A 60x40 JPEG; the square crop keeps the smaller side, so the uploaded image must be
        // 40x40.
        Uri picture = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", AppRun.jpeg(60, 40));
        choosePhotoFrom(0);
        // Feeds the pick result back as if the gallery had returned the picture.
        shadowOf(chat).receiveResult(asked(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(picture));
        String url = heardAfter("receive:000001:photo://");
        BufferedImage sent = ImageIO.read(new URL(url));
        assertEquals(40, sent.getWidth());
        assertEquals(40, sent.getHeight());

        ImageView bubble = chat.findViewById(R.id.send_messageImage);
        phone.until(() -> bubble.getVisibility() == View.VISIBLE);
        assertEquals(40, ((BitmapDrawable) bubble.getDrawable()).getBitmap().getWidth());
        // Tapping the sent image opens the detail screen with the same URL.
        bubble.performClick();
        phone.until(() -> phone.current() instanceof Activi_ImageInDetail);
        assertEquals(url, phone.current().getIntent().getStringExtra("imgurl"));
    }

    @Test
    public void aPhotoFromTheCameraGoesTheSameWay() throws Exception {
        ComponentName camera = new ComponentName("phone.camera", "phone.camera.Capture");
        // Registers an activity with an IMAGE_CAPTURE filter so the camera intent has something to
        // resolve to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        enter("minsu01");
        choosePhotoFrom(1);
        Intent shot = asked(MediaStore.ACTION_IMAGE_CAPTURE);
        // The app chooses the output Uri itself; the test writes a 30x50 JPEG there and returns
        // RESULT_OK with no data, so the app must read the Uri it chose.
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        media.write(output, AppRun.jpeg(30, 50));
        shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, null);
        phone.until(() -> room.messages.size() == 1);
        // The uploaded photo is announced under the server's chat upload path.
        assertTrue(room.messages.get(0).text.startsWith("photo://" + Global_Data.IMAGE_URL + "upload/chat/"));
    }

    @Test
    @Config(shadows = MicrophoneRecorder.class)
    public void aVoiceClipIsRecordedUploadedAndPlayed() throws Exception {
        enter("minsu01");
        join("000002");
        Popup_ChatRecord recorder = openRecorder();
        recorder.findViewById(R.id.record_btn).performClick();
        TextView time = recorder.findViewById(R.id.record_time_text);
        // Waiting for "00:01" before stopping makes the clip one second long, which the message
        // carries as "&time=1".
        phone.until(() -> time.getText().toString().equals("00:01"));
        recorder.findViewById(R.id.record_btn).performClick();
        recorder.findViewById(R.id.record_send_btn).performClick();

        String[] clip = heardAfter("receive:000001:record://").split("&time=");
        assertEquals("1", clip[1]);
        try (InputStream in = new URL(clip[0]).openStream()) {
            // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type, so this checks the uploaded
            // clip is an MP4 container.
            assertEquals("ftyp", new String(in.readAllBytes(), 4, 4, "US-ASCII"));
        }

        // Gives the clip's URL a 1000 ms duration so ShadowMediaPlayer can prepare and finish it;
        // the play button's tag goes to "play" and back to "stop".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip[0]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        phone.until(() -> chat.findViewById(R.id.send_voiceBtn) != null && chat.findViewById(R.id.send_voiceBtn).isShown());
        ImageView play = chat.findViewById(R.id.send_voiceBtn);
        assertEquals("00:01", text(chat.findViewById(R.id.send_voiceMax)));
        play.performClick();
        assertEquals("play", play.getTag());
        phone.until(() -> "stop".equals(play.getTag()));
    }

    @Test
    @Config(shadows = MicrophoneRecorder.class)
    public void recordingAgainStartsOneClockAfresh() throws Exception {
        enter("minsu01");
        Popup_ChatRecord recorder = openRecorder();
        View button = recorder.findViewById(R.id.record_btn);
        TextView time = recorder.findViewById(R.id.record_time_text);
        button.performClick();
        phone.until(() -> time.getText().toString().equals("00:01"));
        button.performClick();
        // The second click stops and the third starts again, so the clock restarts at "00:00".
        button.performClick();
        long restarted = System.currentTimeMillis();
        phone.until(() -> time.getText().toString().equals("00:00"));
        phone.until(() -> time.getText().toString().equals("00:02"));
        // Reaching "00:02" must take at least 1.5 s from the restart; a second clock still ticking
        // from the first take would reach it sooner.
        assertTrue(System.currentTimeMillis() - restarted >= 1500);
        button.performClick();
        recorder.findViewById(R.id.record_send_btn).performClick();
        phone.until(() -> room.messages.size() == 1);
        // Only the second take is sent, and its length is two seconds.
        assertTrue(room.messages.get(0).text.endsWith("&time=2"));
    }

    @Test
    public void aClipWithNothingRecordedIsNotSent() throws Exception {
        enter("minsu01");
        Popup_ChatRecord recorder = openRecorder();
        // Without the recorder shadow, starting and stopping at once leaves nothing to upload;
        // sending fails, the popup stays and nothing is stored.
        recorder.findViewById(R.id.record_btn).performClick();
        recorder.findViewById(R.id.record_btn).performClick();
        recorder.findViewById(R.id.record_send_btn).performClick();
        phone.until(() -> "전송에 실패했습니다. 다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(phone.current() instanceof Popup_ChatRecord);
        assertTrue(room.messages.isEmpty());
    }

    // ---- report, block, leave, notice

    @Test
    public void reportingThePartnerClosesTheRoomForTheReporter() throws Exception {
        enter("minsu01");
        local().insert("000002", room.roomnum, "이상한 말", "2024-03-01 10:00:00", "1");
        chat.findViewById(R.id.chat_ic_report).performClick();
        phone.until(() -> phone.current() instanceof Popup_ChatReport);
        ((RadioButton) phone.current().findViewById(R.id.cb_report_4)).setChecked(true);
        phone.current().findViewById(R.id.report_ok).performClick();
        phone.until(() -> phone.current() instanceof Activi_ChatList);
        assertEquals("신고가 완료 되었습니다.", ShadowToast.getTextOfLatestToast());
        Store.Report r = store.reports.get(0);
        // The report records kind "chat", the room, the partner as target and the chosen reason.
        assertEquals(List.of("chat", room.roomnum, "000002", "사기/금전 요구"), List.of(r.kind, r.roomnum, r.target, r.reason));
        // Reporting deletes the room's local rows, and the list that opens is empty.
        assertFalse(local().get(room.roomnum).moveToFirst());
        phone.until(() -> phone.current().findViewById(R.id.chatlist_none).getVisibility() == View.VISIBLE);
    }

    @Test
    public void blockingThePartnerEndsTheirChat() throws Exception {
        enter("minsu01");
        chat.findViewById(R.id.chat_ic_block).performClick();
        // The block dialog's message comes from the blockment string.
        assertEquals(main.getString(R.string.blockment), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        phone.until(() -> phone.current() instanceof Activi_ChatList);
        assertEquals("차단이 완료 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(store.blocked("000001", "000002"));
        // After the block, the server refuses the partner's HTTP send and any new chat between the
        // two.
        assertTrue(new HttpRequestResponse().sendChat("000002", "000001", "왜요?", room.roomnum).contains("fail"));
        assertTrue(new HttpRequestResponse().createChat("000002", "000001", "F").contains("black"));
    }

    @Test
    public void leavingTheRoomTellsThePartner() throws Exception {
        enter("minsu01");
        join("000002");
        chat.findViewById(R.id.outbtn).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        phone.until(() -> phone.current() instanceof Activi_ChatList);
        assertEquals("나가기가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        // Leaving sends a marker message to the partner, and the relay reports one member left in
        // the room.
        phone.until(() -> heard.contains("receive:000001:@#outchatroom@#") && heard.contains("leave room:1"));
        assertTrue(room.left.contains("000001"));
        phone.until(() -> phone.current().findViewById(R.id.chatlist_none).getVisibility() == View.VISIBLE);
    }

    @Test
    public void blockReportAndLeaveSayWhenTheServerRefuses() throws Exception {
        enter("minsu01");
        // With no rooms and no partner on the server, block, leave and report all fail.
        store.rooms.clear();
        store.members.remove("000002");
        chat.findViewById(R.id.chat_ic_block).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        phone.until(() -> "차단이 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        chat.findViewById(R.id.outbtn).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        // showedToast checks any toast shown so far, not only the latest.
        phone.until(() -> ShadowToast.showedToast("나가기가 실패하였습니다."));
        chat.findViewById(R.id.chat_ic_report).performClick();
        phone.until(() -> phone.current() instanceof Popup_ChatReport);
        ((RadioButton) phone.current().findViewById(R.id.cb_report_1)).setChecked(true);
        phone.current().findViewById(R.id.report_ok).performClick();
        phone.until(() -> "신고가 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // None of the failed actions left a report or block on the server.
        assertTrue(store.reports.isEmpty() && store.blocks.isEmpty());
    }

    @Test
    public void theRoomNoticeShowsOnTheFirstEntryOnly() throws Exception {
        // Restores the notice text so the first entry shows the notice popup.
        store.roomment = store.data.optString("roomment");
        room = store.roomFor("000001", "000002");
        ListView rooms = openRooms("minsu01");
        phone.until(() -> rooms.getCount() == 1);
        rooms.performItemClick(null, 0, 0);
        phone.until(() -> phone.current() instanceof Popup_NoticeChatIntro);
        // The popup shows the notice with each "<br>" turned into a newline.
        assertEquals(store.roomment.replace("<br>", "\n"), text(phone.current().findViewById(R.id.tv_notice_chat)));
        phone.current().findViewById(R.id.chat_notice_ok).performClick();
        phone.until(() -> phone.current() instanceof Activi_SocketChatScreen);
        chat = (Activi_SocketChatScreen) phone.current();
        // One message is sent before going back; the second entry must open the chat directly.
        say("처음 인사");
        chat.findViewById(R.id.chatBack).performClick();
        phone.until(() -> phone.current() instanceof Activi_ChatList);
        rooms.performItemClick(null, 0, 0);
        phone.until(() -> phone.current() instanceof Activi_SocketChatScreen);
        // The fixed settle gives a late notice popup time to appear before the final check.
        phone.settle(300, null);
        assertTrue(phone.current() instanceof Activi_SocketChatScreen);
    }

    // ---- calls

    @Test
    public void anAcceptedCallIsDialledThroughTheHiddenNumber() throws Exception {
        // The other seed enters here, so the partner client speaks as 000001.
        enter("jiyoung02");
        join("000001");
        chat.findViewById(R.id.chat_ic_call).performClick();
        phone.until(() -> phone.current() instanceof Popup_CallRequest);
        // The request popup's page must contain the server's "callrequest" text.
        assertPageServed(R.id.sendvoice_webview, "callrequest");
        phone.current().findViewById(R.id.voice_accept).performClick();
        phone.until(() -> heard.contains("receive:000002:voice://"));

        partnerSays("voice://ok");
        phone.until(() -> bubbles().contains("전화통화를 허락하였습니다. [통화] 버튼을 눌러서 통화해주세요"));
        tapLastBubble();
        Intent call = asked(Intent.ACTION_CALL);
        // The dialled URI is the server's hidden prefix with '#' encoded as "%23", a reserved URI
        // character, followed by the partner's phone digits.
        assertEquals("tel://" + store.hiddenCallPrefix.replace("#", "%23") + "01012340001", call.getDataString());
    }

    @Test
    public void aCallRequestIsAnsweredFromItsPopup() throws Exception {
        enter("minsu01");
        join("000002");
        String request = "음성통화신청이 도착하였습니다. [수락] , [거절] 을 선택하여 주세요";
        for (int answer : new int[] {R.id.voice_accept, R.id.voice_rejection}) {
            // The expected count is the current number of request bubbles plus one, so the wait
            // only ends on the new bubble.
            long asked = bubbles().stream().filter(request::equals).count() + 1;
            partnerSays("voice://");
            phone.until(() -> bubbles().stream().filter(request::equals).count() == asked);
            tapLastBubble();
            phone.until(() -> phone.current() instanceof Popup_CallResponse);
            assertPageServed(R.id.receivevoice_webview, "callresponse");
            phone.current().findViewById(answer).performClick();
            // Each answer closes the response popup and returns to the same chat screen.
            phone.until(() -> phone.current() == chat);
        }
        phone.until(() -> heard.contains("receive:000001:voice://ok") && heard.contains("receive:000001:voice://no"));
        assertTrue(bubbles().contains("거절의사를 전달하였습니다"));
    }

    @Test
    public void aRefusedOrUnreachableCallIsTold() throws Exception {
        // An empty phone on the partner member makes a later accepted call impossible.
        store.byLogin("minsu01").phone = "";
        enter("jiyoung02");
        join("000001");
        partnerSays("voice://no");
        phone.until(() -> bubbles().contains("전화통화의 요청을 거부하셨습니다. 다음번에 다시 요청해주세요"));
        partnerSays("voice://ok");
        // Both replies appear as bubbles; tapping the second gives a toast instead of dialling.
        phone.until(() -> bubbles().size() == 2);
        tapLastBubble();
        phone.until(() -> "전화통화를 하실 수 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers

    private static LocalStorageHandler local() {
        // A new handler on each call, over the same application context and database.
        return new LocalStorageHandler(RuntimeEnvironment.getApplication());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static int rowOf(ListView rooms, String roomnum) {
        // Matches the "roomnum" field of each listed JSONObject and fails with the room number if
        // none matches.
        for (int i = 0; i < rooms.getCount(); i++) if (((JSONObject) rooms.getItemAtPosition(i)).optString("roomnum").equals(roomnum)) return i;
        throw new AssertionError("room " + roomnum + " is not listed");
    }

    private static void button(int which) {
        // Clicks the given button on the most recently shown dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    private ListView openRooms(String loginId) throws Exception {
        // Opens the main page logged in, then taps the chat tab to reach the room list.
        main = AppRun.openMainAs(phone, loginId);
        main.findViewById(R.id.top_chat).performClick();
        phone.until(() -> phone.current() instanceof Activi_ChatList);
        return phone.current().findViewById(R.id.chat_list);
    }

    /** Opens the member's room with the first seed of the other sex from the room list. */
    private void enter(String loginId) throws Exception {
        Store.Member me = store.byLogin(loginId);
        // A member with sex "M" is paired with 000002, any other with 000001; the room exists
        // before the list loads so the server lists it.
        room = store.roomFor(me.idx, me.sex.equals("M") ? "000002" : "000001");
        ListView rooms = openRooms(loginId);
        phone.until(() -> rooms.getCount() > 0);
        rooms.performItemClick(null, rowOf(rooms, room.roomnum), 0);
        phone.until(() -> phone.current() instanceof Activi_SocketChatScreen);
        chat = (Activi_SocketChatScreen) phone.current();
    }

    /** The partner's own client joins the room on the relay. */
    private void join(String idx) throws Exception {
        partnerIdx = idx;
        partner = IO.socket(Global_Data.SOCKET_URL);
        // Listeners are added before connect so no event from the join is missed.
        partner.on("receive", a -> heard.add("receive:" + ((JSONObject) a[0]).optString("user") + ":" + ((JSONObject) a[0]).optString("msg")));
        partner.on("join", a -> heard.add("join:" + ((JSONObject) a[0]).optInt("num")));
        partner.on("leave room", a -> heard.add("leave room:" + ((JSONObject) a[0]).optInt("num")));
        partner.on(Socket.EVENT_CONNECT, a -> {
            try {
                // Joins the room on connect as the given member, using the app's gubun.
                partner.emit("connected", new JSONObject().put("roomid", room.roomnum).put("userid", idx).put("gubun", Global_Data.GUBUN));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        partner.connect();
        // Waits first for any join and then for "join:2", which shows both clients are in the
        // room; the settle lets the app react.
        phone.until(() -> heard.stream().anyMatch(h -> h.startsWith("join:")));
        phone.until(() -> heard.contains("join:2"));
        phone.settle(300, null);
    }

    /** The rest of what the partner heard that starts so. */
    private String heardAfter(String start) throws Exception {
        phone.until(() -> heard.stream().anyMatch(h -> h.startsWith(start)));
        // Returns the first matching entry only; later ones are ignored.
        return heard.stream().filter(h -> h.startsWith(start)).findFirst().get().substring(start.length());
    }

    private void partnerSays(String text) throws Exception {
        // The same "send" event the app uses, with the room's other member as "ouser".
        partner.emit("send", new JSONObject().put("roomid", room.roomnum).put("user", partnerIdx).put("ouser", room.partner(partnerIdx))
                .put("message", text).put("gubun", Global_Data.GUBUN));
    }

    private void say(String text) {
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.sendMessageButton).performClick();
    }

    /** The texts of the bubbles that the room shows. */
    private List<String> bubbles() {
        ListView list = chat.findViewById(R.id.chatContainer);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Checks both the sent and received text views, counting only shown ones, so the
            // hidden text views of photo and voice rows are skipped.
            for (int id : new int[] {R.id.send_txtMessage, R.id.receive_txtMessage}) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null && t.isShown()) out.add(t.getText().toString());
            }
        }
        return out;
    }

    private void tapLastBubble() {
        ListView list = chat.findViewById(R.id.chatContainer);
        // The last data position excludes footers; the child index is taken relative to the first
        // visible position, so the last row must be on screen.
        int last = list.getAdapter().getCount() - list.getFooterViewsCount() - 1;
        list.performItemClick(list.getChildAt(last - list.getFirstVisiblePosition()), last, 0);
    }

    private void choosePhotoFrom(int item) throws Exception {
        chat.findViewById(R.id.chataddbt).performClick();
        // The add panel must be open before the photo item is chosen; item 0 is the gallery and
        // item 1 the camera.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.linear_chat_add).getVisibility());
        chat.findViewById(R.id.chat_ic_photo).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(item);
    }

    /** The intent that the app sent outside itself, to the gallery, the camera or the dialler. */
    private Intent asked(String action) throws Exception {
        // phone.outside collects intents sent outside the app; the first with the action is
        // returned.
        phone.until(() -> phone.outside.stream().anyMatch(i -> action.equals(i.getAction())));
        return phone.outside.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    private Popup_ChatRecord openRecorder() throws Exception {
        chat.findViewById(R.id.chataddbt).performClick();
        chat.findViewById(R.id.chat_ic_voice).performClick();
        phone.until(() -> phone.current() instanceof Popup_ChatRecord);
        return (Popup_ChatRecord) phone.current();
    }

    /** The popup's page comes from the server with the text of the data file. */
    private void assertPageServed(int webView, String page) throws Exception {
        // The page last loaded in the popup's WebView is fetched again and must contain that
        // page's text from store.pages.
        String url = ((ShadowWebView) shadowOf((android.webkit.WebView) phone.current().findViewById(webView))).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains(store.pages.optString(page)));
        }
    }
}

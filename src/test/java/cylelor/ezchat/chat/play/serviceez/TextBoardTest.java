package cylelor.ezchat.chat.play.serviceez;

import static cylelor.ezchat.chat.play.serviceez.BoardsTest.board;
import static cylelor.ezchat.chat.play.serviceez.BoardsTest.cells;
import static cylelor.ezchat.chat.play.serviceez.BoardsTest.newest;
import static cylelor.ezchat.chat.play.serviceez.BoardsTest.outside;
import static cylelor.ezchat.chat.play.serviceez.BoardsTest.record;
import static cylelor.ezchat.chat.play.serviceez.BoardsTest.text;
import static cylelor.ezchat.chat.play.serviceez.BoardsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cylelor.ezchat.chat.play.serviceez.activi.Activi_MemberDetail;
import cylelor.ezchat.chat.play.serviceez.fragment.Fragment_PhotoBoard;
import cylelor.ezchat.chat.play.serviceez.fragment.Fragment_TextBoard;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Login;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_SignUp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import host.MediaStoreStandIn;
import host.MicrophoneRecorder;
import host.Phone;
import standin.StandInServer;
import standin.Store;

/** The text board (third tab): list, write with a clip, banned words, quota, delete, profile; guests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneRecorder.class)
public class TextBoardTest {
    /**
     * Member ids as the store keys post authors; seeded posts are written under these.
     */
    static final String JIYOUNG = "000002", JIHOON = "000005";
    private Store store;
    private final Phone phone = new Phone();
    /**
     * The main screen under test, set by textTab when it logs in, or directly by the guest test.
     */
    private Acto_ActionBarTabPage main;

    @Before
    public void start() {
        store = StandInServer.start().store;
        // The voice-clip test records into a MediaStore row, and Robolectric has no media store
        // without this provider.
        MediaStoreStandIn.install();
    }

    @After
    public void stop() {
        StandInServer.stopRunning();
    }

    @Test
    public void listPagesByTwentyFrozenAtIndataUnderTheNotice() throws Exception {
        for (int i = 1; i <= 17; i++) {
            // Each post is pushed back 24+i hours: post 1 is 25 hours old and post 17 is 41. All
            // of them list below the store's own posts, in order 1 to 17.
            store.addPost(JIYOUNG, true, "", "지난 이야기 " + i, "", "", "0").time -= 3_600_000L * (24 + i);
        }
        ListView list = textTab("minsu01");
        // board1indata holds the minute the first page was fetched, as yyyyMMddHHmm; one more
        // minute puts the late post just after that frozen moment.
        long cut = new SimpleDateFormat("yyyyMMddHHmm").parse(PreferenceManager.getDefaultSharedPreferences(main)
                .getString("board1indata", "")).getTime() + 60_000;
        synchronized (store) {
            store.addPost(JIHOON, true, "", "늦은 이야기", "", "", "0").time = cut;
        }
        // The first page is the store's four own posts, then 지난 이야기 1 to 16, making twenty rows.
        phone.until(() -> list.getCount() == 20 && !loading());
        assertEquals("같이 게임하실 분 계신가요", row(list, 0));
        assertEquals("지난 이야기 16", row(list, 19));
        // The notice shows the store's board text with each <br> turned into a line break.
        assertEquals(store.boardment.replace("<br>", "\n"), ((TextView) page().findViewById(R.id.tv_notice_chat)).getText().toString());
        assertEquals(View.VISIBLE, page().findViewById(R.id.box_notice).getVisibility());

        // Scrolling to the last row asks for the next page. It brings only 지난 이야기 17, because
        // posts newer than the frozen time stay out.
        list.setSelection(19);
        phone.until(() -> list.getCount() == 21);
        assertEquals("지난 이야기 17", row(list, 20));
        assertFalse(rows(list).contains("늦은 이야기"));
    }

    @Test
    public void writePostWithVoiceClipThenPlayIt() throws Exception {
        ListView list = textTab("jiyoung02");
        View composer = page().findViewById(R.id.text_bottom);
        page().findViewById(R.id.talk_write).performClick();
        assertEquals(View.VISIBLE, composer.getVisibility());
        page().findViewById(R.id.btn_record).performClick();
        // The MicrophoneRecorder shadow writes an MPEG-4 file whose box type ftyp sits at bytes 4
        // to 7, and the check on the stored file below relies on that.
        record(phone);
        // Waits until main is back in front before typing into its composer.
        phone.until(() -> phone.current() == main);
        ((TextView) page().findViewById(R.id.et_textboard_article)).setText("노래 한 소절 불러 봤어요");
        page().findViewById(R.id.et_textboard_commit).performClick();
        toast(phone, "작성이 완료 되었습니다.");
        assertEquals(View.GONE, composer.getVisibility());
        // The new post tops the list, and loading must be over before the stored post is read.
        phone.until(() -> "노래 한 소절 불러 봤어요".equals(row(list, 0)) && !loading());
        Store.Post post = newest(store);
        assertTrue(post.text);
        assertEquals("ftyp", new String(store.files.get(post.voice).bytes, 4, 4, "US-ASCII"));

        View cell = list.getChildAt(0);
        // The writer's own row shows the delete button.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.delete_btn).getVisibility());
        cell.findViewById(R.id.voiceBtn).performClick();
        Intent player = outside(phone, Intent.ACTION_VIEW);
        assertEquals(Global_Data.IMAGE_URL + post.voice + "?v=1", player.getData().toString());
        assertEquals("audio/*", player.getType());

        // the clip went with its post: the next post carries none
        page().findViewById(R.id.talk_write).performClick();
        ((TextView) page().findViewById(R.id.et_textboard_article)).setText("이번엔 글만 올려요");
        page().findViewById(R.id.et_textboard_commit).performClick();
        toast(phone, "작성이 완료 되었습니다.");
        phone.until(() -> "이번엔 글만 올려요".equals(newest(store).content));
        assertEquals("", newest(store).voice);
    }

    @Test
    public void writeChecksLengthBannedWordsAndTheQuota() throws Exception {
        textTab("jiyoung02");
        page().findViewById(R.id.talk_write).performClick();
        TextView field = page().findViewById(R.id.et_textboard_article);
        View commit = page().findViewById(R.id.et_textboard_commit);
        // Each input is paired with the toast it must bring: empty, 201 characters (one over 200),
        // a banned word, and spaces only. Spaces only gets the generic error, not the empty-text
        // message.
        String[][] cases = {
            {"", "내용을 입력해 주세요."},
            {new String(new char[201]).replace('\0', '가'), "200자를 초과했습니다."},
            {"도박 하실 분", "금칙어가 포함되어 있습니다."},
            {"   ", "에러가 발생했습니다. 다시 시도해 주세요."},
        };
        for (String[] c : cases) {
            field.setText(c[0]);
            commit.performClick();
            toast(phone, c[1]);
            // Waiting for the button to be enabled again keeps the next case's click from landing
            // while the last one is still handled.
            phone.until(commit::isEnabled);
        }
        synchronized (store) {
            store.addPost(JIYOUNG, true, "", "아침에 쓴 이야기", "", "", "0");
            // Setting the quota to what the member already wrote today makes the next post one too
            // many.
            store.boardQuota = store.writtenToday(JIYOUNG);
        }
        field.setText("오늘은 쉬어요");
        commit.performClick();
        // Over the quota, View_InappOnce opens instead of a post being sent, and the store gets no
        // such post.
        phone.until(() -> phone.current() instanceof View_InappOnce);
        assertFalse(store.posts.values().stream().anyMatch(p -> p.content.equals("오늘은 쉬어요")));
    }

    @Test
    public void ownPostIsDeletedAndAnotherOpensItsAuthor() throws Exception {
        ListView list = textTab("jiyoung02");
        // Row 1 is the member's own post, so its chat button is hidden and tapping it asks to
        // delete.
        phone.until(() -> list.getChildCount() >= 2 && !loading());
        assertEquals("주말에 날씨가 좋대요", row(list, 1));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.chat_btn).getVisibility());
        tap(list, 1);
        assertTrue(phone.texts().contains("글을 삭제하시겠습니까?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(phone, "글 삭제를 완료 했습니다.");
        // Four rows drop to three; the deleted post was stored under key 000006.
        phone.until(() -> list.getCount() == 3 && !rows(list).contains("주말에 날씨가 좋대요"));
        assertFalse(store.posts.containsKey("000006"));

        // Row 0 is JIHOON's post; tapping another member's row opens their detail screen with idx
        // and name.
        tap(list, 0);
        phone.until(() -> phone.current() instanceof Activi_MemberDetail);
        assertEquals(JIHOON, phone.current().getIntent().getStringExtra("idx"));
        assertEquals("지훈", phone.current().getIntent().getStringExtra("username"));
    }

    @Test
    public void postWrittenJustAfterMidnightShowsItsAge() throws Exception {
        // Going back an hour first keeps 00:30 in the past. At 15:00 it is today's 00:30, 14 h 30
        // min ago (14시간전); at 00:40 it is yesterday's 00:30, 24 h 10 min ago (1일전); at 01:10 it is
        // 40분전.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 30);
        store.addPost(JIHOON, true, "", "자정 넘어 쓴 이야기", "", "", "0").time = c.getTimeInMillis();
        ListView list = textTab("jiyoung02");
        phone.until(() -> rows(list).contains("자정 넘어 쓴 이야기") && !loading());
        long ago = (System.currentTimeMillis() - c.getTimeInMillis()) / 1000;
        // Days from 86400 s, hours from 3600 s, else minutes, each rounded down.
        String age = ago >= 86400 ? ago / 86400 + "일전" : ago >= 3600 ? ago / 3600 + "시간전" : ago / 60 + "분전";
        assertEquals(age, cells(list, R.id.texttime).get(rows(list).indexOf("자정 넘어 쓴 이야기")));
    }

    @Test
    public void withTheServerGonePagingAndPostingEnd() throws Exception {
        // 36 older posts plus the store's four make 40, two full pages.
        for (int i = 1; i <= 36; i++) {
            store.addPost(JIHOON, true, "", "지난 이야기 " + i, "", "", "0").time -= 3_600_000L * (24 + i);
        }
        ListView list = textTab("jiyoung02");
        phone.until(() -> list.getCount() == 20 && !loading());
        // The server stops after the first page, yet the list is still expected to reach all 40
        // rows with loading over.
        StandInServer.stopRunning();
        list.setSelection(19);
        phone.until(() -> list.getCount() == 40 && !loading());

        page().findViewById(R.id.talk_write).performClick();
        ((TextView) page().findViewById(R.id.et_textboard_article)).setText("안녕하세요");
        View commit = page().findViewById(R.id.et_textboard_commit);
        commit.performClick();
        // The failed post gets the generic error toast and leaves the button enabled for another
        // try.
        toast(phone, "에러가 발생했습니다. 다시 시도해 주세요.");
        assertTrue(commit.isEnabled());
    }

    @Test
    public void leavingWhileAPostIsSentIsQuiet() throws Exception {
        textTab("jiyoung02");
        page().findViewById(R.id.talk_write).performClick();
        ((TextView) page().findViewById(R.id.et_textboard_article)).setText("금방 다녀올게요");
        // Commit and finish both happen while the test holds the store's monitor. After it is
        // released, the post must still land in the store.
        synchronized (store) {
            page().findViewById(R.id.et_textboard_commit).performClick();
            main.finish();
            phone.until(main::isDestroyed);
        }
        phone.until(() -> "금방 다녀올게요".equals(newest(store).content));
        // Then 500 ms of quiet lets any late callback on the destroyed screen run inside the test.
        phone.settle(500, null);
    }

    @Test
    public void theBoardComesBackWhenTheSystemRecreatesItsFragment() throws Exception {
        ListView list = textTab("minsu01");
        phone.until(() -> list.getCount() > 0);
        Fragment shown = null;
        // Picks the Fragment_TextBoard now on screen; its arguments are what the system would
        // keep.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_TextBoard) shown = f;
        }
        // After a rotation or a restore, the system makes the fragment again through its no-argument
        // constructor and hands it the arguments it kept.
        Fragment again = main.getSupportFragmentManager().getFragmentFactory()
                .instantiate(main.getClassLoader(), Fragment_TextBoard.class.getName());
        again.setArguments(shown.getArguments());
        // commitNow adds it at once, so its view exists on the next line.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, again).commitNow();
        ListView rebuilt = again.getView().findViewById(R.id.list_talk);
        phone.until(() -> rebuilt.getCount() > 0);
        // The rebuilt board must list the same rows in the same order.
        assertEquals(rows(list), rows(rebuilt));
    }

    @Test
    public void guestIsSentToLogInOrSignUpAndSeesSixtyPosts() throws Exception {
        // 57 older posts plus the store's four make 61, one more than the guest is shown.
        for (int i = 1; i <= 57; i++) {
            store.addPost(JIHOON, true, "", "이야기 " + i, "", "", "0").time -= 3_600_000L * (24 + i);
        }
        main = AppRun.openMain(phone);
        View photos = board(main, Fragment_PhotoBoard.class);
        GridView grid = photos.findViewById(R.id.list_board);
        phone.until(() -> grid.getChildCount() > 0);
        // A guest tapping a photo, and below that the write button, gets the login dialog;
        // finishing it returns to main.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        phone.until(() -> phone.current() instanceof Dialog_Login);
        phone.current().finish();
        phone.until(() -> phone.current() == main);
        photos.findViewById(R.id.board_write).performClick();
        phone.until(() -> phone.current() instanceof Dialog_Login);
        phone.current().finish();
        phone.until(() -> phone.current() == main);

        ListView list = textTab(null);
        // Scrolls to the last row of each full page: 20, 40, then 60 rows.
        for (int shown = 20; shown <= 60; shown += 20) {
            int count = shown;
            phone.until(() -> list.getCount() == count && !loading());
            list.setSelection(count - 1);
        }
        // After the third page the guest is sent to sign up, and the list stops at 60 of 61 posts.
        phone.until(() -> phone.current() instanceof Dialog_SignUp);
        assertEquals(60, list.getCount());
        phone.current().finish();
        phone.until(() -> phone.current() == main);
        page().findViewById(R.id.talk_write).performClick();
        phone.until(() -> phone.current() instanceof Dialog_SignUp);
    }

    /** The main screen as this member (or as it stands, for null) on the text board's tab. */
    private ListView textTab(String loginId) throws InterruptedException {
        // With null, main is left as it is, so the guest test opens main itself first.
        if (loginId != null) main = AppRun.openMainAs(phone, loginId);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        return page().findViewById(R.id.list_talk);
    }

    private View page() {
        return board(main, Fragment_TextBoard.class);
    }

    private boolean loading() {
        return page().findViewById(R.id.talk_loading).getVisibility() == View.VISIBLE;
    }

    private void tap(ListView list, int position) throws InterruptedException {
        // Child views exist only for visible rows and are numbered from the first visible one, so
        // the row must be on screen before its child is picked.
        phone.until(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    private static String row(ListView list, int position) {
        // Past the end it gives an empty string, so the waits can poll while the list is still
        // filling.
        return position < list.getCount() ? rows(list).get(position) : "";
    }

    private static List<String> rows(ListView list) {
        return cells(list, R.id.textarticle);
    }
}

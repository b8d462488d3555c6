package cylelor.ezchat.chat.play.serviceez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cylelor.ezchat.chat.play.serviceez.activi.Activi_MemberDetail;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PhotoBoardDetail;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PhotoBoardEdit;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PhotoBoardWrite;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_SocketChatScreen;
import cylelor.ezchat.chat.play.serviceez.fragment.Fragment_PhotoBoard;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_BoardRecord;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_BoardReport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import host.MediaStoreStandIn;
import host.MicrophoneRecorder;
import host.Phone;
import standin.StandInServer;
import standin.Store;

/** The photo board (second tab): list, write, detail, comments, edit, delete, report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneRecorder.class)
public class BoardsTest {
    // seed members and posts of standin-data.json
    static final String MINSU = "000001", JIYOUNG = "000002", JEJU = "000001", NOODLES = "000003";
    private Store store;
    /**
     * Supplies the bytes behind the content Uris that the gallery and camera steps hand back to
     * the app.
     */
    private MediaStoreStandIn media;
    /**
     * Launches the app, waits with until, runs the clock with step and settle, and collects
     * intents meant for other apps in outside.
     */
    private final Phone phone = new Phone();
    /**
     * Set by photoTab; page() and the "back at the main screen" checks need it, so photoTab must
     * run first.
     */
    private Acto_ActionBarTabPage main;

    /**
     * Runs before each test, so every test starts from the seed data, with none of another test's
     * posts, quotas or files.
     */
    @Before
    public void start() {
        store = StandInServer.start().store;
        media = MediaStoreStandIn.install();
    }

    /**
     * Stops the server after each test, including the one that already stopped it part way
     * through.
     */
    @After
    public void stop() {
        StandInServer.stopRunning();
    }

    /**
     * The list shows 15 posts a page, newest first, as of the moment the list was loaded. A
     * refresh loads the first page again from the store's current state.
     */
    @Test
    public void listPagesNewestFirstFrozenAtIndataAndRefreshes() throws Exception {
        // Sixteen older posts, post i being 24 + i hours old (25 to 40 hours), so they all follow
        // the three seed posts. Three seeds plus 16 gives the 19 rows expected after the second
        // page.
        for (int i = 1; i <= 16; i++) {
            store.addPost(JIYOUNG, false, "예전 글 " + i, "내용", "", "", "0").time -= 3_600_000L * (24 + i);
        }
        // Opening the tab loads the first page and saves that moment in the "boardindata"
        // preference.
        GridView grid = photoTab("minsu01");
        // posted after the list's moment: page 2 must not shift onto page 1's last post
        long cut = new SimpleDateFormat("yyyyMMddHHmm").parse(prefs().getString("boardindata", "")).getTime() + 60_000;
        // The app is already loading, so the store is changed only while holding its lock.
        synchronized (store) {
            store.addPost(MINSU, false, "늦은 글", "내용", "", "", "0").time = cut;
        }
        // The first page is three seeds and "예전 글" 1 to 12: 15 rows in all, with the loading
        // indicator gone.
        phone.until(() -> grid.getCount() == 15 && !visible(R.id.talk_loading));
        assertEquals("맛집 발견", cellTitle(grid, 0));
        assertEquals("예전 글 12", cellTitle(grid, 14));

        // Scrolling to the last of the 15 cells starts the next page's load.
        grid.setSelection(14);
        // The second page adds the remaining four older posts, 19 rows in all; the late post does
        // not appear.
        phone.until(() -> grid.getCount() == 19);
        assertEquals("예전 글 16", cellTitle(grid, 18));
        List<String> titles = titles(grid);
        // The late post is missing and none of the 19 titles repeats, so page 2 started where page
        // 1 ended.
        assertFalse(titles.contains("늦은 글"));
        assertEquals(19, titles.stream().distinct().count());
        // a post without a photo shows the bundled "no photo" picture
        phone.until(() -> pixel((ImageView) grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.icon))
                == BitmapFactory.decodeResource(main.getResources(), R.drawable.img_no_photo).getPixel(10, 10));

        // Removes the "맛집 발견" seed post on the server only; the list still shows it until the
        // refresh.
        synchronized (store) {
            store.posts.remove(NOODLES);
        }
        // A pull refresh replaces the paged list with a fresh first page.
        pull(grid);
        // After the refresh the list is back to 15 rows and the removed post is gone.
        phone.until(() -> grid.getCount() == 15 && !titles(grid).contains("맛집 발견"));
        assertTrue(titles(grid).contains("오늘 본 영화"));
        // The spinner must stop once the refreshed page has arrived.
        assertFalse(((SwipeRefreshLayout) page().findViewById(R.id.swipe_refresh_layout1)).isRefreshing());
    }

    /**
     * Writes a post with a picture from the gallery and a recorded clip, then checks the list and
     * what the server stored.
     */
    @Test
    public void writePostWithGalleryPictureAndVoiceClip() throws Exception {
        GridView grid = photoTab("jiyoung02");
        Activity write = openWrite();
        // The write screen fills the body field's hint from the server's board info, so typing
        // waits until that reply has come.
        phone.until(() -> store.boardinfo.equals(String.valueOf(((TextView) write.findViewById(R.id.et_boardarticle)).getHint())));
        // Registers an 80x60 JPEG and gets the content Uri that the gallery step returns.
        Uri picture = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", AppRun.jpeg(80, 60));
        write.findViewById(R.id.boardphotoimage).performClick();
        // Item 0 of the photo chooser is the gallery choice: the next step waits for an
        // ACTION_PICK intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Hands the picked Uri back as the gallery's result, through the request the app sent out.
        shadowOf(write).receiveResult(outside(phone, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(picture));
        phone.until(() -> "사진 있음".equals(text(write, R.id.boardnoimage)));
        // Opens the recorder popup.
        write.findViewById(R.id.btn_record).performClick();
        // a second take starts its clock afresh
        phone.until(() -> phone.current() instanceof Popup_BoardRecord);
        View take = phone.current().findViewById(R.id.record_btn);
        TextView clock = phone.current().findViewById(R.id.record_time_text);
        // The first click starts a take, and the next line waits until its clock moves.
        take.performClick();
        phone.until(() -> !"00:00".equals(clock.getText().toString()));
        // This click stops the first take, and the next click starts a second one. The clock must
        // read 00:00 again before the second take counts.
        take.performClick();
        take.performClick();
        phone.until(() -> "00:00".equals(clock.getText().toString()));
        // Stops the second take, so record() below starts from a stopped recorder.
        take.performClick();
        record(phone);
        phone.until(() -> "녹음 있음".equals(text(write, R.id.boardnovoice)));

        type(write, "바다 사진", "파도가 좋았어요");
        write.findViewById(R.id.write_ok).performClick();
        toast(phone, "작성이 완료 되었습니다.");
        // Back on the main screen, the list holds the three seeds plus the new post at the top.
        phone.until(() -> phone.current() == main && grid.getCount() == 4 && "바다 사진".equals(cellTitle(grid, 0)));
        // A fresh row built by the adapter shows the voice mark for a post that has a clip.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.bvoice).getVisibility());
        Store.Post post = newest(store);
        // Reads the uploaded picture from the server's stored bytes by the post's photo key.
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(store.files.get(post.photo).bytes));
        // The 80x60 picture was stored as 60x60: square, at its shorter side.
        assertEquals(60, photo.getWidth());
        assertEquals(60, photo.getHeight());
        // Bytes 4 to 7 of an MP4-family file are the box type "ftyp", so the clip was stored in
        // that format.
        assertEquals("ftyp", new String(store.files.get(post.voice).bytes, 4, 4, "US-ASCII"));
        // The post records a clip length of at least one second.
        assertTrue(Integer.parseInt(post.voiceTime) >= 1);
    }

    /**
     * Write-screen checks: empty title, empty body, a banned word, and input of spaces only, then
     * the daily quota.
     */
    @Test
    public void writeChecksWhatTheCodeChecksAndTheQuota() throws Exception {
        GridView grid = photoTab("jiyoung02");
        Activity write = openWrite();
        // Each row holds a title, a body and the toast expected after tapping the write button.
        // The last two rows are only spaces, which get past the screen and end with different
        // failure messages.
        String[][] cases = {
            {"", "", "제목을 입력해 주세요."},
            {"산책", "", "내용을 입력해 주세요."},
            {"광고 합니다", "연락 주세요", "금칙어가 포함되어 있습니다."},
            {" ", " ", "에러가 발생했습니다. 다시 시도해 주세요."},
            {" ", "제목이 빈칸", "글등록에 실패했습니다. 다시 시도해 주세요."},
        };
        for (String[] c : cases) {
            type(write, c[0], c[1]);
            write.findViewById(R.id.write_ok).performClick();
            toast(phone, c[2]);
            // The next attempt waits until the write button is enabled again.
            phone.until(() -> write.findViewById(R.id.write_ok).isEnabled());
        }
        // Adds one post written today and sets the quota to today's count for this member, so the
        // next post goes over the limit.
        synchronized (store) {
            store.addPost(JIYOUNG, false, "오늘 쓴 글", "내용", "", "", "0");
            store.boardQuota = store.writtenToday(JIYOUNG);
        }
        type(write, "산책", "공원을 걸었어요");
        write.findViewById(R.id.write_ok).performClick();
        // Over the quota, the app opens the in-app purchase screen instead of posting.
        phone.until(() -> phone.current() instanceof View_InappOnce);

        // Closes the purchase screen. With the quota set back to 0, the same attempt succeeds
        // below.
        phone.current().finish();
        store.boardQuota = 0;
        phone.until(() -> phone.current() == write && write.findViewById(R.id.write_ok).isEnabled());
        write.findViewById(R.id.write_ok).performClick();
        toast(phone, "작성이 완료 되었습니다.");
        phone.until(() -> phone.current() == main && "산책".equals(cellTitle(grid, 0)));
        // A post written without a picture is stored with an empty photo key.
        assertEquals("", newest(store).photo);
    }

    /**
     * Takes a picture with the camera; the stored photo is square at the picture's shorter side.
     */
    @Test
    public void cameraPictureIsCroppedIntoThePost() throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE, so the app finds an app to
        // handle the capture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        GridView grid = photoTab("minsu01");
        Activity write = openWrite();
        write.findViewById(R.id.boardphotoimage).performClick();
        // Item 1 of the photo chooser is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = outside(phone, MediaStore.ACTION_IMAGE_CAPTURE);
        // Writes a 40x90 picture to the output Uri that the app passed to the camera in
        // EXTRA_OUTPUT.
        media.write(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), AppRun.jpeg(40, 90));
        // The camera returns RESULT_OK with no data, so the app must read the picture from its own
        // output Uri.
        shadowOf(write).receiveResult(capture, Activity.RESULT_OK, null);
        phone.until(() -> "사진 있음".equals(text(write, R.id.boardnoimage)));

        type(write, "창밖 풍경", "비가 와요");
        write.findViewById(R.id.write_ok).performClick();
        toast(phone, "작성이 완료 되었습니다.");
        phone.until(() -> phone.current() == main && "창밖 풍경".equals(cellTitle(grid, 0)));
        // The 40x90 picture was stored 40 high, cut at its shorter side.
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(store.files.get(newest(store).photo).bytes)).getHeight());
    }

    /**
     * A visitor's view of a post: photo, text, comments in order, then playing the clip and
     * leaving during playback.
     */
    @Test
    public void postShowsPhotoTextCommentsAndPlaysItsClip() throws Exception {
        // Gives the JEJU seed post a 64x48 photo and a two-second clip, and keeps the clip's
        // address.
        String clip = attachPhotoAndClip(store.posts.get(JEJU));
        Activity detail = openPost(photoTab("minsu01"), "제주 여행");
        phone.until(() -> comments(detail).equals(List.of("바다가 정말 예쁘네요", "저도 가보고 싶어요")));
        assertEquals("지난주에 다녀온 제주도 바다예요", text(detail, R.id.board_article));
        assertEquals("지영", text(detail, R.id.buser_name));
        // only the author may edit and delete; others may chat and report
        assertEquals(View.GONE, detail.findViewById(R.id.buser_my).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buser_chat).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.board_report).getVisibility());
        // The photo shown is the stored 64-pixel-wide picture.
        phone.until(() -> width((ImageView) detail.findViewById(R.id.board_image)) == 64);

        // The clip length shown, 00:02, comes from the post's voiceTime "2".
        assertEquals("00:02", text(detail, R.id.voiceMax));
        // The shadowed player needs media info registered for this exact address before it can
        // play it; 2000 ms here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(2000, 0));
        View play = detail.findViewById(R.id.voiceBtn);
        play.performClick();
        // The button's tag is "play" during playback and becomes "stop" when the clip ends.
        assertEquals("play", play.getTag());
        phone.until(() -> !"00:00".equals(text(detail, R.id.voiceTime)));
        phone.until(() -> "stop".equals(play.getTag()));

        // leaving during a long play ends the player and its counter
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        play.performClick();
        // During a 60-second play, the test waits until the counter shows one second.
        phone.until(() -> "00:01".equals(text(detail, R.id.voiceTime)));
        detail.finish();
        phone.until(() -> phone.current() == main);
        // Runs the clock on 2.5 s after leaving; the counter must not move past 00:01.
        phone.settle(2500, null);
        assertEquals("00:01", text(detail, R.id.voiceTime));
    }

    @Test
    public void commenterProfileAndChatWithTheAuthorOpenFromThePost() throws Exception {
        // From a post, opens a commenter's profile and a chat with the post's author.
        Activity detail = openPost(photoTab("minsu01"), "제주 여행");
        phone.until(() -> comments(detail).size() == 2);
        // the tap returns at once, while the server is still busy
        synchronized (store) {
            // The tap is made while the test holds the store's lock. The profile is awaited only
            // after the lock is released.
            comment(detail, 1).findViewById(R.id.icon).performClick();
        }
        phone.until(() -> phone.current() instanceof Activi_MemberDetail);
        // The second comment's author is member 000003, passed to the profile as "idx".
        assertEquals("000003", phone.current().getIntent().getStringExtra("idx"));

        phone.current().finish();
        phone.until(() -> phone.current() == detail);
        detail.findViewById(R.id.buser_chat).performClick();
        phone.until(() -> phone.current() instanceof Activi_SocketChatScreen);
        Intent chat = phone.current().getIntent();
        // The chat gets the author as "userid", plus the author's and the viewer's ids and names,
        // in that order.
        assertEquals(JIYOUNG, chat.getStringExtra("userid"));
        assertEquals(JIYOUNG + "," + MINSU, chat.getStringExtra("idgroup"));
        assertEquals("지영,민수", chat.getStringExtra("namegroup"));
    }

    @Test
    public void commentMentioningACommenterIsPosted() throws Exception {
        Activity detail = openPost(photoTab("jiyoung02"), "맛집 발견");
        phone.until(() -> comments(detail).size() == 1);
        comment(detail, 0).findViewById(R.id.text).performClick();
        TextView field = detail.findViewById(R.id.et_comment);
        assertEquals("@지훈 ", field.getText().toString());
        field.append("반가워요");
        detail.findViewById(R.id.btn_comment).performClick();
        toast(phone, "작성이 완료 되었습니다.");
        // The new comment follows the existing one, and the field is then cleared.
        phone.until(() -> comments(detail).equals(List.of("어디인지 궁금해요", "@지훈 반가워요")));
        assertEquals("", field.getText().toString());
        // The server stored the comment under the member who wrote it.
        assertEquals(JIYOUNG, store.posts.get(NOODLES).comments.get(1).author);
    }

    @Test
    public void commentChecksTheQuotaAndSameSexChat() throws Exception {
        Activity detail = openPost(photoTab("jiyoung02"), "맛집 발견");
        phone.until(() -> comments(detail).size() == 1);
        TextView field = detail.findViewById(R.id.et_comment);
        // Each row holds the typed text and the toast it must bring; spaces only count as empty.
        String[][] cases = {
            {"", "내용을 입력해 주세요."},
            {"good 좋아요", "댓글은 한글만 입력 가능합니다."},
            {"   ", "내용을 입력해 주세요."},
        };
        for (String[] c : cases) {
            field.setText(c[0]);
            detail.findViewById(R.id.btn_comment).performClick();
            toast(phone, c[1]);
        }
        // Sets the quota one above today's count and adds a comment in the same locked block. The
        // test's next comment then finds the quota used up.
        synchronized (store) {
            store.boardQuota = store.writtenToday(JIYOUNG) + 1;
            store.addComment(store.posts.get(NOODLES), JIYOUNG, "먼저 쓴 댓글");
        }
        field.setText("좋아요");
        detail.findViewById(R.id.btn_comment).performClick();
        phone.until(() -> phone.current() instanceof View_InappOnce);
        // The blocked comment was not saved; only the seed comment and the one added above remain.
        assertEquals(2, store.posts.get(NOODLES).comments.size());

        phone.current().finish();
        phone.until(() -> phone.current() == detail);
        detail.findViewById(R.id.buser_chat).performClick();
        // Jiyoung is refused a chat with this post's author, and the app shows a toast instead.
        toast(phone, "이성끼리 대화가 가능합니다.");
    }

    @Test
    public void authorEditsPostWithVoiceClip() throws Exception {
        Store.Post jeju = store.posts.get(JEJU);
        attachPhotoAndClip(jeju);
        // Keeps the file keys so the test can check after saving that editing text does not
        // replace the files.
        String photo = jeju.photo, voice = jeju.voice;
        GridView grid = photoTab("jiyoung02");
        Activity detail = openPost(grid, "제주 여행");
        // The edit and delete controls appear only once the detail screen has found that the
        // viewer is the author.
        phone.until(() -> detail.findViewById(R.id.buser_my).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.board_report).getVisibility());
        detail.findViewById(R.id.btn_edit).performClick();
        phone.until(() -> phone.current() instanceof Activi_PhotoBoardEdit);
        Activity edit = phone.current();
        assertEquals("녹음 있음", text(edit, R.id.boardnovoice));
        assertEquals("사진 있음", text(edit, R.id.boardnoimage));
        assertEquals("제주 여행", text(edit, R.id.et_boardtitle));
        // The edit screen runs the same empty-title and empty-body checks as the write screen.
        type(edit, "", "바다");
        edit.findViewById(R.id.write_ok).performClick();
        toast(phone, "제목을 입력해 주세요.");
        type(edit, "제주 바다", "");
        edit.findViewById(R.id.write_ok).performClick();
        toast(phone, "내용을 입력해 주세요.");

        type(edit, "제주 바다", "파란 바다를 보고 왔어요");
        edit.findViewById(R.id.write_ok).performClick();
        toast(phone, "수정이 완료 되었습니다.");
        // Editing keeps the post's place: it stays third, under its new title.
        phone.until(() -> phone.current() == main && grid.getCount() == 3 && "제주 바다".equals(cellTitle(grid, 2)));
        Activity again = openPost(grid, "제주 바다");
        assertEquals("파란 바다를 보고 왔어요", text(again, R.id.board_article));
        // The photo, clip and clip length are unchanged after a text-only edit.
        assertEquals(photo, jeju.photo);
        assertEquals(voice, jeju.voice);
        assertEquals("2", jeju.voiceTime);
    }

    @Test
    public void authorDeletesPostAfterConfirming() throws Exception {
        // Cancelling the confirm dialog leaves the post; confirming deletes it on the server and
        // in the list.
        GridView grid = photoTab("jiyoung02");
        Activity detail = openPost(grid, "제주 여행");
        phone.until(() -> detail.findViewById(R.id.buser_my).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btn_delete).performClick();
        assertTrue(phone.texts().contains("글을 삭제하시겠습니까?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives any request time to run; the screen and the server post must both be unchanged.
        phone.settle(300, null);
        assertTrue(phone.current() == detail && store.posts.containsKey(JEJU));

        detail.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(phone, "글 삭제를 완료 했습니다.");
        // The list drops to the two remaining seed posts.
        phone.until(() -> phone.current() == main && grid.getCount() == 2 && !titles(grid).contains("제주 여행"));
        assertFalse(store.posts.containsKey(JEJU));
    }

    /**
     * Editing, paging and refreshing with the server stopped.
     */
    @Test
    public void withTheServerGoneEditPagingAndRefreshEnd() throws Exception {
        // Twenty-seven old posts plus three seeds make 30: two full pages of 15.
        for (int i = 1; i <= 27; i++) {
            store.addPost(JIYOUNG, false, "예전 글 " + i, "내용", "", "", "0").time -= 3_600_000L * (24 + i);
        }
        GridView grid = photoTab("jiyoung02");
        phone.until(() -> grid.getCount() == 15 && !visible(R.id.talk_loading));
        Activity detail = openPost(grid, "제주 여행");
        phone.until(() -> detail.findViewById(R.id.buser_my).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btn_edit).performClick();
        phone.until(() -> phone.current() instanceof Activi_PhotoBoardEdit);
        Activity edit = phone.current();
        // Stops the server after the edit screen has loaded, so only the save fails.
        StandInServer.stopRunning();
        edit.findViewById(R.id.write_ok).performClick();
        toast(phone, "수정이 실패했습니다. 다시 시도해 주세요.");
        // After the failure toast, the save button is enabled again for another try.
        assertTrue(edit.findViewById(R.id.write_ok).isEnabled());

        edit.finish();
        detail.finish();
        phone.until(() -> phone.current() == main);
        // The second page had to arrive before the server stopped, so the list holds all 30.
        grid.setSelection(14);
        phone.until(() -> grid.getCount() == 30 && !visible(R.id.talk_loading));
        pull(grid);
        // The refresh fails: the empty-board view shows and the spinner stops.
        phone.until(() -> visible(R.id.board_none) && !((SwipeRefreshLayout) page().findViewById(R.id.swipe_refresh_layout1)).isRefreshing());
    }

    @Test
    public void reportSendsItsReasonAndThePostLeavesTheList() throws Exception {
        GridView grid = photoTab("minsu01");
        openPost(grid, "맛집 발견").findViewById(R.id.board_report).performClick();
        phone.until(() -> phone.current() instanceof Popup_BoardReport);
        Activity report = phone.current();
        report.findViewById(R.id.report_ok).performClick();
        // Sending without a reason gives a toast, and the popup stays open.
        toast(phone, "분류를 선택해 주세요.");
        report.findViewById(R.id.cb_report_2).performClick();
        report.findViewById(R.id.report_ok).performClick();
        toast(phone, "신고가 완료 되었습니다.");
        phone.until(() -> phone.current() == main && grid.getCount() == 2 && !titles(grid).contains("맛집 발견"));
        Store.Report sent = store.reports.get(store.reports.size() - 1);
        // The reason sent is the chosen checkbox's own text.
        assertEquals(text(report, R.id.cb_report_2), sent.reason);
        assertEquals(NOODLES, sent.boardidx);
        assertEquals(MINSU, sent.reporter);
    }

    /**
     * Opens the main screen as a login id and switches to the second tab (index 1). Returns the
     * board's grid and sets main for the other helpers.
     */
    private GridView photoTab(String loginId) throws InterruptedException {
        main = AppRun.openMainAs(phone, loginId);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        return page().findViewById(R.id.list_board);
    }

    private View page() {
        // The view of the photo board fragment on the main screen.
        return board(main, Fragment_PhotoBoard.class);
    }

    /** The view of one of the main screen's board pages. */
    static View board(Acto_ActionBarTabPage main, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the given type and fails the test if there is
        // none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private boolean visible(int id) {
        return page().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String cellTitle(GridView grid, int position) {
        // Returns "" past the end of the list, so checks inside until can call it before the list
        // has filled.
        return position < grid.getCount() ? cells(grid, R.id.btitle).get(position) : "";
    }

    private static List<String> titles(GridView grid) {
        return cells(grid, R.id.btitle);
    }

    /** What each row of a list shows in one of its text views. */
    static List<String> cells(AbsListView list, int textId) {
        // getView with a null convertView builds a new row for each position. This reads rows that
        // are off screen, and it does not depend on scrolling.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View cell = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) cell.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static int pixel(ImageView view) {
        // The pixel at (10, 10) of a bitmap drawable, or 0 for any other drawable, such as one
        // still loading.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10) : 0;
    }

    /** Pulls the list down from its top, as a finger does. */
    private void pull(GridView grid) {
        // Scrolls the grid to its top and runs one step; a pull refreshes only from a list already
        // at its top.
        grid.setSelection(0);
        phone.step();
        View layout = page().findViewById(R.id.swipe_refresh_layout1);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Down at y 5, then 20 moves 40 px apart (y 20 to 780, at t + y ms), then up at y 800.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 20; y <= 800; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
        // Robolectric runs the spinner's animation itself and never tells the view that it ended
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }

    /** Opens a post from the list by tapping its cell. */
    private Activity openPost(GridView grid, String title) throws InterruptedException {
        // Waits until the post is in the list and loading has finished, so its row index is
        // stable.
        phone.until(() -> titles(grid).contains(title) && !visible(R.id.talk_loading));
        int position = titles(grid).indexOf(title);
        grid.setSelection(position);
        // Waits until the row is on screen, because getChildAt counts only visible children.
        phone.until(() -> grid.getFirstVisiblePosition() <= position && position <= grid.getLastVisiblePosition());
        // The child index is relative to the first visible row: position 16 with row 12 first
        // visible is child 4.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
        phone.until(() -> phone.current() instanceof Activi_PhotoBoardDetail);
        return phone.current();
    }

    private static View comment(Activity detail, int index) {
        // Comments are direct children of comment_list, in display order.
        return ((LinearLayout) detail.findViewById(R.id.comment_list)).getChildAt(index);
    }

    private static List<String> comments(Activity detail) {
        List<String> texts = new ArrayList<>();
        LinearLayout list = detail.findViewById(R.id.comment_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.textintroduce)).getText().toString());
        }
        return texts;
    }

    /** Gives a post a 64x48 photo and a two-second clip on the server; returns the clip's address. */
    private String attachPhotoAndClip(Store.Post post) throws IOException {
        // Stores the files on the server and sets the post's keys; the seed post had none.
        post.photo = store.putFile("img_board_thum", "jpeg", AppRun.jpeg(64, 48), "image/jpeg");
        // The clip's bytes are never decoded: playback uses the media info registered with
        // ShadowMediaPlayer.
        post.voice = store.putFile("img_board_voice", "mp3", new byte[4000], "audio/mp4");
        post.voiceTime = "2";
        // The address the detail screen plays: the server's image address plus the key and this
        // query. A test registers media info for this exact address.
        return Global_Data.IMAGE_URL + post.voice + "?v=1&time=2";
    }

    private static int width(ImageView view) {
        // The bitmap's width, or 0 until a bitmap drawable is set.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    private Activity openWrite() throws InterruptedException {
        // The board page's write button opens the write screen.
        page().findViewById(R.id.board_write).performClick();
        phone.until(() -> phone.current() instanceof Activi_PhotoBoardWrite);
        return phone.current();
    }

    private static void type(Activity a, String title, String body) {
        ((TextView) a.findViewById(R.id.et_boardtitle)).setText(title);
        ((TextView) a.findViewById(R.id.et_boardarticle)).setText(body);
    }

    /** Records a clip of a second or so in the recorder popup and sends it back. */
    static void record(Phone phone) throws InterruptedException {
        // Starts a take, waits until the clock moves, stops it and sends it. Returns once the
        // popup is no longer on top.
        phone.until(() -> phone.current() instanceof Popup_BoardRecord);
        Activity popup = phone.current();
        popup.findViewById(R.id.record_btn).performClick();
        phone.until(() -> !"00:00".equals(text(popup, R.id.record_time_text)));
        popup.findViewById(R.id.record_btn).performClick();
        popup.findViewById(R.id.record_send_btn).performClick();
        phone.until(() -> phone.current() != popup);
    }

    /** The intent that the app handed to another app (the gallery, a player...). */
    static Intent outside(Phone phone, String action) throws InterruptedException {
        // Waits until the app has sent out an intent with this action. Takes the earliest one and
        // removes it, so the next call finds a newer one.
        phone.until(() -> phone.outside.stream().anyMatch(i -> action.equals(i.getAction())));
        Intent intent = phone.outside.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
        phone.outside.remove(intent);
        return intent;
    }

    static void toast(Phone phone, String text) throws InterruptedException {
        // Waits for the latest toast to show this text, then clears the toast record. A later call
        // with the same text needs a new toast.
        phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    static String text(Activity a, int id) {
        // The text of one text view on the given screen.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Store.Post newest(Store store) {
        // The post with the largest time; it fails if the store holds no posts.
        return store.posts.values().stream().max(Comparator.comparingLong(p -> p.time)).get();
    }

    private SharedPreferences prefs() {
        // The default preferences, the ones AppRun writes the consent and login id to.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}

package cylelor.ezchat.chat.play.serviceez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.activi.Activi_ImageInDetail;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_MemberDetail;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_SocketChatScreen;
import cylelor.ezchat.chat.play.serviceez.fragment.Fragment_MemberCircle;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.outsidetool.NetworkStateReceiver;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Login;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_ChatSearch;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_ProfileReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Phone;
import standin.StandInServer;
import standin.Store;

/** The member list, its search, a member's profile, reporting a member and starting a chat with one. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    private StandInServer server;
    /**
     * Shortcut to `server.store`; tests mutate it to shape what the next request returns.
     */
    private Store store;
    private final Phone phone = new Phone();
    /**
     * Set by `open`; every list helper reads this screen, so `open` or `openProfile` must run
     * before them.
     */
    private Acto_ActionBarTabPage main;
    /**
     * Counter for generated login ids, so each `member` call gets a distinct "userN" within one
     * test.
     */
    private int made;

    @Before
    public void startServer() {
        server = StandInServer.start();
        store = server.store;
    }

    @After
    public void stopServer() {
        closeApp(phone);
        StandInServer.stopRunning();
    }

    /** Closes every screen still open, so that no chat screen keeps its socket reconnecting to the next test's relay. */
    static void closeApp(Phone phone) {
        // The cap of 50 ends the loop even if a screen refuses to close, so teardown cannot hang.
        for (int i = 0; i < 50 && phone.current() != null; i++) {
            phone.current().finish();
            phone.step();
        }
    }

    @Test
    public void listShowsTheOppositeSexTwentyAPageNewestFirstFrozenAtItsStamp() throws Exception {
        // 22 new female members plus the three seeded ones give 25 that `minsu01` can see, more
        // than one page of 20.
        for (int i = 0; i < 22; i++) member("여자" + i, "F", 30, "서울", "영화");
        open("minsu01");
        // The first page holds only 20 rows, newest first: 여자21 at the top down to 여자2 at index
        // 19.
        phone.until(() -> members().getCount() == 20);
        assertEquals("여자21", names().get(0));
        assertEquals("여자2", names().get(19));
        // This member joins an hour after the list's stamp, so the next page must not include them
        // even though they are now in the store.
        member("늦게온", "F", 30, "서울", "영화").joined = System.currentTimeMillis() + 3_600_000;

        ListView list = members();
        // Scrolling to the last row requests the next page, which adds the remaining 5 (two
        // generated, three seeded) for 25 in total.
        list.setSelection(19);
        phone.until(() -> list.getCount() == 25);
        // The seeded members come after all generated ones, so this also shows the order is by
        // join time, not by name.
        assertEquals(Arrays.asList("여자1", "여자0", "은지", "소연", "지영"), names().subList(20, 25));

        list.setSelection(0);
        phone.settle(200, null);
        String before = Global_Data.getNowIndata();
        // Pull-to-refresh drops the extra pages and reloads a single page of 20.
        AppRun.pull(main.findViewById(R.id.swipe_refresh_layout));
        phone.until(() -> list.getCount() == 20);
        String stamp = prefs().getString("memberindata", "");
        // The refresh stores a new stamp no earlier than the time taken before the pull and no
        // later than now, as compared by string order.
        assertTrue(stamp.compareTo(before) >= 0 && stamp.compareTo(Global_Data.getNowIndata()) <= 0);
    }

    @Test
    public void guestScrollingPastTheFirstPageGetsTheLoginScreen() throws Exception {
        // Alternating sexes means a guest sees both, so there are still 22 plus the seeded members
        // to page through.
        for (int i = 0; i < 22; i++) member("회원" + i, i % 2 == 0 ? "F" : "M", 30, "서울", "영화");
        open("");
        phone.until(() -> members().getCount() == 20);
        members().setSelection(19);
        // A guest reaching the end of page one gets the login dialog instead of page two.
        phone.until(() -> phone.current() instanceof Dialog_Login);
        // The count staying at 20 proves that no second page was appended behind the dialog.
        assertEquals(20, members().getCount());
    }

    @Test
    public void anEmptyListSaysSo() throws Exception {
        // Moving all three seeded members to status "99" leaves `minsu01` with nobody to list.
        for (String id : new String[] {"jiyoung02", "soyeon04", "eunji06"}) store.byLogin(id).status = "99";
        open("minsu01");
        phone.settle(300, null);
        // An empty reply must leave zero rows and tell the user with a toast, not fail silently.
        assertEquals(0, members().getCount());
        assertEquals("목록이 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberWithoutAnIntroductionIsShownInFullAndOpens() throws Exception {
        // A null introduction covers rows built from a server record that lacks the field.
        member("소개없음", "F", 30, "부산", "운동").introduce = null;
        open("minsu01");
        phone.until(() -> members().getCount() == 4);
        // The row is rendered through the adapter directly so the test can read its interest text
        // without scrolling the list.
        View row = members().getAdapter().getView(rowOf(members(), "username", "소개없음"), null, members());
        assertEquals("운동", ((TextView) row.findViewById(R.id.textinterest)).getText().toString());
        // Opening the profile of this member must also work; `tapRow` fails if the detail screen
        // never appears.
        tapRow("소개없음");
    }

    @Test
    public void theListComesBackWhenTheSystemRecreatesItsFragment() throws Exception {
        open("minsu01");
        phone.until(() -> members().getCount() == 3);
        // After a rotation or a restore, the system makes the fragment again through its no-argument constructor.
        Fragment_MemberCircle again = (Fragment_MemberCircle) main.getSupportFragmentManager().getFragmentFactory()
                .instantiate(main.getClassLoader(), Fragment_MemberCircle.class.getName());
        // The fragment is added on top of `android.R.id.content` so it runs its own lifecycle
        // separately from the pager's copy.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, again).commitNow();
        // A fragment rebuilt without arguments has no data to show, so it asks for a refresh
        // instead.
        phone.until(() -> "새로고침 해주세요.".equals(ShadowToast.getTextOfLatestToast()));
        // After that pull, the fragment loads the same three seeded members as the original one.
        AppRun.pull(again.getView().findViewById(R.id.swipe_refresh_layout));
        phone.until(() -> ((ListView) again.getView().findViewById(R.id.member_list)).getCount() == 3);
    }

    @Test
    public void searchFiltersReloadTheListAndTheServerAppliesEach() throws Exception {
        // 수아 and 수진 match every filter below; each of the other four fails exactly one (age, area,
        // interest, photo).
        Store.Member popular = member("수아", "F", 34, "부산", "운동");
        Store.Member quiet = member("수진", "F", 35, "부산", "운동");
        // Both matching members share one stored picture, so the photo filter keeps them both.
        quiet.profile = popular.profile = photo(40, 30);
        // More views rank 수아 first under the popularity order.
        popular.views = 9;
        member("이십대", "F", 25, "부산", "운동").profile = quiet.profile;
        member("서울녀", "F", 35, "서울", "운동").profile = quiet.profile;
        member("음악녀", "F", 35, "부산", "음악").profile = quiet.profile;
        member("사진없음", "F", 35, "부산", "운동");
        open("minsu01");
        // The search button is used only after the main screen's `ment` has been filled.
        phone.until(() -> !main.ment.isEmpty());

        Popup_ChatSearch popup = openSearch();
        // Each `select` asserts that the label exists, so a renamed spinner entry fails here
        // rather than in the result check.
        select(popup, R.id.spinner_age, "30대");
        select(popup, R.id.spinner_location, "부산");
        select(popup, R.id.spinner_interest, "운동");
        select(popup, R.id.spinner_photo, "있음");
        select(popup, R.id.spinner_order, "인기");
        popup.findViewById(R.id.search_ok).performClick();
        // Popularity order puts 수아 (9 views) before 수진.
        phone.until(() -> names().equals(Arrays.asList("수아", "수진")));

        popup = openSearch();
        // Only the order changes; the other filters chosen in the earlier search are expected to
        // stay.
        select(popup, R.id.spinner_order, "최신");
        popup.findViewById(R.id.search_ok).performClick();
        // Newest first puts 수진 first because that member was created after 수아.
        phone.until(() -> names().equals(Arrays.asList("수진", "수아")));
    }

    @Test
    public void searchWithNothingChangedOrCancelledKeepsTheList() throws Exception {
        open("minsu01");
        phone.until(() -> members().getCount() == 3);
        // The adapter instance is captured so that any reload, which would replace it, shows up in
        // the `assertSame` at the end.
        Object adapter = members().getAdapter();
        openSearch().findViewById(R.id.search_ok).performClick();
        phone.settle(500, null);
        Popup_ChatSearch popup = openSearch();
        // A changed filter that is then cancelled must not be applied.
        select(popup, R.id.spinner_location, "대구");
        popup.findViewById(R.id.search_no).performClick();
        phone.settle(500, null);
        // The same adapter proves that neither the unchanged OK nor the cancel reloaded the list.
        assertSame(adapter, members().getAdapter());
        assertEquals(3, members().getCount());
    }

    @Test
    public void profileFromARowShowsTheMemberAndTheFullPicture() throws Exception {
        Store.Member m = member("사진녀", "F", 29, "부산", "여행");
        m.profile = photo(40, 30);
        m.introduce = "사진 보세요";
        Activity profile = openProfile("minsu01", "사진녀");
        // The age appears with its surrounding spaces and brackets, so it is matched as one text
        // element.
        assertTrue(phone.texts().containsAll(Arrays.asList("사진녀", " (29) ", "부산", "사진 보세요", "여행")));

        profile.findViewById(R.id.profileimg).performClick();
        phone.until(() -> phone.current() instanceof Activi_ImageInDetail);
        // The full-size viewer receives the image URL made from `Global_Data.IMAGE_URL` plus the
        // stored file name.
        assertEquals(Global_Data.IMAGE_URL + m.profile, phone.current().getIntent().getStringExtra("imgurl"));
        ImageView big = phone.current().findViewById(R.id.detail_image);
        // The bitmap width of 40 matches `photo(40, 30)`, so the viewer must be showing that
        // stored file.
        phone.until(() -> big.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 40);
    }

    @Test
    public void profileOfABoardAuthorIsFilledFromTheServer() throws Exception {
        // Members reached from a board post are filled in from a server lookup, so the
        // introduction set here must come back from the server.
        store.byLogin("eunji06").introduce = "책 좋아해요";
        open("minsu01");
        openAuthor("은지");
        // Area and interest come from the seeded record of 은지, which the post row alone does not
        // hold.
        assertTrue(phone.texts().containsAll(Arrays.asList("은지", "대구", "책 좋아해요", "독서")));
    }

    @Test
    public void profileWarnsWhenTheNetworkDrops() throws Exception {
        Activity profile = openProfile("minsu01", "지영");
        ConnectivityManager cm = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and then broadcasting the change imitates losing the
        // connection while the profile is open.
        shadowOf(cm).setActiveNetworkInfo(null);
        profile.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.until(() -> "네트워크 연결이 필요합니다.".equals(ShadowToast.getTextOfLatestToast()));

        // Leaving the profile must unregister its network receiver; the check below scans every
        // receiver still registered on the application.
        profile.findViewById(R.id.detailExit).performClick();
        phone.until(() -> phone.current() == main);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver instanceof NetworkStateReceiver));
    }

    @Test
    public void reportingAMemberSendsTheReasonAndDropsThemFromTheList() throws Exception {
        Activity profile = openProfile("minsu01", "지영");
        profile.findViewById(R.id.detailReport).performClick();
        // The second report option maps to the reason stored on the server below.
        phone.until(() -> phone.current() instanceof Popup_ProfileReport);
        ((RadioButton) phone.current().findViewById(R.id.cb_report_2)).setChecked(true);
        phone.current().findViewById(R.id.report_ok).performClick();
        // On success the profile closes and the reported member is removed from the list, leaving
        // 2 of the 3 seeded.
        phone.until(() -> phone.current() == main && members().getCount() == 2);
        assertEquals("신고가 완료 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(names().contains("지영"));
        Store.Report r = store.reports.get(0);
        // The report is stored as its kind, the reporter's idx, the target's idx and the chosen
        // reason.
        assertEquals(Arrays.asList("profile", "000001", "000002", "욕설/비방"), Arrays.asList(r.kind, r.reporter, r.target, r.reason));
    }

    @Test
    public void reportNeedsAChoiceTakesFreeTextAndTellsAFailure() throws Exception {
        openProfile("minsu01", "지영").findViewById(R.id.detailReport).performClick();
        phone.until(() -> phone.current() instanceof Popup_ProfileReport);
        Activity popup = phone.current();
        // With no option checked the OK button only shows a toast and sends nothing.
        popup.findViewById(R.id.report_ok).performClick();
        assertEquals("분류를 선택해 주세요.", ShadowToast.getTextOfLatestToast());

        // Status "70" on the reporter makes the server refuse the report, which the app must show
        // as a failure.
        store.byLogin("minsu01").status = "70";
        ((RadioButton) popup.findViewById(R.id.cb_report_5)).setChecked(true);
        ((EditText) popup.findViewById(R.id.edit_report)).setText("연락처를 요구해요");
        // The fifth option uses the free text typed into `edit_report` as the reason.
        popup.findViewById(R.id.report_ok).performClick();
        phone.until(() -> "신고가 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused report must leave nothing stored.
        assertTrue(store.reports.isEmpty());

        // Setting the status back to "0" and retrying from the same popup shows that a failure
        // leaves it usable.
        store.byLogin("minsu01").status = "0";
        popup.findViewById(R.id.report_ok).performClick();
        phone.until(() -> !store.reports.isEmpty());
        assertEquals("연락처를 요구해요", store.reports.get(0).reason);
    }

    @Test
    public void chatFromAProfileOpensTheSameRoomEveryTime() throws Exception {
        // Round 0 logs in and opens the profile; round 1 reuses the open main screen and only taps
        // the row.
        for (int round = 0; round < 2; round++) {
            // Both rounds must reach the same chat room rather than creating a second one.
            Activity profile = round == 0 ? openProfile("minsu01", "지영") : tapRow("지영");
            profile.findViewById(R.id.chat_connect_btn).performClick();
            phone.until(() -> phone.current() instanceof Activi_SocketChatScreen);
            assertEquals("지영", ((android.widget.TextView) phone.current().findViewById(R.id.text_top)).getText().toString());
            phone.current().findViewById(R.id.chatBack).performClick();
            phone.until(() -> phone.current() == main);
        }
        // A single room after two entries shows that the second entry reused it.
        assertEquals(1, store.rooms.size());
        Store.Room room = store.rooms.values().iterator().next();
        // The last room number entered is kept in preferences as `beforernum`.
        assertEquals(room.roomnum, prefs().getString("beforernum", ""));
        assertTrue(room.has("000001") && room.has("000002"));
    }

    @Test
    public void chatIsRefusedAfterABlockAndSendsTheUnentitledToThePurchaseScreen() throws Exception {
        Activity profile = openProfile("minsu01", "지영");
        // A block between 000002 and 000001 is added after the profile opened, so the refusal must
        // come from the server at tap time.
        store.blocks.add("000002>000001");
        profile.findViewById(R.id.chat_connect_btn).performClick();
        phone.until(() -> phone.current() == main);
        assertEquals(main.getString(R.string.blockchat), ShadowToast.getTextOfLatestToast());

        store.blocks.clear();
        // With no block but no chat entitlement, the tap goes to the purchase screen instead of a
        // room.
        store.byLogin("minsu01").chatEntitled = false;
        tapRow("지영").findViewById(R.id.chat_connect_btn).performClick();
        phone.until(() -> phone.current() instanceof View_InappOnce);
        // The purchase screen is told which member the chat was for.
        assertEquals("000002", phone.current().getIntent().getStringExtra("mid"));
        assertTrue(store.rooms.isEmpty());
    }

    @Test
    public void chatNeedsTheOtherSexAndALiveMember() throws Exception {
        open("minsu01");
        // 현우 is reached through the text board because the member list never shows a member of the
        // viewer's own sex.
        openAuthor("현우").findViewById(R.id.chat_connect_btn).performClick();
        assertEquals("이성끼리 대화가 가능합니다.", ShadowToast.getTextOfLatestToast());
        phone.current().findViewById(R.id.detailExit).performClick();
        phone.until(() -> phone.current() == main);

        Activity profile = tapRow("지영");
        // The member leaves between opening the profile and tapping chat, so only the server's
        // reply can catch it.
        store.byLogin("jiyoung02").status = "99";
        profile.findViewById(R.id.chat_connect_btn).performClick();
        phone.until(() -> "탈퇴한 회원입니다.".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast the app must not stay on the chat or profile screen.
        phone.until(() -> !(phone.current() instanceof Activi_SocketChatScreen) && !(phone.current() instanceof Activi_MemberDetail));
    }

    @Test
    public void aGuestIsAskedToLogInToChatOrReport() throws Exception {
        open("");
        phone.until(() -> members().getCount() > 0);
        Activity profile = tapRow("지영");
        // For a guest, both chat and report lead to the login dialog instead of acting.
        profile.findViewById(R.id.chat_connect_btn).performClick();
        phone.until(() -> phone.current() instanceof Dialog_Login);
        // Backing out of the login dialog returns to the same profile instance, so report can be
        // tried from it.
        phone.current().onBackPressed();
        phone.until(() -> phone.current() == profile);
        profile.findViewById(R.id.detailReport).performClick();
        phone.until(() -> phone.current() instanceof Dialog_Login);
    }

    // ---------------------------------------------------------------- helpers

    private Store.Member member(String name, String sex, int age, String area, String interest) {
        // The birth year counts the first year as age one: age 30 in 2025 gives "1996", which the
        // app shows as 2025 - 1996 + 1 = 30.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - age + 1);
        // Every generated member shares the same password and leaves the last two fields empty.
        return store.newMember("user" + made++, "pass1234", name, sex, year, area, interest, "", "");
    }

    /** A stored profile picture of this size, as an upload leaves it. */
    private String photo(int w, int h) throws Exception {
        // The file name returned by the store is what a member's `profile` field holds.
        return store.putFile("upload/user", "jpeg", AppRun.jpeg(w, h), "image/jpeg");
    }

    private void open(String loginId) throws Exception {
        main = AppRun.openMainAs(phone, loginId);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private ListView members() {
        return main.findViewById(R.id.member_list);
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        // Names are read from the adapter's `JSONObject` items, so the list reflects the data
        // order, not what is drawn.
        for (int i = 0; i < members().getCount(); i++) out.add(((JSONObject) members().getItemAtPosition(i)).optString("username"));
        return out;
    }

    private static int rowOf(ListView list, String key, String value) {
        for (int i = 0; i < list.getCount(); i++) {
            // The first row whose field matches wins; a duplicate value later in the list is never
            // reached.
            if (((JSONObject) list.getItemAtPosition(i)).optString(key).equals(value)) return i;
        }
        // Failing with the missing value names which member the test expected to find.
        throw new AssertionError(value + " is not listed");
    }

    private Activity tapRow(String name) throws Exception {
        // A null view is enough here because the list's item-click handling is given only the
        // position.
        members().performItemClick(null, rowOf(members(), "username", name), 0);
        phone.until(() -> phone.current() instanceof Activi_MemberDetail);
        return phone.current();
    }

    /** The profile of a text board post's author, as a tap on the post opens it. */
    private Activity openAuthor(String name) throws Exception {
        ListView talk = main.findViewById(R.id.list_talk);
        phone.until(() -> talk.getCount() > 0);
        // Text board rows carry the author's name under `busername`, not `username`.
        talk.performItemClick(null, rowOf(talk, "busername", name), 0);
        phone.until(() -> phone.current() instanceof Activi_MemberDetail);
        return phone.current();
    }

    private Activity openProfile(String loginId, String name) throws Exception {
        open(loginId);
        phone.until(() -> members().getCount() > 0);
        return tapRow(name);
    }

    private Popup_ChatSearch openSearch() throws Exception {
        main.findViewById(R.id.member_search).performClick();
        phone.until(() -> phone.current() instanceof Popup_ChatSearch);
        return (Popup_ChatSearch) phone.current();
    }

    private static void select(Activity popup, int id, String label) {
        Spinner s = popup.findViewById(id);
        // The loop does not stop at a match, so with duplicate labels the last match is selected.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).toString().equals(label)) s.setSelection(i);
        // If the label is missing, the selection stays unchanged and this assertion fails with the
        // label that was asked for.
        assertEquals(label, s.getSelectedItem().toString());
    }
}

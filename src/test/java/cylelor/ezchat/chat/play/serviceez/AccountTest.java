/*
 * Drives the account screens end to end under Robolectric. Each test taps, types and presses back
 * on whatever screen phone.current() returns, waits for the next screen or toast, and then checks
 * both the app's default preferences and the member records in server.store. A new server is
 * started before every test and stopped after it, and several tests stop it partway through to
 * reach the app's failure messages. Member fields are changed directly in server.store between
 * steps to force server refusals. Most checks go through expectToast, which clears the toast
 * record before tapping, so only a toast caused by that tap counts.
 */
package cylelor.ezchat.chat.play.serviceez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import cylelor.ezchat.chat.play.serviceez.activi.Activi_EditMyProfile;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_MemberDetail;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_UseLaw;
import cylelor.ezchat.chat.play.serviceez.outsidetool.LocalStorageHandler;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Confirm;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_FindId;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_FindPwd;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Login;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_SignUp;
import cylelor.ezchat.chat.play.serviceez.popup.Signup_UseHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Phone;
import standin.StandInServer;
import standin.Store;

/** Login, sign-up and the terms, phone verification, finding the ID and password, profile edit, withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Computed once when the class loads. Expected ages are this year minus the birth year plus
     * one, so the birth year counts as the first year of age.
     */
    private static final int THIS_YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private StandInServer server;
    private final Phone phone = new Phone();

    @Before
    public void startServer() {
        // Each test gets its own server and store, so members created or changed in one test do
        // not carry into the next.
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        // Runs after every test, including those that already called stopRunning partway through.
        StandInServer.stopRunning();
    }

    // ---------------------------------------------------------------- login

    @Test
    public void loginFromTheMainScreenReopensTheAppAsTheMember() throws Exception {
        openLogin();
        type(R.id.login_id, "minsu01");
        type(R.id.login_pwd, "pass1234");
        expectToast(R.id.login_ok, "로그인에 성공하였습니다.");
        // A success toast is not enough. The test also waits until the main screen is current and
        // the mainid preference has been written.
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage && !prefs().getString("mainid", "").isEmpty());
        // The idx the app stores must be the one the server assigned to that login.
        assertEquals(server.store.byLogin("minsu01").idx, prefs().getString("idx", ""));
        assertEquals("민수", text(R.id.more_nickname));
        // The drawer shows THIS_YEAR - 1992 + 1 for a member born in 1992.
        assertEquals(String.valueOf(THIS_YEAR - 1992 + 1), text(R.id.more_age));
    }

    @Test
    public void everyLoginGatedControlOfTheMainScreenOpensLoginForAGuest() throws Exception {
        Acto_ActionBarTabPage main = AppRun.openMain(phone);
        // Each control behind the top menu must send a guest to Dialog_Login. Two back presses
        // must return to the same main screen instance before the next control is tried.
        int[] gated = {R.id.top_chat, R.id.more_editmyprofile, R.id.more_cus, R.id.more_alarm, R.id.more_account, R.id.more_signout};
        for (int id : gated) {
            click(R.id.top_menu);
            click(id);
            phone.until(() -> phone.current() instanceof Dialog_Login);
            back();
            back();
            phone.until(() -> phone.current() == main);
        }
        GridView board = main.findViewById(R.id.list_board);
        // The board and the member list fill after the screen opens, so each is waited on before
        // its first row is clicked.
        phone.until(() -> board.getCount() > 0);
        board.performItemClick(board.getAdapter().getView(0, null, board), 0, 0);
        phone.until(() -> phone.current() instanceof Dialog_Login);
        back();
        back();
        ListView members = main.findViewById(R.id.member_list);
        phone.until(() -> phone.current() == main && members.getCount() > 0);
        members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
        phone.until(() -> phone.current() instanceof Activi_MemberDetail);
        // A guest may open a member's detail page, but its connect button again leads to login.
        open(R.id.chat_connect_btn, Dialog_Login.class);
    }

    @Test
    public void loginRefusalsShowTheCodesMessages() throws Exception {
        // Status "70" on an existing member makes the later login come back with the
        // blocked-member toast.
        server.store.byLogin("jihoon05").status = "70";
        openLogin();
        ShadowToast.reset();
        // Typing an ID with an upper-case letter brings the unusable-character toast at once. The
        // next tap then reports the ID as too short.
        type(R.id.login_id, "Minsu01");
        assertEquals("사용할 수 없는 문자 입니다.", ShadowToast.getTextOfLatestToast());
        expectToast(R.id.login_ok, "아이디는 5글자 이상입니다.");
        // 31 characters, one over the limit of 30 that the toast names.
        type(R.id.login_id, "abcdefghijabcdefghijabcdefghij1");
        expectToast(R.id.login_ok, "아이디는 30글자 이하입니다.");
        // From here each step changes one field, so each refusal has a single cause: missing
        // password, wrong password, unknown ID, then the blocked member.
        type(R.id.login_id, "minsu01");
        expectToast(R.id.login_ok, "비밀번호를 확인해 주세요.");
        type(R.id.login_pwd, "wrong123");
        expectToast(R.id.login_ok, "비밀번호가 다릅니다.");
        type(R.id.login_id, "nobody99");
        expectToast(R.id.login_ok, "비회원 입니다.");
        type(R.id.login_id, "jihoon05");
        type(R.id.login_pwd, "pass1234");
        expectToast(R.id.login_ok, "차단된 회원입니다.");
        StandInServer.stopRunning();
        // With the server stopped, the tap ends in the generic error toast, and no mainid may be
        // stored.
        expectToast(R.id.login_ok, "알 수 없는 에러.");
        assertEquals("", prefs().getString("mainid", ""));
    }

    // ---------------------------------------------------------------- sign-up

    @Test
    public void signUpReadsTheTermsAndLogsTheNewMemberInThroughVerification() throws Exception {
        openSignUp();
        passNameChecks();
        // The four term screens must show server.store.cus entries 0 to 3, in order. Each one is
        // opened, read and cancelled back to the same sign-up screen.
        int[] terms = {R.id.view_law, R.id.view_personal, R.id.view_handle, R.id.view_push};
        for (int i = 0; i < terms.length; i++) {
            Activity signUp = phone.current();
            click(terms[i]);
            String expected = server.store.cus.get(i);
            phone.until(() -> phone.current() != signUp && expected.equals(text(R.id.list_handletext)));
            click(R.id.handle_cancel);
            phone.until(() -> phone.current() == signUp);
        }
        // The agree box is ticked after the term screens, and fillPasswordsSexYear then picks
        // female and spinner position 30.
        click(R.id.check_agree);
        fillPasswordsSexYear();
        type(R.id.su_introduce, "반가워요");
        expectToast(R.id.su_signup, "회원가입에 성공하였습니다.");
        // After sign-up the new member goes straight to phone verification, and the idx preference
        // already holds the new member's idx.
        phone.until(() -> phone.current() instanceof Dialog_Confirm);
        Store.Member made = server.store.byLogin("newbie77");
        assertEquals(made.idx, prefs().getString("idx", ""));
        assertEquals("F", made.sex);
        // The main screen opens only after verifying, and the server's injung field becomes "1".
        verifyPhone("01055557777");
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);
        assertEquals("새친구님", text(R.id.more_nickname));
        assertEquals("1", made.injung);
    }

    @Test
    public void nicknameAndIdChecksShowTheCodesMessages() throws Exception {
        // A member already holding this nickname makes the duplicate check fail.
        arrangeMember("dahye07", "다혜누나");
        openSignUp();
        expectToast(R.id.checkNickName, "닉네임을 입력해 주세요.");
        type(R.id.su_nickname, "가나");
        expectToast(R.id.checkNickName, "닉네임은 3글자 이상입니다.");
        type(R.id.su_nickname, "다혜누나");
        expectToast(R.id.checkNickName, "이미 존재하는 닉네임 입니다.");
        // With eleven letters, the check tap gives the length-unusable toast, not the 10-letter
        // limit that the sign-up tap gives.
        type(R.id.su_nickname, "가나다라마바사아자차카");
        expectToast(R.id.checkNickName, "입력한 글자 개수로는 사용불가능 합니다.");
        expectToast(R.id.checkId, "아이디를 입력해 주세요.");
        // Four letters, one under the minimum of 5.
        type(R.id.su_id, "abcd");
        expectToast(R.id.checkId, "아이디는 5글자 이상입니다.");
        type(R.id.su_id, "minsu01");
        expectToast(R.id.checkId, "이미 사용중인 아이디입니다.");
    }

    @Test
    public void signUpFormChecksShowTheCodesMessages() throws Exception {
        openSignUp();
        // The sign-up checks run in a fixed order. Each step fixes only the failing field so that
        // the next tap shows the next check.
        expectToast(R.id.su_signup, "닉네임은 3글자 이상입니다.");
        type(R.id.su_nickname, "가나다라마바사아자차카");
        expectToast(R.id.su_signup, "닉네임은 10글자 이하입니다.");
        type(R.id.su_nickname, "새친구님");
        expectToast(R.id.su_signup, "아이디는 5글자 이상입니다.");
        type(R.id.su_id, "newbie77");
        expectToast(R.id.su_signup, "닉네임 중복체크를 해주세요.");
        expectToast(R.id.checkNickName, "사용가능한 닉네임 입니다.");
        expectToast(R.id.su_signup, "아이디 중복체크를 해주세요.");
        expectToast(R.id.checkId, "사용가능한 아이디 입니다.");
        // Changing the nickname and ID after they passed their checks resets both, so each must be
        // checked again.
        type(R.id.su_nickname, "새친구야");
        type(R.id.su_id, "newbie78");
        expectToast(R.id.su_signup, "닉네임 중복체크를 해주세요.");
        expectToast(R.id.checkNickName, "사용가능한 닉네임 입니다.");
        expectToast(R.id.su_signup, "아이디 중복체크를 해주세요.");
        expectToast(R.id.checkId, "사용가능한 아이디 입니다.");
        type(R.id.su_pwd, "secret99");
        type(R.id.su_pwdre, "secret98");
        expectToast(R.id.su_signup, "비밀번호를 확인해 주세요.");
        type(R.id.su_pwdre, "secret99");
        expectToast(R.id.su_signup, "생년을 선택 하셔야 합니다.");
        // Position 1 is a year the app counts as underage, but the agreement check comes first.
        // Position 19 later passes the age check.
        year(1);
        expectToast(R.id.su_signup, "모든 약관에 동의하셔야 합니다.");
        click(R.id.check_agree);
        // The first tap on the push box keeps the all-terms refusal. After the second tap, the
        // form reaches the age check.
        click(R.id.check_push_agree);
        expectToast(R.id.su_signup, "모든 약관에 동의하셔야 합니다.");
        click(R.id.check_push_agree);
        expectToast(R.id.su_signup, "미성년자는 가입할 수 없습니다.");
        year(19);
        type(R.id.su_introduce, "hello");
        // A Latin-letter greeting is refused, and an empty greeting passes the form checks.
        expectToast(R.id.su_signup, "인사말은 한글만 입력 가능합니다.");
        type(R.id.su_introduce, "");
        // The form passes every local check, yet the server answers with the failure toast, and
        // the same toast appears with the server stopped. No member is created either way.
        expectToast(R.id.su_signup, "회원가입에 실패하였습니다.");
        StandInServer.stopRunning();
        expectToast(R.id.su_signup, "회원가입에 실패하였습니다.");
        assertNull(server.store.byLogin("newbie78"));
    }

    @Test
    public void signUpFromTheDeviceOfAWithdrawnMemberShowsTheServersNotice() throws Exception {
        // The device ID is fixed so that the withdrawn member can carry the same device. The
        // server then answers sign-up with the notice stored under "99" in blockments.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Store.Member gone = arrangeMember("gone0001", "떠난회원님");
        gone.device = "a1b2c3d4";
        gone.status = "99";
        openSignUp();
        passNameChecks();
        click(R.id.check_agree);
        fillPasswordsSexYear();
        expectToast(R.id.su_signup, server.store.blockments.getString("99"));
        assertNull(server.store.byLogin("newbie77"));
    }

    @Test
    public void termsScreensCloseTheirLoadingDialogWhenTheServerIsDown() throws Exception {
        Acto_ActionBarTabPage main = AppRun.openMain(phone);
        StandInServer.stopRunning();
        click(R.id.top_menu);
        open(R.id.more_yak, Activi_UseLaw.class);
        // The terms screen shows a loading dialog. With the server down, the test waits for that
        // dialog to close rather than stay up.
        phone.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        back();
        phone.until(() -> phone.current() == main);
        open(R.id.top_chat, Dialog_Login.class);
        open(R.id.login_signup, Dialog_SignUp.class);
        open(R.id.view_handle, Signup_UseHandle.class);
        phone.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // ---------------------------------------------------------------- phone verification

    @Test
    public void verifyingThePhoneStopsTheAskingAtTheNextStart() throws Exception {
        // This member has not verified a phone, so the confirm dialog appears as soon as the app
        // opens.
        AppRun.openMainAs(phone, "soyeon04");
        phone.until(() -> phone.current() instanceof Dialog_Confirm);
        verifyPhone("01055550004");
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);
        assertEquals("1", server.store.byLogin("soyeon04").injung);
        assertEquals("01055550004", server.store.byLogin("soyeon04").phone);
        // A second Phone starting the app for the same member must stay on the main screen after
        // one second, because the server now holds injung "1".
        Phone again = new Phone();
        AppRun.openMainAs(again, "soyeon04");
        again.settle(1000, null);
        assertTrue(again.current() instanceof Acto_ActionBarTabPage);
    }

    @Test
    public void verificationChecksShowTheCodesMessages() throws Exception {
        AppRun.openMainAs(phone, "jihoon05");
        phone.until(() -> phone.current() instanceof Dialog_Confirm);
        Activity confirm = phone.current();
        // Back does not close the confirm dialog; after 300 ms it is still the current screen.
        back();
        phone.settle(300, null);
        assertTrue(phone.current() == confirm);
        // Each check is tried with only the earlier fields valid: empty number, short number,
        // empty code, two-digit code, then a four-digit code before any request.
        expectToast(R.id.cf_request, "전화번호를 입력해 주세요.");
        type(R.id.cf_pnum, "0101234");
        expectToast(R.id.cf_request, "유효하지 않은 전화번호 입니다.");
        expectToast(R.id.cf_ok, "인증번호를 입력해 주세요.");
        type(R.id.cf_innum, "12");
        expectToast(R.id.cf_ok, "인증번호를 정확히 입력해 주세요.");
        type(R.id.cf_innum, "1234");
        expectToast(R.id.cf_ok, "인증요청을 해주세요.");
        type(R.id.cf_pnum, "01055550005");
        Store.Member jihoon = server.store.byLogin("jihoon05");
        // The code request fails while the member's status is "70" and succeeds once it is back to
        // "0".
        jihoon.status = "70";
        expectToast(R.id.cf_request, "인증번호가 발송에 실패하였습니다. 다시 시도해 주세요.");
        jihoon.status = "0";
        expectToast(R.id.cf_request, "인증번호가 발송 되었습니다.");
        String code = lastSmsCode();
        // The wrong code is picked to differ from the real one whatever the real code is.
        type(R.id.cf_innum, code.equals("0000") ? "0001" : "0000");
        expectToast(R.id.cf_ok, "인증번호가 올바르지 않습니다.");
        type(R.id.cf_innum, code);
        // Changing the stored code record makes the confirm fail although the typed code is right.
        server.store.smsCodes.get(jihoon.idx)[2] = "0";
        expectToast(R.id.cf_ok, "인증 완료가 실패하였습니다. 다시 시도해 주세요.");
        // After three minutes of main-looper time, the same confirm asks for a new request, and
        // injung stays "0".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        expectToast(R.id.cf_ok, "인증요청을 해주세요.");
        assertEquals("0", jihoon.injung);
    }

    // ---------------------------------------------------------------- find ID and password

    @Test
    public void findIdAndPasswordSendThemByTextMessage() throws Exception {
        Activity login = openLogin();
        open(R.id.login_findid, Dialog_FindId.class);
        type(R.id.fi_pnum, "01012340002");
        // Each finder closes back to the same login screen and texts its answer to the given
        // number, which is checked in the newest sentSms entry.
        expectToast(R.id.fi_ok, "문자로 아이디가 전송되었습니다.");
        phone.until(() -> phone.current() == login);
        assertTrue(lastSms("01012340002").contains("jiyoung02"));
        open(R.id.login_findpwd, Dialog_FindPwd.class);
        type(R.id.fp_id, "jiyoung02");
        type(R.id.fp_pnum, "01012340002");
        expectToast(R.id.fp_ok, "문자로 비밀번호가 전송되었습니다.");
        phone.until(() -> phone.current() == login);
        assertTrue(lastSms("01012340002").contains("pass1234"));
    }

    @Test
    public void findIdAndPasswordRefusalsShowTheCodesMessages() throws Exception {
        openLogin();
        open(R.id.login_findid, Dialog_FindId.class);
        expectToast(R.id.fi_ok, "전화번호를 입력해 주세요.");
        type(R.id.fi_pnum, "0101234");
        expectToast(R.id.fi_ok, "유효하지 않은 전화번호 입니다.");
        type(R.id.fi_pnum, "01099998888");
        expectToast(R.id.fi_ok, "입력한 번호로 가입된 아이디가 없습니다.");
        back();
        phone.until(() -> phone.current() instanceof Dialog_Login);
        open(R.id.login_findpwd, Dialog_FindPwd.class);
        type(R.id.fp_id, "abcd");
        expectToast(R.id.fp_ok, "아이디는 5글자 이상입니다.");
        type(R.id.fp_id, "soyeon04");
        expectToast(R.id.fp_ok, "전화번호를 입력해 주세요.");
        type(R.id.fp_pnum, "12345");
        expectToast(R.id.fp_ok, "유효하지 않은 전화번호 입니다.");
        type(R.id.fp_pnum, "01099998888");
        // For a known ID with a number nobody has, the answer is the missing-verified-phone
        // message. An unknown ID gets the no-account message instead.
        expectToast(R.id.fp_ok, "인증한 휴대폰번호 누락.");
        type(R.id.fp_id, "nobody99");
        expectToast(R.id.fp_ok, "입력한 번호로 가입된 아이디가 없습니다.");
        // No refusal may send a text message.
        assertTrue(server.store.sentSms.isEmpty());
    }

    // ---------------------------------------------------------------- profile edit

    @Test
    public void profileEditTakesAGalleryPhotoANewNicknameAndPasswordAndRedrawsTheDrawer() throws Exception {
        Store.Member me = arrangeMember("dahye07", "다혜누나");
        // The call settings are set to "1" so the test can show that saving leaves them unchanged.
        me.susincall = "1";
        me.susinvcall = "1";
        Activity edit = openProfileEdit("dahye07");
        assertEquals((THIS_YEAR - 1994 + 1) + "살", text(R.id.detailAge));
        assertEquals("여성", text(R.id.detailSex));
        assertEquals("여행", ((Spinner) edit.findViewById(R.id.su_interest)).getSelectedItem());
        click(R.id.editProfile);
        // With no photo set, item 0 picks from the gallery, and the result carries the file URI of
        // picture().
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        phone.until(() -> phone.current() == edit);
        type(R.id.editNickName, "다혜동생");
        expectToast(R.id.checkNickName, "사용가능한 닉네임 입니다.");
        type(R.id.editPwd, "newpass55");
        type(R.id.editPwdRe, "newpass55");
        expectToast(R.id.ok_btn, "회원정보수정이 완료되었습니다.");
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);
        assertEquals("다혜동생", text(R.id.more_nickname));
        assertEquals("다혜동생", me.username);
        Bitmap stored = BitmapFactory.decodeByteArray(server.store.files.get(me.profile).bytes, 0, server.store.files.get(me.profile).bytes.length);
        // png() is 60 by 40, so a square upload shows the app reshaped the picture before sending
        // it.
        assertEquals(stored.getWidth(), stored.getHeight());
        assertEquals("newpass55", me.password);
        assertEquals("1", me.susincall);
        assertEquals("1", me.susinvcall);
        // The profile preference holds the full image URL, and the drawer's redraw loads that URL
        // into ImageLoader's memory cache.
        String url = Global_Data.IMAGE_URL + me.profile;
        assertEquals(url, prefs().getString("profile", ""));
        phone.until(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
    }

    @Test
    public void profilePhotoIsRemovedThenRetakenWithTheCamera() throws Exception {
        Store.Member me = arrangeMember("dahye07", "다혜누나");
        // With a photo already set, item 0 of the same dialog removes the photo instead of picking
        // one.
        me.profile = server.store.putFile("upload/user", "png", png(), "image/png");
        Activity edit = openProfileEdit("dahye07");
        click(R.id.editProfile);
        ShadowToast.reset();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        phone.until(() -> "프로필 사진이 제거되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // The removal reaches the server before any save, and profile becomes "default" on both
        // sides.
        assertEquals("default", me.profile);
        assertEquals("default", prefs().getString("profile", ""));

        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the app finds one. PNG bytes
        // are then served at the app's EXTRA_OUTPUT URI, where a camera would write its picture.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(edit.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(edit.getPackageManager()).addIntentFilterForActivity(camera, capture);
        click(R.id.editProfile);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(output, () -> new java.io.ByteArrayInputStream(png()));
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        phone.until(() -> phone.current() == edit);
        expectToast(R.id.ok_btn, "회원정보수정이 완료되었습니다.");
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);
        // Saving uploads the captured picture under "upload/user/".
        assertTrue(me.profile.startsWith("upload/user/"));
    }

    @Test
    public void profileSaveChecksShowTheCodesMessages() throws Exception {
        arrangeMember("dahye07", "다혜누나");
        arrangeMember("sujin08", "수진언니");
        openProfileEdit("dahye07");
        // Checking the unchanged nickname gives the current-nickname message.
        expectToast(R.id.checkNickName, "현재 닉네임 입니다.");
        type(R.id.editNickName, "");
        expectToast(R.id.checkNickName, "닉네임을 입력해 주세요.");
        // The save tap's length messages put a space before "입니다", while the check tap's messages
        // do not.
        expectToast(R.id.ok_btn, "닉네임은 3글자 이상 입니다.");
        type(R.id.editNickName, "가나다라마바사아자차카");
        expectToast(R.id.ok_btn, "닉네임은 10글자 이하 입니다.");
        type(R.id.editNickName, "수진언니");
        // A changed nickname must be checked before saving, and the check then finds it taken by
        // the other member.
        expectToast(R.id.ok_btn, "닉네임 중복체크를 해주세요.");
        expectToast(R.id.checkNickName, "이미 존재하는 닉네임 입니다.");
        type(R.id.editNickName, "가나");
        expectToast(R.id.checkNickName, "닉네임은 3글자 이상입니다.");
        type(R.id.editNickName, "가나다라마바사아자차카");
        expectToast(R.id.checkNickName, "입력한 글자 개수로는 사용불가능 합니다.");
        type(R.id.editNickName, "다혜동생");
        expectToast(R.id.checkNickName, "사용가능한 닉네임 입니다.");
        type(R.id.editPwd, "newpass55");
        // A new password without a matching repeat fails.
        expectToast(R.id.ok_btn, "변경할 비밀번호가 일치하지 않습니다.");
        type(R.id.editPwd, "");
        type(R.id.editIntroduce, "hello");
        expectToast(R.id.ok_btn, "인사말은 한글만 입력 가능합니다.");
        type(R.id.editIntroduce, "반가워요 잘 지내요");
        // After the check has passed, another member takes the nickname on the server. The save
        // then fails with an alert instead of a toast, and the nickname stays the same.
        server.store.byLogin("sujin08").username = "다혜동생";
        click(R.id.ok_btn);
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "회원정보수정이 실패하였습니다. \n 다시 시도해 주세요.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("다혜누나", server.store.byLogin("dahye07").username);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInServer.stopRunning();
        // With the server stopped, the same alert appears.
        click(R.id.ok_btn);
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "회원정보수정이 실패하였습니다. \n 다시 시도해 주세요.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void aPickedPhotoThatIsRemovedIsNotSavedAndNoCameraAppTakesNoPicture() throws Exception {
        Store.Member me = arrangeMember("dahye07", "다혜누나");
        Activity edit = openProfileEdit("dahye07");
        // checkActivities(true) makes starting an unresolvable activity fail, so choosing the
        // camera item with no camera app starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.editProfile);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(R.id.editProfile);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        ImageView photo = edit.findViewById(R.id.editProfile);
        // The picked 60 by 40 picture is shown 128 pixels wide.
        phone.until(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 128);
        click(R.id.editProfile);
        ShadowToast.reset();
        // Removing a photo that was picked but never saved leaves the saved profile at "default".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        phone.until(() -> "프로필 사진이 제거되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        expectToast(R.id.ok_btn, "회원정보수정이 완료되었습니다.");
        assertEquals("default", me.profile);
    }

    @Test
    public void phoneVerifiedFromProfileEditShowsTheNumber() throws Exception {
        Store.Member me = arrangeMember("dahye07", "다혜누나");
        Activity edit = openProfileEdit("dahye07");
        // The verified-number row stays hidden until verifying from this screen, after which it
        // shows the number the server also stores.
        assertEquals(View.GONE, edit.findViewById(R.id.detail_inok).getVisibility());
        open(R.id.detailInnum, Dialog_Confirm.class);
        verifyPhone("01055558888");
        phone.until(() -> phone.current() == edit);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.detail_inok).getVisibility());
        assertEquals("01055558888", text(R.id.detail_inpnum));
        assertEquals("01055558888", me.phone);
    }

    // ---------------------------------------------------------------- withdrawal

    @Test
    public void withdrawalEmptiesTheChatStoreClosesTheAppAndEndsTheLogin() throws Exception {
        AppRun.openMainAs(phone, "jiyoung02");
        LocalStorageHandler chats = new LocalStorageHandler(RuntimeEnvironment.getApplication());
        // One unread local message makes the wipe visible, because getCountAllUnread must drop to
        // 0.
        chats.insert("000001", "000002", "안녕하세요", "2024-03-01 10:00:00", "0");
        click(R.id.top_menu);
        click(R.id.more_signout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.signout), shadowOf(confirm).getMessage().toString());
        ShadowToast.reset();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming withdrawal closes every screen, so current() becomes null, and it also shows
        // the success toast and clears mainid.
        phone.until(() -> phone.current() == null);
        assertEquals("회원 탈퇴가 성공하였습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("mainid", ""));
        assertEquals(0, chats.getCountAllUnread());
        assertTrue(server.store.byLogin("jiyoung02").withdrawn());

        // A fresh start that logs in with the withdrawn account gets the already-withdrawn toast.
        Phone again = new Phone();
        AppRun.openMain(again);
        again.current().findViewById(R.id.top_chat).performClick();
        again.until(() -> again.current() instanceof Dialog_Login);
        ((EditText) again.current().findViewById(R.id.login_id)).setText("jiyoung02");
        ((EditText) again.current().findViewById(R.id.login_pwd)).setText("pass1234");
        again.current().findViewById(R.id.login_ok).performClick();
        again.until(() -> "탈퇴신청 되어있습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withdrawalCancelledOrRefusedKeepsTheMember() throws Exception {
        Acto_ActionBarTabPage main = AppRun.openMainAs(phone, "jiyoung02");
        click(R.id.top_menu);
        click(R.id.more_signout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the confirm dialog.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.until(() -> !confirm.isShowing());
        // Status "99" makes the server refuse the withdrawal. The same main screen stays current,
        // and mainid is kept.
        server.store.byLogin("jiyoung02").status = "99";
        click(R.id.more_signout);
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.until(() -> "다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(phone.current() == main);
        assertFalse(prefs().getString("mainid", "").isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private Activity openLogin() throws InterruptedException {
        AppRun.openMain(phone);
        return open(R.id.top_chat, Dialog_Login.class);
    }

    private void openSignUp() throws InterruptedException {
        openLogin();
        click(R.id.login_signup);
        // Waiting for the interest spinner's adapter keeps the form steps from running before the
        // screen has filled it.
        phone.until(() -> phone.current() instanceof Dialog_SignUp
                && ((Spinner) phone.current().findViewById(R.id.su_interest)).getAdapter() != null);
    }

    private Activity openProfileEdit(String loginId) throws InterruptedException {
        AppRun.openMainAs(phone, loginId);
        click(R.id.top_menu);
        click(R.id.more_editmyprofile);
        // Ready only once the age text is filled, because tests read it first.
        phone.until(() -> phone.current() instanceof Activi_EditMyProfile && !text(R.id.detailAge).isEmpty());
        return phone.current();
    }

    /** A member with a nickname the app accepts (3 to 10 letters), phone verified. */
    private Store.Member arrangeMember(String loginId, String nickname) {
        // The store's lock is held so that the new record is complete before any other code that
        // locks the store sees it.
        synchronized (server.store) {
            Store.Member m = server.store.newMember(loginId, "pass1234", nickname, "F", "1994", "서울", "여행", "안녕하세요", "");
            m.injung = "1";
            // The number ends in the login's last four characters: "dahye07" gives "0101234ye07"
            // and "sujin08" gives "0101234in08".
            m.phone = "0101234" + loginId.substring(loginId.length() - 4);
            return m;
        }
    }

    private void passNameChecks() throws InterruptedException {
        type(R.id.su_nickname, "새친구님");
        expectToast(R.id.checkNickName, "사용가능한 닉네임 입니다.");
        type(R.id.su_id, "newbie77");
        expectToast(R.id.checkId, "사용가능한 아이디 입니다.");
    }

    private void fillPasswordsSexYear() {
        type(R.id.su_pwd, "secret99");
        type(R.id.su_pwdre, "secret99");
        click(R.id.su_female);
        // Spinner position 30 is a year that passes the age check.
        year(30);
    }

    private void year(int position) {
        ((Spinner) phone.current().findViewById(R.id.su_year)).setSelection(position);
    }

    /** Asks for a code on the open Dialog_Confirm, reads it from the text message and confirms it. */
    private void verifyPhone(String number) throws InterruptedException {
        type(R.id.cf_pnum, number);
        expectToast(R.id.cf_request, "인증번호가 발송 되었습니다.");
        type(R.id.cf_innum, lastSmsCode());
        expectToast(R.id.cf_ok, "인증이 완료 되었습니다.");
    }

    private String lastSmsCode() {
        // Keeps only the digits of the newest message, which gives the code when the code is the
        // only number in the text.
        return server.store.sentSms.get(server.store.sentSms.size() - 1).text.replaceAll("\\D", "");
    }

    private String lastSms(String number) {
        Store.Sms sms = server.store.sentSms.get(server.store.sentSms.size() - 1);
        // Also asserts that the newest message went to the expected number.
        assertEquals(number, sms.phone);
        return sms.text;
    }

    private static byte[] png() {
        // Deliberately not square, so a square result shows that the app reshaped it.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A picture in the phone's storage, as the gallery hands it over. */
    private static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file is rewritten with fresh png() bytes on every call.
            out.write(png());
        }
        return file;
    }

    /** Taps a control and waits for the screen it opens. */
    private Activity open(int id, Class<? extends Activity> screen) throws InterruptedException {
        click(id);
        phone.until(() -> screen.isInstance(phone.current()));
        return phone.current();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Acts on the screen that is current at call time, so a wait must come first whenever the
        // previous tap changes screens.
        phone.current().findViewById(id).performClick();
    }

    private void type(int id, String value) {
        ((EditText) phone.current().findViewById(id)).setText(value);
    }

    private void back() {
        // A full back press is a down event followed by an up event.
        phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void expectToast(int id, String expected) throws InterruptedException {
        // Clearing first means a toast with the same text left over from an earlier step cannot
        // satisfy the wait.
        ShadowToast.reset();
        click(id);
        phone.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}

/*
 * Startup screen that decides whether the user may reach the main tab page, and preloads its data.
 * onCreate builds the background loading thread but does not start it. It first routes the user
 * through the consent popup, then runtime permissions on API 23 and above or the power popup below
 * that; onActivityResult and onRequestPermissionsResult carry that chain on until savePinfo caches
 * device and carrier values and starts the thread. The thread checks the app with the server,
 * compares versions, reports install and connection info, sets up in-app payment data, looks up
 * the member and fetches three lists. It hands those lists to Acto_ActionBarTabPage by
 * CustomDataHolder ids. UI changes from the thread go through handler posts; most failures end in
 * finish, an update prompt or the maintenance alert.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Acto_ActionBarTabPage;
import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.CustomDataHolder;
import cylelor.ezchat.chat.play.serviceez.outsidetool.NetworkInfoUtil;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_AccessFirst;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_BlockGuide;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_Power;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class Activi_IntroLoading extends Activity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Requested as one batch on API 23 to 29. onRequestPermissionsResult goes on only if every
     * entry is granted, so adding a permission here makes it required for startup.
     */
    public static final String[] MANDATORY_PERMISSIONS = new String[]{
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.GET_ACCOUNTS,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CALL_PHONE
    };

    /**
     * Used on API 30 and above. It holds the same six entries as MANDATORY_PERMISSIONS, so which
     * array checkPermission picks does not change the request.
     */
    public static final String[] MANDATORY_PERMISSIONS30 = new String[]{
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.GET_ACCOUNTS,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CALL_PHONE
    };

    /**
     * Request code for the whole mandatory permission set.
     */
    private final int MANDATORY_PERMISSION_REQUEST = 100;

    public static final int REQ_FILE_PERMISSION_REQUEST = 41;
    /**
     * Request code for the system app-details settings screen opened by grantedAlert. On return,
     * onActivityResult asks for the permissions again whatever the result code.
     */
    public static final int REQ_CODE_APP_DETAILS_SETTING = 31;

    private static final int IAP_API_VERSION = 5;

    private static final int LOGIN_REQUEST_CODE = 1001;
    private static final int PURCHASE_REQUEST_CODE = 2001;

    SharedPreferences sharedPrefs;
    /**
     * Defaults to true when absent, so the first run of the loading thread reads the install
     * referrer. The thread then writes false.
     */
    public static final String KEY_PREFS_FIRST_LAUNCH = "first_launch";

    /**
     * Request codes for the consent and power popups. onActivityResult treats result code 1 from
     * either as acceptance; any other code closes this screen.
     */
    public static final int ACCESS_DIALOG = 2001;
    public static final int POWER_DIALOG = 3001;

    /**
     * Shared by the loading thread and the referrer thread started in handleReferrer, so both may
     * use it at once.
     */
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    /**
     * Created in onCreate and started only in savePinfo. A Thread can be started once, so
     * savePinfo may run only once per instance of this activity.
     */
    Thread introThread;
    /**
     * Built during field setup while the activity is created on the main thread. Its posts
     * therefore run on the main thread, which is why the loading thread sends every view change
     * through it.
     */
    Handler handler = new Handler();
    ProgressBar progress_intro;
    TextView loadingText;

    String phoneNum = "";
    Intent intent;
    /**
     * Application object, cast in onCreate. It receives the user id, name and app-open flag and
     * supplies the password for the member list request.
     */
    Global_Data cg;

    Handler purchaseHandler;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, which comes next; Android rejects a window feature
        // request once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_motion_introloading);

        // FLAG_SECURE keeps this window out of screenshots and recordings and off non-secure
        // displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // The cast works only if the manifest names Global_Data as the application class;
        // otherwise it throws ClassCastException at startup.
        cg = (Global_Data) getApplication();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        progress_intro = (ProgressBar) findViewById(R.id.progress_intro);
        loadingText = (TextView) findViewById(R.id.loadingText);

        // permitAll turns off StrictMode thread checks on the main thread, so disk or network work
        // there is not flagged and does not throw NetworkOnMainThreadException.
        if (Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Everything in run happens on a worker thread in one fixed order: app check, version
        // check, referrer, connection report, payment setup, member lookup, list fetches. Any
        // uncaught exception jumps to the outer catch.
        introThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.post(new Runnable() { // This thread runs in the UI
                        @Override
                        public void run() {
                            loadingText.setText("네트워크를 체크합니다.");
                            progress_intro.setProgress(0);
                        }
                    });

                    // Read before any request. The value "Not" means no connection, and it is
                    // acted on only after the first reply has parsed.
                    String networkStatus = NetworkInfoUtil.getConnectivityStatusString(Activi_IntroLoading.this);

                    // The first server check. A reply whose success field is "ok" leads into the
                    // version check; any other success value falls to the branch that asks
                    // getAPKExistNew.
                    String result = httpRequest.getAPKExist();
                    JSONObject json = new JSONObject(result);
                    // Lowercased so that "OK" or "Ok" from the server also passes the equals("ok")
                    // test below.
                    final String successAPK = json.getString("success").toLowerCase();
                    // The value is discarded, but getString still throws JSONException if the key
                    // is absent. The outer catch then ends the flow with the maintenance notice.
                    json.getString("packagename");

                    handler.post(new Runnable() { // This thread runs in the UI
                        @Override
                        public void run() {
                            progress_intro.setProgress(100);
                        }
                    });

                    // Connectivity is only acted on after the first request and its JSON parse
                    // have run. If that parse throws, the outer catch checks connectivity again
                    // and shows the toast.
                    if (networkStatus.equals("Not")) {
                        handler.post(new Runnable() { // This thread runs in the UI
                            @Override
                            public void run() {
                                Toast.makeText(Activi_IntroLoading.this, "네트워크 연결이 필요합니다.", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        if (successAPK.equals("ok")) {
                            handler.post(new Runnable() { // This thread runs in the UI
                                @Override
                                public void run() {
                                    loadingText.setText("어플리케이션 설정을 체크합니다.");
                                    progress_intro.setProgress(0);
                                }
                            });
                            // The second request runs only for a known app. A success field other
                            // than "ok" shows the maintenance alert, and return ends the thread
                            // with nothing further loaded.
                            String resultPage = httpRequest.getAPKVersion();
                            JSONObject versionJson = new JSONObject(resultPage);
                            String success = versionJson.getString("success").toLowerCase();
                            final String version = versionJson.getString("version");
                            if (!success.equals("ok")) {
                                handler.post(new Runnable() { // This thread runs in the UI
                                    @Override
                                    public void run() {
                                        fixAlert().show();
                                    }
                                });
                                return;
                            }
                            handler.post(new Runnable() { // This thread runs in the UI
                                @Override
                                public void run() {
                                    progress_intro.setProgress(100);
                                }
                            });
                            // versionName of the installed package, used both in the comparison
                            // and in the update dialog text.
                            String clientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            // Versions are compared as decimal numbers, not as dotted parts. "1.2"
                            // beats "1.15" because 1.2 > 1.15. A versionName that is not a plain
                            // number throws NumberFormatException, which the outer catch ends with
                            // the maintenance notice.
                            if (Float.parseFloat(version) > Float.parseFloat(clientVersion)) {
                                // A third request gets the store link. It runs only when the
                                // server version is higher, and the link is later opened with
                                // ACTION_VIEW.
                                final String packagemovepage = new JSONObject(httpRequest.getAPKExistNew()).getString("packagemovepage");

                                handler.post(new Runnable() { // This thread runs in the UI
                                    @Override
                                    public void run() {
                                        // Not cancelable, so back does not close it. Either button
                                        // finishes this screen, and only the positive one opens
                                        // the link first.
                                        new AlertDialog.Builder(Activi_IntroLoading.this)
                                                .setTitle("업데이트")
                                                .setMessage(" 마켓에 새로운 버전이 출시되었습니다.\n 현재버전(" + clientVersion + ") 마켓버전(" + version + ")\n 마켓으로 이동하시겠습니까?")
                                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse(packagemovepage));
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                })
                                                .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .show();
                                    }
                                });
                            } else {
                                // Runs on the first launch only. startConnection returns at once
                                // and the listener is called later, so the flag below is written
                                // before the referrer is read. A failed connection is therefore
                                // not tried again on later launches.
                                if (sharedPrefs.getBoolean(KEY_PREFS_FIRST_LAUNCH, true)) {
                                    // 유입 정보
                                    InstallReferrerClient mReferrerClient = InstallReferrerClient.newBuilder(Activi_IntroLoading.this).build();
                                    mReferrerClient.startConnection(new InstallReferrerStateListener() {
                                        @Override
                                        public void onInstallReferrerSetupFinished(int responseCode) {
                                            // Only OK leads to handleReferrer. The other codes are
                                            // logged and the loading flow carries on without
                                            // referrer data.
                                            switch (responseCode) {
                                                case InstallReferrerClient.InstallReferrerResponse.OK:
                                                    try {
                                                        Log.v("InstallReferrerClient", "InstallReferrer conneceted");
                                                        // getInstallReferrer can throw RemoteException.
                                                        // handleReferrer reads the details and sends them
                                                        // from its own thread.
                                                        ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                                        handleReferrer(response);
                                                        mReferrerClient.endConnection();
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                                    Log.w("InstallReferrerClient", "InstallReferrer not supported");
                                                    break;
                                                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                                    Log.w("InstallReferrerClient", "Unable to connect to the service");
                                                    break;
                                                default:
                                                    Log.w("InstallReferrerClient", "responseCode not found.");
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onInstallReferrerServiceDisconnected() {
                                        }
                                    });
                                    // 유입정보 끝
                                    sharedPrefs.edit().putBoolean(KEY_PREFS_FIRST_LAUNCH, false).commit();
                                }

                                // getInstallerPackageName returns null when the system has no
                                // installer recorded for the package. The empty string below keeps
                                // the report argument a string.
                                String installPage = getPackageManager().getInstallerPackageName(getApplication().getPackageName());
                                if (installPage == null)
                                    installPage = "";

                                // Its reply is not read, so this report never stops the flow
                                // unless it throws. The device and carrier values come from prefs
                                // that savePinfo filled before starting this thread.
                                httpRequest.insertConnectInfo(
                                        "",
                                        getApplication().getPackageName(),
                                        clientVersion,
                                        sharedPrefs.getString("netinfo", ""),
                                        sharedPrefs.getString("deviceid", ""),
                                        Build.MODEL,
                                        Build.VERSION.RELEASE,
                                        sharedPrefs.getString("netcountry", ""),
                                        sharedPrefs.getString("netoperatorname", ""),
                                        sharedPrefs.getString("simcountry", ""),
                                        sharedPrefs.getString("simoperatorname", ""),
                                        installPage
                                );

                                // inapp payment setting
                                String resultinapppage = httpRequest.getPaymentItem();
                                // Both payment replies are parsed here, before the member lookup.
                                // A missing success key in either one throws JSONException and
                                // ends in the outer catch's maintenance alert.
                                String resultinappKey = httpRequest.getInAppKey();
                                JSONObject jsonKey = new JSONObject(resultinappKey);

                                // Compared case-sensitively, unlike the lowercased checks
                                // elsewhere. correctFlag is only ever set to true on this path.
                                if (jsonKey.getString("success").equals("ok")) {
                                    Global_Data.correctFlag = true;
                                    Global_Data.base64EncodiedPushedkey = jsonKey.getString("paymentkey");
                                }

                                JSONObject itemJson = new JSONObject(resultinapppage);
                                if (itemJson.getString("success").equals("ok")) {
                                    // The item list is stored in a static field. initBilling is
                                    // posted to the main thread and runs only when the item reply
                                    // succeeds.
                                    Global_Data.payItems = itemJson.getJSONArray("itemlist");

                                    handler.post(() -> {
                                        ((Global_Data) Activi_IntroLoading.this.getApplication()).initBilling();
                                    });
                                }

                                // inapp payment 끝
                                SharedPreferences.Editor editor = sharedPrefs.edit();

                                // The member lookup keys on the netinfo and deviceid values saved
                                // by savePinfo, plus any userloginid saved by an earlier run.
                                String memberResult = httpRequest.pnumToMember(
                                        sharedPrefs.getString("netinfo", ""),
                                        sharedPrefs.getString("deviceid", ""),
                                        sharedPrefs.getString("userloginid", "")
                                );

                                JSONObject memberJson = new JSONObject(memberResult);

                                // A known member takes this branch, and every other success value
                                // takes the anonymous branch further down. Both branches end by
                                // opening the same tab page with the same three lists.
                                if (memberJson.getString("success").toLowerCase().equals("ok")) {
                                    // JSONObject.get throws if any of these keys is missing. In
                                    // that case commit is never reached, the thread returns here,
                                    // and nothing is posted to the UI.
                                    try {
                                        editor.putString("idx", memberJson.get("useridx").toString());
                                        editor.putString("mainid", memberJson.get("userid").toString());
                                        editor.putString("username", memberJson.get("username").toString());
                                        editor.putString("userloginid", memberJson.get("userloginid").toString());
                                        editor.putString("status", memberJson.get("status").toString());
                                        editor.putString("sex", memberJson.get("sex").toString());
                                        editor.putString("location", memberJson.get("location").toString());
                                        editor.putString("badge", memberJson.get("badge").toString());
                                        editor.putString("age", memberJson.get("age").toString());
                                        editor.putString("profile", memberJson.get("profile").toString());
                                        editor.putString("introduce", memberJson.get("introduce").toString());
                                        editor.putString("interestment", memberJson.get("interestment").toString());
                                        editor.putString("billpageview", memberJson.get("billpageview").toString());
                                        editor.putString("hiddenpageview", memberJson.get("hiddenpageview").toString());
                                        editor.putString("injung", memberJson.get("injung").toString());
                                        editor.commit();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    try {
                                        // Copies id and name to the application object so other
                                        // screens can read them without going through prefs.
                                        cg.setUserId(memberJson.get("userid").toString());
                                        cg.setUserName(memberJson.get("username").toString());

                                        handler.post(new Runnable() { // This thread runs in the UI
                                            @Override
                                            public void run() {
                                                loadingText.setText("회원리스트를 불러오는 중입니다.");
                                                progress_intro.setProgress(100);
                                            }
                                        });

                                        // One timestamp formatted as twelve digits (year, month,
                                        // day, hour, minute). It is saved under three keys and
                                        // sent with each of the three list requests so they share
                                        // a reference time.
                                        Calendar now = Calendar.getInstance();
                                        String indata = new SimpleDateFormat("yyyyMMddHHmm").format(now.getTime());

                                        editor.putString("memberindata", indata);
                                        editor.putString("boardindata", indata);
                                        editor.putString("board1indata", indata);
                                        editor.commit();

                                        // idx and sex come from the prefs committed just above.
                                        // The request therefore uses the member values from this
                                        // lookup, not older ones.
                                        final String memberListResult = httpRequest.getMemberListPage(
                                                sharedPrefs.getString("idx", ""),
                                                cg.getUserPassword(),
                                                sharedPrefs.getString("sex", ""),
                                                "최신", "0", "0", "지역", "", "1", indata
                                        );

                                        JSONObject memberListJson = new JSONObject(memberListResult);

                                        handler.post(new Runnable() { // This thread runs in the UI
                                            @Override
                                            public void run() {
                                                loadingText.setText("게시판리스트를 불러오는 중입니다.");
                                                progress_intro.setProgress(100);
                                            }
                                        });

                                        // The photo and talk lists are fetched one after the other
                                        // on this thread. A reply that is not JSON throws and goes
                                        // to the catch below, which shows the maintenance alert.
                                        final String photoListResult = httpRequest.getBoardListPage(sharedPrefs.getString("idx", ""), "1", indata);
                                        JSONObject photoListJson = new JSONObject(photoListResult);

                                        final String talkListResult = httpRequest.getBoardList1Page(sharedPrefs.getString("idx", ""), "1", indata);
                                        JSONObject talkListJson = new JSONObject(talkListResult);

                                        // The status gate runs on the main thread because it may
                                        // show a popup. A status of 70 or more shows
                                        // Popup_BlockGuide, and this screen finishes when that
                                        // popup is dismissed. For example, "75" shows the popup,
                                        // while "3" opens the tab page.
                                        handler.post(new Runnable() { // This thread runs in the UI
                                            @Override
                                            public void run() {
                                                // jsoup's isNumeric accepts only non-empty digit
                                                // strings. A stored "" or "-1" therefore takes the
                                                // final else, which just closes the screen.
                                                if (sharedPrefs.getString("status", "0") != null && StringUtil.isNumeric(sharedPrefs.getString("status", "0"))) {
                                                    int status = Integer.parseInt(sharedPrefs.getString("status", "0"));
                                                    if (status >= 70) {
                                                        Popup_BlockGuide popup = new Popup_BlockGuide(Activi_IntroLoading.this, status + "");
                                                        popup.show();
                                                        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                finish();
                                                            }
                                                        });
                                                    } else {
                                                        // finish only marks the activity to close. The
                                                        // intent below is still built and started from this
                                                        // activity afterwards.
                                                        finish();
                                                        intent = new Intent(Activi_IntroLoading.this, Acto_ActionBarTabPage.class);

                                                        // The three parsed lists are held in
                                                        // CustomDataHolder and only their ids travel in the
                                                        // intent. The tab page must read them back using
                                                        // these extra names.
                                                        String memberDataId = CustomDataHolder.putDataHolder(memberListJson);
                                                        intent.putExtra("DataMemberId", memberDataId);
                                                        String photoDataId = CustomDataHolder.putDataHolder(photoListJson);
                                                        intent.putExtra("DataPhotoId", photoDataId);
                                                        String talkDataId = CustomDataHolder.putDataHolder(talkListJson);
                                                        intent.putExtra("DataTalkId", talkDataId);

                                                        // NEW_TASK together with CLEAR_TOP starts the tab
                                                        // page as a task root, or brings an existing
                                                        // instance forward and clears activities above it.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        // Set just before launch, so Global_Data reports the
                                                        // app as open once the tab page starts.
                                                        cg.setAppOpen(true);
                                                        startActivity(intent);
                                                    }
                                                } else {
                                                    finish();
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Catches failures from the list requests and parsing in
                                        // the member branch. It always shows the maintenance
                                        // alert, without the connectivity check that the outer
                                        // catch makes.
                                        e.printStackTrace();
                                        handler.post(() -> fixAlert().show());
                                    }
                                } else {
                                    // Runs when the lookup does not return "ok". It blanks the
                                    // saved profile keys and the application user fields, so the
                                    // list requests below send an empty idx and sex.
                                    editor.putString("idx", "");
                                    editor.putString("mainid", "");
                                    editor.putString("username", "");
                                    editor.putString("status", "");
                                    editor.putString("sex", "");
                                    editor.putString("location", "");
                                    editor.putString("phoneNum", "");
                                    editor.putString("age", "");
                                    editor.putString("profile", "");
                                    editor.putString("introduce", "");
                                    editor.putString("point", "");
                                    editor.putString("billpageview", "");
                                    editor.putString("injung", "");
                                    editor.putString("phonenumok", "");
                                    editor.commit();

                                    cg.setUserId("");
                                    cg.setUserName("");

                                    handler.post(new Runnable() { // This thread runs in the UI
                                        @Override
                                        public void run() {
                                            loadingText.setText("회원리스트를 불러오는 중입니다.");
                                            progress_intro.setProgress(100);
                                        }
                                    });

                                    Calendar now = Calendar.getInstance();
                                    String indata = new SimpleDateFormat("yyyyMMddHHmm").format(now.getTime());

                                    editor.putString("memberindata", indata);
                                    editor.putString("boardindata", indata);
                                    editor.putString("board1indata", indata);
                                    editor.commit();

                                    String memberListResult = httpRequest.getMemberListPage(
                                            sharedPrefs.getString("idx", ""),
                                            cg.getUserPassword(),
                                            sharedPrefs.getString("sex", ""),
                                            "최신", "0", "0", "지역", "", "1", indata
                                    );
                                    JSONObject memberListJson = new JSONObject(memberListResult);

                                    handler.post(new Runnable() { // This thread runs in the UI
                                        @Override
                                        public void run() {
                                            loadingText.setText("게시판리스트를 불러오는 중입니다.");
                                            progress_intro.setProgress(100);
                                        }
                                    });

                                    String photoListResult = httpRequest.getBoardListPage(sharedPrefs.getString("idx", ""), "1", indata);
                                    JSONObject photoListJson = new JSONObject(photoListResult);

                                    String talkListResult = httpRequest.getBoardList1Page(sharedPrefs.getString("idx", ""), "1", indata);
                                    JSONObject talkListJson = new JSONObject(talkListResult);

                                    // This branch has no status gate and calls finish and
                                    // startActivity directly from the worker thread. Its list
                                    // parsing errors reach the outer catch, not an inner one.
                                    finish();
                                    intent = new Intent(Activi_IntroLoading.this, Acto_ActionBarTabPage.class);

                                    String memberDataId = CustomDataHolder.putDataHolder(memberListJson);
                                    intent.putExtra("DataMemberId", memberDataId);
                                    String photoDataId = CustomDataHolder.putDataHolder(photoListJson);
                                    intent.putExtra("DataPhotoId", photoDataId);
                                    String talkDataId = CustomDataHolder.putDataHolder(talkListJson);
                                    intent.putExtra("DataTalkId", talkDataId);

                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    cg.setAppOpen(true);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            if (result.equals("")) {
                                handler.post(new Runnable() { // This thread runs in the UI
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(Activi_IntroLoading.this)
                                                .setTitle("안내")
                                                .setMessage("서버점검중입니다.\n10분뒤에 다시 시도해 주세요.")
                                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .show();
                                    }
                                });
                            } else {
                                // Runs when the first check was not "ok". A fresh reply from
                                // getAPKExistNew with success "ok" gives the store link and an
                                // update prompt without version numbers; anything else shows the
                                // maintenance notice.
                                result = httpRequest.getAPKExistNew();
                                json = new JSONObject(result);
                                final String successAPKnew = json.getString("success").toLowerCase();
                                if (successAPKnew.equals("ok")) {
                                    final String packagemovepage = json.getString("packagemovepage");
                                    handler.post(new Runnable() { // This thread runs in the UI
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(Activi_IntroLoading.this)
                                                    .setTitle("업데이트")
                                                    .setMessage(" 마켓에 새로운 버전이 출시되었습니다.\n 마켓으로 이동하시겠습니까?")
                                                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                                            intent.setData(Uri.parse(packagemovepage));
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    })
                                                    .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .show();
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() { // This thread runs in the UI
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(Activi_IntroLoading.this)
                                                    .setTitle("안내")
                                                    .setMessage("서버점검중입니다.\n10분뒤에 다시 시도해 주세요.")
                                                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed request or an unreadable reply lands here before the flow's network
                    // and empty-reply checks, so this closes the screen as they would.
                    handler.post(() -> {
                        // Connectivity is read again at failure time on the main thread. A dropped
                        // connection gives the toast and closes the screen; anything else gives
                        // the maintenance alert.
                        if (NetworkInfoUtil.getConnectivityStatusString(Activi_IntroLoading.this).equals("Not")) {
                            Toast.makeText(Activi_IntroLoading.this, "네트워크 연결이 필요합니다.", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            fixAlert().show();
                        }
                    });
                }
            }
        });

        // Entry gate. Without the stored consent flag "fagree", the consent popup opens first and
        // the chain continues from its result in onActivityResult. With consent, API 23 and above
        // go to the permission request, and older versions need the "dagree" flag or the power
        // popup before savePinfo.
        if (!sharedPrefs.getBoolean("fagree", false)) {
            Intent i = new Intent(this, Popup_AccessFirst.class);
            i.putExtra("type", "no");
            startActivityForResult(i, ACCESS_DIALOG);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission();
            } else {
                if (!sharedPrefs.getBoolean("dagree", false)) {
                    Intent i = new Intent(this, Popup_Power.class);
                    i.putExtra("type", "no");
                    startActivityForResult(i, POWER_DIALOG);
                } else {
                    savePinfo();
                }
            }
        }
    }

    /**
     * Fills the device and carrier prefs only while "deviceid" is empty, so they are gathered once
     * and then reused on later launches. It then starts the loading thread, which reads these
     * prefs. This makes savePinfo the only way into the loading flow.
     */
    public void savePinfo() {
        if (sharedPrefs.getString("deviceid", "").equals("")) {
            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // ANDROID_ID serves as the stored device id. Because deviceid is checked for empty
            // above, this block runs again if the id comes back empty.
            String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // getNetworkOperator gives the operator code string, which is trimmed. The name,
            // country and SIM values below are stored as returned.
            String netInfo = telManager.getNetworkOperator().trim();
            String netCountry = telManager.getNetworkCountryIso();
            String netOpreatorName = telManager.getNetworkOperatorName();
            String simCountry = telManager.getSimCountryIso();
            String simOpreatorName = telManager.getSimOperatorName();

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("netinfo", netInfo);
            editor.putString("deviceid", android_id);
            editor.putString("netcountry", netCountry);
            editor.putString("netoperatorname", netOpreatorName);
            editor.putString("simcountry", simCountry);
            editor.putString("simoperatorname", simOpreatorName);
            editor.commit();
        }

        // A daemon thread does not hold the process open. start throws IllegalThreadStateException
        // if this thread was already started.
        introThread.setDaemon(true);
        introThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MANDATORY_PERMISSION_REQUEST:
                if (grantResults.length > 0) {
                    boolean flag = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            flag = false;
                            Log.e("permission", permissions[i]);
                            break;
                        }
                    }

                    if (flag)
                        savePinfo();
                    else
                        grantedAlert().show();
                }
                break;
        }
    }

    /**
     * Called on API 23 and above only, from onCreate and onActivityResult. It requests the whole
     * set each time; entries already granted come back granted, so only missing ones prompt the
     * user.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestPermissions(MANDATORY_PERMISSIONS30, MANDATORY_PERMISSION_REQUEST);
        } else {
            requestPermissions(MANDATORY_PERMISSIONS, MANDATORY_PERMISSION_REQUEST);
        }
    }

    /**
     * Shown after a denial and not cancelable. "Settings" opens this app's details page for a
     * result, and returning from it runs checkPermission again; "Close" finishes the screen.
     */
    private AlertDialog grantedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("알림");
        builder.setMessage("[설정] > [권한]에서 해당권한을 활성화해주세요");
        builder.setCancelable(false);
        builder.setPositiveButton("설정", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 패키지 디테일 세팅화면으로 이동
                Uri packageUri = Uri.fromParts("package", getPackageName(), null);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                startActivityForResult(intent, REQ_CODE_APP_DETAILS_SETTING);
            }
        });
        builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        return builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_APP_DETAILS_SETTING:
                checkPermission();
                Log.e("aa", "?????0");
                break;
            case ACCESS_DIALOG: {
                if (resultCode == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission();
                    } else {
                        // Below API 23 there are no runtime permissions. The power popup takes
                        // their place unless "dagree" is already stored.
                        if (!sharedPrefs.getBoolean("dagree", false)) {
                            Intent i = new Intent(this, Popup_Power.class);
                            i.putExtra("type", "no");
                            startActivityForResult(i, POWER_DIALOG);
                        } else {
                            savePinfo();
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    finish();
                }
                break;
            }
            case POWER_DIALOG: {
                if (resultCode == 1) {
                    savePinfo();
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    finish();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called from the referrer callback. It gathers referrer, click and install-begin times in
     * seconds, app version and device model, then sends them with the saved netinfo and deviceid
     * on a new thread. Its reply is ignored. Exceptions thrown while gathering the values, such as
     * NameNotFoundException from getPackageInfo, are caught and printed, and nothing is sent.
     */
    public void handleReferrer(ReferrerDetails response) {
        try {
            final String referrer = response.getInstallReferrer();
            final long referrerclicktime = response.getReferrerClickTimestampSeconds();
            final long installbegintime = response.getInstallBeginTimestampSeconds();
            final String packagename = getApplicationContext().getPackageName();
            final String appversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final String devicename = Build.MODEL;
            final String androidversion = Build.VERSION.RELEASE;

            new Thread(new Runnable() {
                public void run() {
                    httpRequest.sendReferrer("",
                            packagename,
                            appversion,
                            sharedPrefs.getString("netinfo", ""),
                            sharedPrefs.getString("deviceid", ""),
                            devicename,
                            androidversion,
                            referrer,
                            referrerclicktime + "",
                            installbegintime + "");
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new maintenance alert on each call. It cannot be cancelled, and its only button
     * finishes this screen. It must be shown from the main thread, which is why every caller posts
     * through handler.
     */
    private AlertDialog fixAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("알림");
        alertDialog.setMessage("서비스 점검중입니다.");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        return alertDialog.create();
    }

}

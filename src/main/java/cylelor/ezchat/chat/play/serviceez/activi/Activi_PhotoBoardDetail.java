/*
 * Shows one photo-board post with its image, an optional voice clip and its comment list, and lets
 * the viewer comment, report, chat with the author or edit and delete their own post. onCreate
 * reads the post fields from the launching intent and starts a worker that fetches the author's
 * member record. When that reply is "ok" the header is filled on the UI thread and the
 * comment-loading thread starts, so comments appear only after the author lookup succeeds. Every
 * network call runs on a worker thread and hands its result to the UI thread through the shared
 * handler. Edit, delete and report results reach the caller as result code 1001.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.outsidetool.JsonArraySort;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_BoardReport;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen built as a plain Activity. All wiring happens in onCreate, and the dialogs, chat and edit
 * screens it opens report back through onActivityResult.
 */
public class Activi_PhotoBoardDetail extends Activity{


    /**
     * Options for the large post image: a placeholder while loading, a fallback picture for an
     * empty or failed URI, caching in memory and on disk, and plain display without rounding.
     */
    private DisplayImageOptions options;
    /**
     * Same loading and caching rules as options, but the bitmap is drawn through
     * CircleBitmapDisplayer. Used for commenters' profile pictures.
     */
    private DisplayImageOptions options1; // 서클 옵션

    /**
     * One request object shared by every worker thread on this screen: the comment post, both
     * comment-list loads, member lookups and delete all go through it.
     */
    HttpRequestResponse httpRequest = new HttpRequestResponse();

    /**
     * Post fields copied from the launching intent in onCreate. buseridx is the author's id and
     * boardidx the post id sent with every request; btitle and bcontent are passed on again to the
     * edit screen.
     */
    String buseridx, boardidx, btitle, bcontent,dt;
    Global_Data cg;

    /**
     * Default preferences of the app. The "idx", "sex" and "username" keys identify the viewer and
     * are read on every request and ownership check.
     */
    SharedPreferences sharedPref;

    /**
     * Request code for the report popup. onActivityResult treats a 1001 result from it like a
     * finished edit or delete and closes this screen.
     */
    public static final int REPORT_DIALOG = 8282;

    /**
     * al holds the most recently loaded comment array after sorting by "no"; each load overwrites
     * it before building rows.
     */
    JSONArray subal, al;

    /**
     * Created while the activity is constructed on the main thread, so anything posted to it runs
     * on the UI thread. Worker threads use it for every view change.
     */
    Handler handler = new Handler();

    ImageView board_image;
    TextView btn_edit, btn_delete, buser_name, buser_age, buser_slash;
    /**
     * buser_chat and buser_my are alternatives: the author lookup shows buser_my (edit and delete)
     * to the author and buser_chat to anyone else. comment_list receives one inflated row per
     * comment.
     */
    LinearLayout buser_chat, buser_my, comment_list;
    ScrollView board_scrollview;

    /**
     * Voice player widgets inside linear_voice, which is only shown when the post has a voice
     * file.
     */
    TextView voiceTime, voiceMax;
    ImageView voiceBtn;
    ProgressBar voiceProgress;
    LinearLayout linear_voice;

    EditText et_comment;

    /**
     * Thread that loads the comment list. It is built in onCreate but started only from the author
     * lookup's UI callback, once.
     */
    Thread boardComment;

    /**
     * Parses server timestamps in changeDateToString. The pattern uses 24-hour HH, so AM/PM words
     * must be stripped before parsing.
     */
    SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    ProgressDialog proDial;

    Intent intent;

    /**
     * Seconds played in the current clip, advanced by the counter thread and shown in voiceTime
     * and voiceProgress. -1 marks a stopped clip and makes the counter thread exit.
     */
    int playTime = 0;

    /** Counts the plays, so the counter thread of a stopped play ends instead of counting the next one. */
    int playCount = 0;

    /**
     * Created only when bfile2 is set; otherwise it stays null and the voice controls stay hidden.
     */
    MediaPlayer mPlayer;

    /**
     * bfile1 is the image URL, bfile2 the voice file URL and time the clip length in seconds as
     * text.
     */
    String bfile1, time, bfile2;

    /**
     * Text colours for male and female names, read once from resources in onCreate and reused for
     * the author header and each comment row.
     */
    int manColor, womanColor;

    /**
     * One listener instance shared by all image loads on this screen, so the fade-in bookkeeping
     * covers every image it displays.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Order matters: the window feature is requested before setContentView, the views are found
     * before listeners are attached, and the author lookup is started last because its callback
     * starts boardComment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_motion_photoboarddetail);
        // FLAG_SECURE keeps the window out of screenshots and off displays that are not secure.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        // This local intent hides the field of the same name; the extras are read from it
        // directly.
        Intent intent = getIntent();

        this.buseridx = intent.getStringExtra("buseridx");
        this.boardidx = intent.getStringExtra("boardidx");
        this.btitle = intent.getStringExtra("btitle");
        this.bfile1 = intent.getStringExtra("bfile1");
        this.bfile2 = intent.getStringExtra("bfile2");
        this.time = intent.getStringExtra("time");
        this.bcontent = intent.getStringExtra("bcontent");
        this.dt = intent.getStringExtra("dt");

        // Global_Data is the Application object of this app; the cast fails if the manifest names
        // another application class.
        cg = (Global_Data) getApplication();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // On SDK levels above 12 the thread policy is replaced by one that permits everything, so
        // disk or network work on the main thread is not flagged.
        if (12 < Build.VERSION.SDK_INT) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The fade-in list is static and outlives the activity; clearing it here makes each image
        // fade in again the first time it appears after this screen opens.
        AnimateFirstDisplayListener.displayedImages.clear();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_load_wait)
                .showImageForEmptyUri(R.drawable.bg_payment)
                .showImageOnFail(R.drawable.bg_payment)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Profile pictures in comment rows use this circular variant; the fallback drawables are
        // the same as for the post image.
        options1 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_load_wait)
                .showImageForEmptyUri(R.drawable.bg_payment)
                .showImageOnFail(R.drawable.bg_payment)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build(); // 서클 옵션

        // getColor(int) on Resources is the older single-argument form and returns the colour as a
        // packed int.
        manColor = getResources().getColor(R.color.color_man_b);
        womanColor = getResources().getColor(R.color.color_woman_b);

        btn_edit = (TextView)findViewById(R.id.btn_edit);
        btn_delete = (TextView)findViewById(R.id.btn_delete);
        buser_chat = (LinearLayout)findViewById(R.id.buser_chat);
        buser_my = (LinearLayout)findViewById(R.id.buser_my);
        buser_name = (TextView)findViewById(R.id.buser_name);
        buser_slash = (TextView)findViewById(R.id.buser_slash);
        buser_age = (TextView)findViewById(R.id.buser_age);

        board_image = (ImageView)findViewById(R.id.board_image);
        comment_list = (LinearLayout)findViewById(R.id.comment_list);
        et_comment = (EditText)findViewById(R.id.et_comment);

        board_scrollview = (ScrollView)findViewById(R.id.board_scrollview);

        linear_voice = (LinearLayout)findViewById(R.id.linear_voice);
        voiceBtn = (ImageView)findViewById(R.id.voiceBtn); voiceBtn.setTag("stop");
        voiceProgress = (ProgressBar)findViewById(R.id.voiceProgress);
        voiceTime = (TextView)findViewById(R.id.voiceTime);
        voiceMax = (TextView)findViewById(R.id.voiceMax);

        // Tapping the flag icon opens the report popup with the post and author ids; its result is
        // handled in onActivityResult under REPORT_DIALOG.
        ImageView board_report = (ImageView)findViewById(R.id.board_report);
        board_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activi_PhotoBoardDetail.this, Popup_BoardReport.class);
                intent.putExtra("boardidx", boardidx);
                intent.putExtra("userid", buseridx);
                startActivityForResult(intent, REPORT_DIALOG);
            }
        });
        // The viewer cannot report their own post: when the author id equals the stored "idx", the
        // report icon is removed from layout.
        if(buseridx.equals(sharedPref.getString("idx", ""))){
            board_report.setVisibility(View.GONE);
        }

        // The close button only finishes the screen; no result code is set, so the caller receives
        // the default result.
        RelativeLayout close_btn = (RelativeLayout)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 글 제목
        TextView board_title = (TextView)findViewById(R.id.board_title);
        // Title and body come from the intent extras, not from a server reply, so they show the
        // values the list screen passed in.
        TextView board_article = (TextView)findViewById(R.id.board_article);
        // 글 시간
        TextView board_dt = (TextView)findViewById(R.id.board_dt);

        board_title.setText(this.btitle);
        board_article.setText(this.bcontent);

        // The post time is shown as relative text such as minutes or days ago; see
        // changeDateToString for the thresholds.
        board_dt.setText(changeDateToString(this.dt));

        // 댓글 등록
        ImageView btn_comment = (ImageView)findViewById(R.id.btn_comment);
        // Validates the comment on the UI thread, then posts it from a worker thread and, on
        // success, reloads the whole comment list.
        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Spaces are stripped before the checks, so text made only of spaces counts as empty.
                // The text is posted as typed.
                Pattern patt = Pattern.compile("^[\u3131-\u3163\uac00-\ud7a3\u318d\u119e\u11a2\u2025@]+$");
                // Only the check uses this space-free copy; an input of three spaces becomes ""
                // and is rejected as empty.
                String getstring = et_comment.getText().toString().replaceAll(" ", "");
                if(getstring.length() <= 0){
                    Toast.makeText(Activi_PhotoBoardDetail.this, "내용을 입력해 주세요.", Toast.LENGTH_SHORT).show();
                }else if(!patt.matcher(getstring).matches() && getstring.length() > 0){
                    Toast.makeText(Activi_PhotoBoardDetail.this, "댓글은 한글만 입력 가능합니다.", Toast.LENGTH_SHORT).show();
                }else{
                    // Posting blocks on the network, so it runs on its own thread; every toast and
                    // view change it causes is posted back through handler.
                    Thread temp = new Thread(new Runnable(){
                        @Override
                        public void run(){
                            try{
                                // Sends the viewer's stored id, the post id and the text as typed,
                                // spaces included; the two other arguments are sent as empty
                                // strings.
                                String boardinsert = httpRequest.insertBoardComment(sharedPref.getString("idx", ""), "", et_comment.getText().toString(), "", boardidx);
                                // A null reply is treated as a failure and shows the retry toast
                                // below.
                                if(boardinsert != null){
                                    JSONObject bi = new JSONObject(boardinsert);
                                    // The "success" value is lower-cased first, so "OK" and "ok"
                                    // are both accepted.
                                    final String issuccess = bi.getString("success").toLowerCase();
                                    if(issuccess.equals("ok")){
                                        handler.post(new Runnable(){
                                            @Override
                                            public void run(){
                                                Toast.makeText(Activi_PhotoBoardDetail.this, "작성이 완료 되었습니다.", Toast.LENGTH_SHORT).show();
                                                // 등록 완료 하면 EditText 전부 지우고 키보드 내린다음에 리스트에 위에서 생성한 뷰값대로 채워넣기
                                                et_comment.setText("");
                                                // toggleSoftInput flips the keyboard state, which
                                                // closes it when it is open after typing.
                                                InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                                                // Runs before the new list has loaded, so it scrolls
                                                // to the bottom of the content that exists at this
                                                // moment.
                                                board_scrollview.fullScroll(ScrollView.FOCUS_DOWN);

                                                // Second worker, started below after the old rows
                                                // are removed, that fetches the post view again and
                                                // rebuilds the list from its itemlist.
                                                Thread temp = new Thread(new Runnable(){
                                                    @Override
                                                    public void run(){
                                                        try{
                                                            // The same getBoardview call used by boardComment;
                                                            // its "itemlist" array holds the comments.
                                                            String boardview = httpRequest.getBoardview(sharedPref.getString("idx", ""), boardidx);
                                                            if(boardview != null){
                                                                final JSONObject cmJson = new JSONObject(boardview);
                                                                String getCmSuccess = cmJson.getString("success");
                                                                if(getCmSuccess.equals("ok")){
                                                                    handler.post(new Runnable(){
                                                                        @Override
                                                                        public void run(){
                                                                            try{
                                                                                // Row building must run on the UI thread, so the
                                                                                // parsed reply is captured in cmJson and read inside
                                                                                // the posted runnable.
                                                                                JSONArray cmArray = cmJson.getJSONArray("itemlist");
                                                                                // Rows are added in the order JsonArraySort returns
                                                                                // for the "no" key; any exception while building
                                                                                // rows is logged and the rows added so far stay.
                                                                                al = JsonArraySort.sort(cmArray, "no");
                                                                                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                                                                // Each comment inflates one s_listitem_comment row
                                                                                // holding a date, a name, the text and a round icon.
                                                                                for(int i=0; i<al.length(); i++){
                                                                                    final String useridx;

                                                                                    final JSONObject subCmJson = al.getJSONObject(i);
                                                                                    LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.s_listitem_comment, null);
                                                                                    TextView bdt = (TextView)layout.findViewById(R.id.bdt);
                                                                                    TextView bname = (TextView)layout.findViewById(R.id.text);
                                                                                    TextView bcontent = (TextView)layout.findViewById(R.id.textintroduce);
                                                                                    ImageView icon = (ImageView)layout.findViewById(R.id.icon);
                                                                                    // Sex "M" or "F" picks the name colour and the
                                                                                    // default icon; any other value leaves the layout's
                                                                                    // own colour and image.
                                                                                    if(subCmJson.get("sex").toString().equals("M")){
                                                                                        bname.setTextColor(manColor);
                                                                                        icon.setImageResource(R.drawable.new_img_man);
                                                                                    } else if(subCmJson.get("sex").toString().equals("F")){
                                                                                        bname.setTextColor(womanColor);
                                                                                        icon.setImageResource(R.drawable.new_img_woman);
                                                                                    }
                                                                                    // A profile value of "default" keeps the sex icon;
                                                                                    // any other value is loaded as a URL with spaces
                                                                                    // encoded as %20.
                                                                                    if(!subCmJson.get("profile").toString().equals("default")){
                                                                                        ImageLoader.getInstance().displayImage(subCmJson.get("profile").toString().replaceAll(" ", "%20"), icon, options1, animateFirstListener);
                                                                                    }
                                                                                    // Tapping another user's icon opens their profile;
                                                                                    // the viewer's own icon gets no listener.
                                                                                    useridx = subCmJson.get("buseridx").toString();
                                                                                    if(!useridx.equals(sharedPref.getString("idx", ""))){
                                                                                        icon.setOnClickListener(new View.OnClickListener(){
                                                                                            @Override
                                                                                            public void onClick(View v){
                                                                                                Thread temp = new Thread(new Runnable(){ public void run(){
                                                                                                try{
                                                                                                    // This lookup runs on a worker thread. A failed or
                                                                                                    // non-"ok" reply is only logged and nothing opens.
                                                                                                    String memberInfo = httpRequest.getMemberInfo(useridx);
                                                                                                    // A null reply makes this constructor throw, which
                                                                                                    // lands in the catch below.
                                                                                                    JSONObject miJson = new JSONObject(memberInfo);
                                                                                                    String miSuccess = miJson.getString("success").toLowerCase();
                                                                                                    // The profile screen receives ten fields copied from
                                                                                                    // the reply; any missing key throws and nothing
                                                                                                    // opens.
                                                                                                    if(miSuccess.equals("ok")){
                                                                                                        final Intent intent = new Intent(Activi_PhotoBoardDetail.this, Activi_MemberDetail.class);
                                                                                                        intent.putExtra("idx", miJson.get("useridx").toString());
                                                                                                        intent.putExtra("profile", miJson.get("profile").toString());
                                                                                                        intent.putExtra("username", miJson.get("username").toString());
                                                                                                        intent.putExtra("sex", miJson.get("sex").toString());
                                                                                                        intent.putExtra("introduce", miJson.get("introduce").toString());
                                                                                                        intent.putExtra("interestment", miJson.get("interestment").toString());
                                                                                                        intent.putExtra("status", miJson.get("status").toString());
                                                                                                        intent.putExtra("location", miJson.get("location").toString());
                                                                                                        intent.putExtra("age", miJson.get("age").toString());
                                                                                                        intent.putExtra("badge", miJson.get("badge").toString());
                                                                                                        // startActivity is posted to the UI thread; this
                                                                                                        // copy opens the profile without the slide-in
                                                                                                        // animation the first list load uses.
                                                                                                        handler.post(new Runnable(){ public void run(){
                                                                                                            startActivity(intent);
                                                                                                        }});
                                                                                                    }
                                                                                                } catch(Exception e){
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                                }});
                                                                                                // Daemon threads do not keep the process alive once
                                                                                                // other threads end.
                                                                                                temp.setDaemon(true); temp.start();
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                    // Tapping a name appends "@name " to the draft and
                                                                                    // moves the cursor to the end, so the next typed
                                                                                    // text follows the mention.
                                                                                    final String buname = subCmJson.get("busername").toString();
                                                                                    bname.setOnClickListener(new View.OnClickListener(){
                                                                                        @Override
                                                                                        public void onClick(View view){
                                                                                            et_comment.setText(et_comment.getText() + "@" + buname + " ");
                                                                                            et_comment.setSelection(et_comment.length());
                                                                                        }
                                                                                    });
                                                                                    bname.setText(subCmJson.get("busername").toString());
                                                                                    bcontent.setText(subCmJson.get("bcontent").toString());
                                                                                    bdt.setText(changeDateToString(subCmJson.get("dt").toString()));
                                                                                    comment_list.addView(layout);
                                                                                }
                                                                            } catch(Exception e){
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        } catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                                // Both branches clear the old rows and start the
                                                // reload; clearing first keeps rows from being
                                                // listed twice when the new ones are added.
                                                if(sharedPref.getString("sex", "").equals("F")){
                                                	comment_list.removeAllViews();
                                                    temp.setDaemon(true); temp.start();
                                                } else{
                                                	comment_list.removeAllViews();
                                                    temp.setDaemon(true); temp.start();
                                                }
                                            }
                                        });
                                    } else if(issuccess.equals("over")){
                                        // An "over" reply only opens the purchase screen when
                                        // resultmsg is "boardinserover"; other messages with
                                        // "over" show nothing.
                                        if(bi.getString("resultmsg").equals("boardinserover")){
                                            handler.post(new Runnable(){
                                                @Override
                                                public void run(){
                                                    Intent i = new Intent(Activi_PhotoBoardDetail.this, View_InappOnce.class);
                                                    startActivity(i);
                                                }
                                            });
                                        }
                                    } else {
                                        // Any other "success" value shows the failure toast and
                                        // keeps the draft text for another try.
                                        handler.post(new Runnable(){
                                            @Override
                                            public void run(){
                                                Toast.makeText(Activi_PhotoBoardDetail.this, "글등록에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } else {
                                    handler.post(new Runnable(){
                                        @Override
                                        public void run(){
                                            Toast.makeText(Activi_PhotoBoardDetail.this, "글등록에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch(Exception e){
                                // Parse or network exceptions are only logged; no toast is shown
                                // and the draft stays in the box.
                                e.printStackTrace();
                            }
                        }
                    });
                    // Both branches start the same daemon thread, so the viewer's stored sex does
                    // not change how a comment is posted.
                    if(sharedPref.getString("sex", "").equals("F")){
                        temp.setDaemon(true); temp.start();
                    } else{
                    	temp.setDaemon(true); temp.start();
                    }
                }
            }
        });

        // 사진보드 이미지 : 기본 이미지
        if(this.bfile1 != null && !this.bfile1.equals("")){
            // The "img_board_thum" part of the URL is replaced with "img_board_ong" before
            // loading; a null or empty bfile1 leaves the layout's default image.
            ImageLoader.getInstance().displayImage(this.bfile1.replaceAll("img_board_thum", "img_board_ong"), board_image, options, animateFirstListener);
        }

        // 음성 파일 재생 관련 정의
        if(this.bfile2 != null && !this.bfile2.equals("")){
            // The voice row is shown and one player is created for the life of the screen; each
            // play resets and prepares it again.
            linear_voice.setVisibility(View.VISIBLE);
            mPlayer = new MediaPlayer();
            // When a clip ends, the button goes back to play and playTime is set to -1, which
            // makes the counter thread stop on its next check.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mediaPlayer){
                    voiceBtn.setTag("stop");
                    voiceBtn.setImageResource(R.drawable.s_rec_play);
                    mPlayer.stop(); playTime = -1;
                }
            });

            // time must hold a whole number of seconds whenever bfile2 is set; parseInt throws
            // otherwise and onCreate ends there.
            int timeTemp = Integer.parseInt(time);
            voiceMax.setText(calculateTime(timeTemp));
            // The bar's maximum is the clip length in seconds and playTime rises by 1 per second,
            // so progress fills in step; a 90-second clip shows "01:30" as its length.
            voiceProgress.setMax(timeTemp);
            voiceProgress.setProgress(0);
            voiceTime.setText("00:00");

            // The tag is the state: "stop" means idle, so a tap starts playback, and "play" means
            // playing, so a tap stops it.
            voiceBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    if(voiceBtn.getTag().equals("stop")){
                        // The count restarts at 0 on every play, so a stopped clip replays from
                        // the start rather than resuming.
                        playTime = 0;
                        voiceBtn.setTag("play");
                        voiceBtn.setImageResource(R.drawable.s_rec_stop);
                        if(mPlayer != null){
                            // reset returns the player to its idle state, which setDataSource
                            // requires before a new source is set.
                            mPlayer.reset();
                        }
                        try{
                            // The clip plays on the music stream, so the media volume controls it.
                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mPlayer.setDataSource(bfile2);
                            // prepare blocks until the source is ready. If it fails, the error is
                            // logged and the button goes back to play without starting.
                            mPlayer.prepare();
                        } catch(Exception e){
                            // On failure the button goes back to play and the method returns
                            // before start, so no counter thread is created.
                            Log.v("ProgressRecorder", "미디어 플레이어 Prepare Error ==========> " + e);
                            voiceBtn.setTag("stop"); voiceBtn.setImageResource(R.drawable.s_rec_play);
                            return;
                        }
                        try{
                            mPlayer.start();

                            // Created inside the click handler on the UI thread, so the runnables
                            // posted to it update the views on that thread.
                            final Handler mPlayHandler = new Handler(){
                                @Override
                                public void handleMessage(Message msg){
                                }
                            };

                            // Each start gets a new number; a thread from an earlier play sees a
                            // number that no longer matches and exits, so two threads never count
                            // at once.
                            final int thisPlay = ++playCount;
                            // Counter thread: once a second it adds 1 to playTime and pushes the
                            // new value to the time label and the bar.
                            Thread t = new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    while(true){
                                        // A negative playTime at the top of the loop means the
                                        // clip was stopped or the screen destroyed, and the loop
                                        // ends.
                                        if(playTime >= 0){
                                            try{
                                                // An interrupted sleep is ignored; the checks after
                                                // it still decide whether to go on.
                                                Thread.sleep(1000);
                                            } catch(Exception e){
                                            }
                                            // Re-checked after the sleep, so a stop or a newer
                                            // play during that second ends this thread before it
                                            // counts once more.
                                            if(playTime < 0 || thisPlay != playCount){
                                                break;
                                            } else{
                                                // Starting at 0, after three loops playTime is 3 and
                                                // the label shows "00:03".
                                                playTime = playTime + 1;
                                                mPlayHandler.post(new Runnable(){
                                                    @Override
                                                    public void run(){
                                                        voiceTime.setText(calculateTime(playTime));
                                                        voiceProgress.setProgress(playTime);
                                                    }
                                                });
                                            }
                                        } else{
                                            break;
                                        }
                                    }
                                }
                            });
                            // The counter thread is not a daemon, unlike the request threads; it
                            // ends through the playTime and playCount checks.
                            t.start();
                            mPlayHandler.sendEmptyMessageDelayed(0, 1000);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    } else if(voiceBtn.getTag().equals("play")){
                        // Stopping sets playTime to -1; the counter thread sees it within one
                        // second and exits, and the label and bar keep their last values.
                        voiceBtn.setTag("stop");
                        voiceBtn.setImageResource(R.drawable.s_rec_play);
                        mPlayer.stop(); playTime = -1;
                    }
                }
            });
        } else{
            // Without a voice file the row is hidden and mPlayer stays null, which onDestroy
            // checks.
            linear_voice.setVisibility(View.GONE);
        }

        // First comment load. It fetches the post view with the viewer's id, sorts itemlist by
        // "no" and adds one row per comment on the UI thread.
        boardComment = new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    // Any reply other than exactly "success": "ok" leaves the list empty without a
                    // message; unlike the other checks this one is not lower-cased.
                    String boardview = httpRequest.getBoardview(sharedPref.getString("idx", ""), boardidx);
                    if(boardview != null){
                        final JSONObject cmJson = new JSONObject(boardview);
                        String getCmSuccess = cmJson.getString("success");
                        if(getCmSuccess.equals("ok")){
                            handler.post(new Runnable(){
                                @Override
                                public void run(){
                                    try{
                                        JSONArray cmArray = cmJson.getJSONArray("itemlist");

                                        // The sorted array replaces any earlier al, and rows are
                                        // appended without clearing, so this thread is meant to
                                        // run once.
                                        al = JsonArraySort.sort(cmArray, "no");

                                        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                        // Row building matches the reload after posting; the
                                        // differences are the profile opening animation and the
                                        // name listener below.
                                        for (int i=0; i<al.length(); i++) {
                                            final String useridx;

                                            final JSONObject subCmJson = al.getJSONObject(i);
                                            LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.s_listitem_comment, null);
                                            TextView bdt = (TextView)layout.findViewById(R.id.bdt);
                                            TextView bname = (TextView)layout.findViewById(R.id.text);
                                            TextView bcontent = (TextView)layout.findViewById(R.id.textintroduce);
                                            ImageView icon = (ImageView)layout.findViewById(R.id.icon);
                                            if(subCmJson.get("sex").toString().equals("M")){
                                                bname.setTextColor(manColor);
                                                icon.setImageResource(R.drawable.new_img_man);
                                            } else if(subCmJson.get("sex").toString().equals("F")){
                                                bname.setTextColor(womanColor);
                                                icon.setImageResource(R.drawable.new_img_woman);
                                            }
                                            // Profile URLs have spaces replaced by %20 before
                                            // loading; "default" keeps the sex icon set just
                                            // above.
                                            if(!subCmJson.get("profile").toString().equals("default")){
                                                ImageLoader.getInstance().displayImage(subCmJson.get("profile").toString().replaceAll(" ", "%20"), icon, options1, animateFirstListener);
                                            }
											// The author id of the comment is captured as final so
											// the click listener can use it after the loop moves
											// on.
											useridx = subCmJson.get("buseridx").toString();
											// The viewer's own comments get no icon listener, so
											// tapping their icon does nothing.
											if(!useridx.equals(sharedPref.getString("idx", ""))){
												icon.setOnClickListener(new View.OnClickListener(){
													@Override
													public void onClick(View v){
														Thread temp = new Thread(new Runnable(){ public void run(){
														try{
                                                            // The lookup blocks on the network, so each icon tap
                                                            // starts its own daemon thread.
                                                            String memberInfo = httpRequest.getMemberInfo(useridx);
                                                            JSONObject miJson = new JSONObject(memberInfo);
                                                            String miSuccess = miJson.getString("success").toLowerCase();
                                                            if(miSuccess.equals("ok")){
                                                                final Intent intent = new Intent(Activi_PhotoBoardDetail.this, Activi_MemberDetail.class);
                                                                intent.putExtra("idx", miJson.get("useridx").toString());
                                                                intent.putExtra("profile", miJson.get("profile").toString());
                                                                intent.putExtra("username", miJson.get("username").toString());
                                                                intent.putExtra("sex", miJson.get("sex").toString());
                                                                intent.putExtra("introduce", miJson.get("introduce").toString());
                                                                intent.putExtra("interestment", miJson.get("interestment").toString());
                                                                intent.putExtra("status", miJson.get("status").toString());
                                                                intent.putExtra("location", miJson.get("location").toString());
                                                                intent.putExtra("age", miJson.get("age").toString());
                                                                intent.putExtra("badge", miJson.get("badge").toString());
                                                                handler.post(new Runnable(){ public void run(){
                                                                startActivity(intent);
                                                                // The profile screen slides in from the bottom; 0 as
                                                                // the exit animation leaves this screen without one.
                                                                overridePendingTransition(R.anim.s_push_bottom_in, 0);
                                                                }});
                                                            }
														} catch(Exception e){
													    	e.printStackTrace();
														}
														}});
														temp.setDaemon(true); temp.start();
													}
												});
											}
                                            final String buname = subCmJson.get("busername").toString();
                                            // In this first load, names are tappable for mentions
                                            // only when the viewer's stored sex is "F"; otherwise
                                            // the listener is set and then cleared, so a tap does
                                            // nothing.
                                            if(sharedPref.getString("sex", "").equals("F")){
                                                bname.setOnClickListener(new View.OnClickListener(){
                                                    @Override
                                                    public void onClick(View view){
                                                        et_comment.setText(et_comment.getText() + "@" + buname + " ");
                                                        et_comment.setSelection(et_comment.length());
                                                    }
                                                });
                                            } else{
                                                bname.setOnClickListener(new View.OnClickListener(){
                                                    @Override
                                                    public void onClick(View view){
                                                        et_comment.setText(et_comment.getText() + "@" + buname + " ");
                                                        et_comment.setSelection(et_comment.length());
                                                    }
                                                });
                                                // Passing null removes the listener set just above
                                                // and makes the view not clickable.
                                                bname.setOnClickListener(null);
                                            }
                                            // Name, relative date and text are filled after the
                                            // listeners, then the row goes to the end of
                                            // comment_list.
                                            bname.setText(subCmJson.get("busername").toString());
                                            bdt.setText(changeDateToString(subCmJson.get("dt").toString()));
                                            bcontent.setText(subCmJson.get("bcontent").toString());
                                            comment_list.addView(layout);
                                        }
                                    } catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // 리퀘스트로 글작성자 정보 가져와서 정의
        Thread memberThread = new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    // Looks up the post author to fill the header; a null or unparsable reply is
                    // caught below, and then the header stays empty and comments never load.
                    String memberInfo = httpRequest.getMemberInfo(buseridx);
                    final JSONObject miJson = new JSONObject(memberInfo);
                    String miSuccess = miJson.getString("success").toLowerCase();
                    // Only an "ok" reply, compared after lower-casing, leads to the UI update and
                    // the comment load.
                    if(miSuccess.equals("ok")){
                        handler.post(new Runnable(){
                            @Override
                            public void run(){
                                try{
                                    // Name, age and the slash between them share one colour picked
                                    // by the author's sex; other values keep the layout colours.
                                    if(miJson.get("sex").toString().equals("M")){
                                        buser_name.setTextColor(manColor);
                                        buser_age.setTextColor(manColor);
                                        buser_slash.setTextColor(manColor);
                                    } else if(miJson.get("sex").toString().equals("F")){
                                        buser_name.setTextColor(womanColor);
                                        buser_age.setTextColor(womanColor);
                                        buser_slash.setTextColor(womanColor);
                                    }

                                    // The "age" field is treated as a birth year, and the shown
                                    // value counts the current year as well: a field of the
                                    // current year minus 20 gives 21. getYear counts from 1900,
                                    // hence the +1900.
                                    int usercurage = (new Date().getYear() + 1900 - Integer.parseInt(miJson.get("age").toString()))+1;

                                    buser_age.setText(usercurage+"");
                                    buser_name.setText(miJson.get("username").toString());
                                    // Ownership is decided by comparing the stored viewer id with
                                    // the useridx of the reply, not with the buseridx extra.
                                    if(sharedPref.getString("idx", "").equals(miJson.get("useridx").toString())){
                                        buser_chat.setVisibility(View.GONE);
                                        buser_my.setVisibility(View.VISIBLE);
                                        // The edit screen gets the same fields this screen
                                        // received, apart from the time extras; a 1001 result
                                        // closes this screen through onActivityResult.
                                        btn_edit.setOnClickListener(new View.OnClickListener(){
                                            @Override
                                            public void onClick(View v){
                                                Intent intent = new Intent(Activi_PhotoBoardDetail.this, Activi_PhotoBoardEdit.class);
                                                intent.putExtra("buseridx", buseridx);
                                                intent.putExtra("boardidx", boardidx);
                                                intent.putExtra("btitle", btitle);
                                                intent.putExtra("bcontent", bcontent);
                                                intent.putExtra("bfile1", bfile1);
                                                intent.putExtra("bfile2", bfile2);
                                                startActivityForResult(intent, 1000);
                                            }
                                        });
                                        // Delete asks first through createDialog; the request is
                                        // only sent from its confirm button.
                                        btn_delete.setOnClickListener(new View.OnClickListener(){
                                            @Override
                                            public void onClick(View v){
                                                AlertDialog alert = createDialog();
                                                alert.show();
                                            }
                                        });
                                    } else{
                                        // Chat is offered to non-authors, but the tap is refused
                                        // with a toast when viewer and author have the same stored
                                        // sex.
                                        buser_chat.setVisibility(View.VISIBLE);
                                        buser_my.setVisibility(View.GONE);
                                        buser_chat.setOnClickListener(new View.OnClickListener(){
                                            @Override
                                            public void onClick(View v){
                                                try{
                                                    // Compares the viewer's stored sex with the
                                                    // author's; an equal value shows the toast and no
                                                    // chat opens.
                                                    if(sharedPref.getString("sex", "").equals(miJson.get("sex").toString())){
                                                        handler.post(new Runnable(){
                                                            @Override
                                                            public void run(){
                                                                Toast.makeText(Activi_PhotoBoardDetail.this, "이성끼리 대화가 가능합니다.", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    } else{
                                                        Intent temp = new Intent(Activi_PhotoBoardDetail.this, Activi_SocketChatScreen.class);
                                                        // The chat screen gets ids and names as
                                                        // "author,viewer" pairs in that order, with the
                                                        // author id passed again as userid.
                                                        temp.putExtra("idgroup", buseridx+","+sharedPref.getString("idx", ""));
                                                        temp.putExtra("namegroup", buser_name.getText()+","+sharedPref.getString("username", ""));
                                                        temp.putExtra("userid", buseridx);
                                                        // CLEAR_TOP makes the system reuse an existing chat
                                                        // screen in the task by closing the activities above
                                                        // it. Request code 0 routes result 58 to the
                                                        // purchase screen.
                                                        temp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivityForResult(temp, 0);
                                                    }
                                                } catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    // The comment list is loaded only from here, after the header
                                    // is filled; a failed author lookup means no comments are
                                    // shown.
                                    boardComment.setDaemon(true); boardComment.start();
                                } catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        // The author lookup starts last, after every view and the boardComment thread exist,
        // because its callback uses both.
        memberThread.setDaemon(true); memberThread.start();
    }

    /**
     * Turns a server timestamp into relative Korean text: seconds, minutes or hours ago, days ago
     * up to 30 days, and beyond that the date part of the original text; unparsable text is
     * returned unchanged.
     */
    public String changeDateToString(String getdt){
        String dt = "";
        // Set when the text carried the PM marker, so 12 hours are added after parsing.
        boolean getYN = false;
        // The server time may carry a Korean AM/PM marker before the clock part. It is removed so
        // the text fits "yyyy-MM-dd HH:mm:ss". 오전 12:30 is half past midnight, so it becomes 00:30.
        if(getdt.contains("오전")){
            // AM: the marker is dropped and 12 becomes 00, so "오전 12:30" parses as 00:30 and other
            // AM hours stay as written.
            getdt = getdt.replace("오전 ", "").replace(" 12:", " 00:");
        } else if(getdt.contains("오후")){
            // PM: 12 becomes 00 and 12 hours are added after parsing, so "오후 12:30" gives 12:30
            // and "오후 03:10" gives 15:10.
            getdt = getdt.replace("오후 ", "").replace(" 12:", " 00:"); getYN = true;
        }
        try{

            // Parsed in the device's default time zone; a parse failure goes to the catch, which
            // returns the cleaned text as it is.
            Date regDate = transFormat.parse(getdt);

            // setHours with a value over 23 rolls the Date into the next day, so the added 12
            // hours stay correct across midnight.
            if(getYN){
                regDate.setHours(regDate.getHours() + 12);
            }

            // The difference to now is taken in whole seconds; millisecond parts are dropped by
            // the division.
            long regTime = regDate.getTime();

            long curTime = System.currentTimeMillis();

            long diffTime = (curTime - regTime) / 1000;

            // 경과 시간을 년/일/시간/분/초로 나눔 (1년 = 365일)
            int year = (int)(diffTime / (60 * 60 * 24 * 365));
            // Each unit is the remainder of the larger one: 90061 seconds give 0 years, 1 day, 1
            // hour, 1 minute and 1 second, shown as "1일전".
            int day = (int)(diffTime % (60 * 60 * 24 * 365) / (60 * 60 * 24));
            int hour = (int)(diffTime % (60 * 60 * 24 * 365) % (60 * 60 * 24) / (60 * 60));
            int min = (int)(diffTime % (60 * 60 * 24 * 365) % (60 * 60 * 24) % (60 * 60)) / 60;
            int sec = (int)(diffTime % (60 * 60 * 24 * 365) % (60 * 60 * 24) % (60 * 60)) % 60;

            // Larger units are checked first, so only the largest nonzero unit is shown; a time
            // ahead of the device clock gives values of zero or below and ends in the seconds
            // branch.
            if(year > 0){
                dt = getdt.split(" ")[0];
            } else if(day > 0){
                // 31 or more days, like a year or more, shows the text before the first space,
                // which is the date part of the input.
                if(day > 30){
                    dt = getdt.split(" ")[0];
                } else {
                    dt = day + "일전";
                }
            } else if(hour > 0){
                dt = hour + "시간전";
            } else if(min > 0){
                dt = min + "분전";
            } else{
                dt = sec + "초전";
            }
        } catch(ParseException e){ e.printStackTrace(); dt = getdt; }

        // dt stays "" only if no branch assigns it, which the branches above rule out after a
        // successful parse.
        return dt;
    }

    /**
     * Loader callback that fades an image in over 500 ms the first time its URI is shown; later
     * displays of the same URI appear at once.
     */
    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and shared by every instance; the synchronized wrapper locks each single call,
         * while the contains-then-add pair below is two separate calls.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
            // A failed load passes a null bitmap and is skipped, so its URI is not recorded and a
            // later success can still fade in.
            if(loadedImage != null){
                ImageView imageView = (ImageView)view;
                // URIs are compared as full strings, so the same picture under a differently
                // encoded URL fades in again.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if(firstDisplay){
                    FadeInBitmapDisplayer.animate(imageView, 500); displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Routes results of the screens this one opened: chat, edit and report. Other request codes
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Case 0 is the chat screen, 1000 the edit screen and REPORT_DIALOG the report popup.
        switch(requestCode){
            case 0:
                // Result 58 from the chat screen opens the purchase screen View_InappOnce over
                // this one.
                if(resultCode == 58){
                    Intent temp  = new Intent(Activi_PhotoBoardDetail.this, View_InappOnce.class);
                    startActivity(temp);
                }
                break;
            case 1000:
                // 1001 from the edit screen is passed on to the caller and this screen closes, so
                // the list behind it can react.
                if(resultCode == 1001){
                    setResult(1001); finish();
                }
                break;
            case REPORT_DIALOG:
                // Report results are handled like edits: 1001 is passed on and the screen closes.
                if(resultCode == 1001){
                    setResult(1001); finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The player and its counter thread end with the screen.
        if(mPlayer != null){
            // release frees the player's native resources, and -1 makes the counter thread stop at
            // its next check.
            mPlayer.release(); playTime = -1;
        }
    }

    /**
     * Only calls the default, which finishes the screen with no result code set.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Builds the delete confirmation; the caller shows it, and only the positive button sends the
     * request.
     */
    private AlertDialog createDialog() {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle("알림");
        alt_bld.setMessage("글을 삭제하시겠습니까?");
        // Not cancelable, so back or an outside tap cannot dismiss it; one of the two buttons must
        // be pressed.
        alt_bld.setCancelable(false);
        alt_bld.setPositiveButton("확인", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {

                Thread temp = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Sends the viewer's stored id with the post id; the server reply is
                            // the only check that the viewer may delete.
                            String delboard = httpRequest.delBoard(sharedPref.getString("idx", ""), boardidx);
                            // A null reply makes this throw; the error is logged and no toast
                            // appears.
                            JSONObject dbJSon = new JSONObject(delboard);
                            final String delSuccess = dbJSon.getString("success").toLowerCase();
                            // The result is posted to the UI thread because toasts, setResult and
                            // finish must run there.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // "ok" in any case, after lower-casing, closes the screen with
                                    // 1001 so the caller can refresh; anything else keeps it open
                                    // with a failure toast.
                                    if (delSuccess.equals("ok"))
                                    {
                                        Toast.makeText(Activi_PhotoBoardDetail.this, "글 삭제를 완료 했습니다.", Toast.LENGTH_SHORT).show();
                                        setResult(1001); finish();
                                    } else
                                    {
                                        Toast.makeText(Activi_PhotoBoardDetail.this, "글 삭제가 실패 했습니다.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                temp.setDaemon(true);
                temp.start();
            }
        });
        // Cancel only dismisses the dialog; nothing is sent.
        alt_bld.setNegativeButton("취소", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        // create builds the dialog without showing it; the delete button handler calls show.
        return alt_bld.create();
    }

    /**
     * Formats a second count as mm:ss: 125 gives "02:05" and 600 gives "10:00"; 6000 or more
     * seconds give three minute digits.
     */
    public String calculateTime(int totalSeconds){
        // Integer division gives whole minutes and the remainder the seconds, so 59 gives "00:59"
        // and 60 gives "01:00".
        int minutes = totalSeconds / 60;
        int seconds = (totalSeconds % 60);
        return zeroControl(minutes)+":"+zeroControl(seconds);
    }

    /**
     * Pads to two digits for values under 10, so 7 becomes "07" while 10 and above stay as they
     * are.
     */
    public String zeroControl(int value){
        // The check is only value < 10, so a negative value also gets a leading zero, for example
        // -1 becomes "0-1".
        return (value<10)?"0"+value:""+value;
    }
}

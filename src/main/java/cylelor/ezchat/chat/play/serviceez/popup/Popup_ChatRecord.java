/*
 * Records a voice clip of up to 120 seconds into a new MediaStore audio entry, then uploads a
 * private copy and returns the server's file name to the caller. The record button switches
 * between startRec and stopRec and starts a counter thread that ticks once a second, updating the
 * progress bar and time text through the main-thread handler. The send button copies the entry
 * into the app data directory, uploads that copy on a worker thread and then deletes it. The click
 * handlers, the worker threads and finish() share recordState, recordTime, audiouri, fullFilePath
 * and filePath. finish() stops an active recording and removes the MediaStore entry unless a send
 * succeeded.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Popup_ChatRecord extends Activity {
    /**
     * Created while the activity is constructed on the main thread, so the Runnables posted here
     * by the counter and upload threads run on the main thread, where views may be changed.
     */
    private Handler handler = new Handler();
    SharedPreferences sharedPref;
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    private ProgressBar progressBar;
    TextView record_time_text;
    private boolean recordState =false;
    Button record_send_btn;
    ImageView record_btn;
    /**
     * Seconds recorded so far, raised only by the counter thread; it drives the progress bar and
     * is returned as the "time" extra.
     */
    int recordTime = 0;
    // The counter thread of the current recording; an older one ends at its next tick.
    Thread recordThread;
    private MediaRecorder mRecorder = null;
    /**
     * MediaStore uri of the current take, set by startRec and read by the send button.
     */
    Uri audiouri;
    /**
     * Write descriptor for audiouri, given to MediaRecorder and closed by stopRec.
     */
    ParcelFileDescriptor file;
    /**
     * Path of the private copy made for upload, kept here so the upload thread can delete it
     * afterwards.
     */
    String filePath;

    String mFilePath="";
    String mFileName="";
    /**
     * String form of audiouri while an entry exists, otherwise empty; a non-empty value marks an
     * entry that must be deleted on re-record or finish.
     */
    String fullFilePath="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_popup_recordinchat);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        progressBar = findViewById(R.id.progressBar);
        record_time_text = findViewById(R.id.record_time_text);


        record_send_btn = findViewById(R.id.record_send_btn);
        record_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a name from the uri's last path segment plus ".mp3", so a path ending in
                // "/media/42" gives "42.mp3"; the copy step uses only the part after the last dot
                // as the extension.
                String path = audiouri.getPath();
                int lastIndex = path.lastIndexOf('/');
                if (lastIndex != -1) {
                    path = path.substring(lastIndex + 1)+".mp3";
                }

                final String absolutePath = createCopyAndReturnRealPath(audiouri,path);
                if(absolutePath != null) {
                    Thread uploadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String recordresult ="";
                            try{
                                // The network call runs on this worker thread; the stored "idx"
                                // preference identifies the sender, and an empty string is sent if
                                // it was never saved.
                                recordresult = httpRequest.uploadVoice(absolutePath, sharedPref.getString("idx",""));
                                JSONObject response = new JSONObject(recordresult);

                                // Only a "success" value of exactly "ok" counts. A missing key
                                // throws JSONException, which the catch below reports as a failure.
                                if(response.getString("success").equals("ok")) {
                                    //파일 업로드 끝남
                                    //녹음 시간이랑 녹음파일명이랑 던져준다.
                                    String sendfilename = response.getString("filename");
                                    // Result code 1 carries the server-side file name and the clip
                                    // length in seconds, for example 37 for a 37-second take.
                                    Intent sendintent = new Intent();
                                    sendintent.putExtra("record",sendfilename);
                                    sendintent.putExtra("time",recordTime);
                                    setResult(1,sendintent);
                                    // Emptying fullFilePath before finish() keeps finish from
                                    // deleting the MediaStore recording after a successful send.
                                    mFilePath="";
                                    mFileName="";
                                    fullFilePath="";
                                    finish();
                                }else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Popup_ChatRecord.this, "전송에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                //녹음 끝났으니 녹음 삭제
                                File copiedFile = new File(filePath);
                                // Deletes the private copy made by createCopyAndReturnRealPath,
                                // after both success and failure; the catch below deletes it when
                                // an exception is thrown earlier in the try.
                                if (copiedFile.exists()) {  // 파일이 있는지 체크
                                    copiedFile.delete(); // 파일 삭제
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                // Deleted here as well because the exception may have skipped the
                                // delete in the try block.
                                new File(filePath).delete();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Popup_ChatRecord.this, "전송에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    uploadThread.setDaemon(true);
                    uploadThread.start();
                }else{
                    // Reached when the copy returns null: no content resolver, no input stream, or
                    // an IOException while copying.
                    Toast.makeText(Popup_ChatRecord.this, "파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });



        record_btn = findViewById(R.id.record_btn);
        record_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping a take is what enables the send button, so only a finished recording
                // can be sent.
                if(recordState){
                    //초기화 시켜준다.
                    record_btn.setImageResource(R.drawable.s_ic_record_big);
                    recordState =false;
                    record_send_btn.setEnabled(true);
                    stopRec();
                }else{
                    //녹음 시작한다.
                    record_btn.setImageResource(R.drawable.s_ic_stop_big);
                    recordState =true;
                    record_send_btn.setEnabled(false);
                    // Starting again drops the previous take: its MediaStore entry is deleted and
                    // the counter reset, so only the newest recording is ever sent.
                    if(!fullFilePath.equals("")){
                        getContentResolver().delete(Uri.parse(fullFilePath), null, null); // 파일 삭제
                        mFilePath="";
                        mFileName="";
                        fullFilePath="";
                        recordTime = 0;
                    }
                    startRec();
                    // 녹음 시간 표시 및 최대 시간 도달 시 자동 정지
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs only while recording and only while this thread is still the
                            // one in recordThread, so a counter left over from an earlier take
                            // exits instead of advancing the new one.
                            while (recordState && recordThread == Thread.currentThread()){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(recordTime);
                                        record_time_text.setText(calculateTime(recordTime));
                                    }
                                });
                                // After 120 ticks of one second (about two minutes), the stop is
                                // posted to the main thread, where recordState and the views are
                                // changed, and the loop ends.
                                if(recordTime == 120 ){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            record_btn.setImageResource(R.drawable.s_ic_record_big);
                                            recordState =false;
                                            record_send_btn.setEnabled(true);
                                            stopRec();
                                        }
                                    });
                                    break;
                                }else {
                                    try {
                                        Thread.sleep(1000); //1초씩 딜레이를 준다.
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Checked again after the sleep so that a tick ending after a
                                    // stop or a restart does not add a second.
                                    if(recordState == true && recordThread == Thread.currentThread()){
                                        recordTime++;
                                    }
                                }
                            }
                        }
                    });
                    // Assigned on the main thread before start(), so the new thread's first
                    // identity check already sees itself.
                    recordThread = thread;
                    thread.start();
                }
            }
        });

        ImageView close_btn = findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    /**
     * Splits seconds into zero-padded minutes and seconds, for example 75 gives 1 and 15 and
     * returns "01:15".
     */
    public String calculateTime(int time) {
        int minute = time / 60;
        int second = time % 60;

        return zeroControl(minute) + ":" + zeroControl(second);

    }
    /**
     * Pads single digits with one leading zero: 7 gives "07", while 12 or 120 stay as they are.
     */
    public String zeroControl(int time) {
        String str = "";
        if (time < 10) {
            str = "0" + time;
        } else {
            str = "" + time;
        }
        return str;
    }
    private void startRec() {

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");  // 시간 설정
            Date date = new Date();
            // The name is the local time to the second as fourteen digits followed by "Rec.mp3",
            // used as both title and display name.
            mFileName = simpleDateFormat.format(date) + "Rec.mp3";  // 녹음 파일 이름
            ContentValues contentValues = new ContentValues(4);
            contentValues.put(MediaStore.Audio.Media.TITLE, mFileName);
            contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, mFileName);
            contentValues.put(MediaStore.Audio.Media.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
            contentValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
            // RELATIVE_PATH files the entry under Music/Recordings/ in shared storage; this
            // MediaStore column exists from Android 10.
            contentValues.put(MediaStore.Audio.Media.RELATIVE_PATH,"Music/Recordings/");

            audiouri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            // The recording is the MediaStore entry itself, so its uri stands for the file.
            fullFilePath = audiouri.toString();

                // Opened for writing so MediaRecorder writes straight into the MediaStore entry
                // instead of a separate file.
                file = this.getContentResolver().openFileDescriptor(audiouri, "w");
            if(file != null) {
                if (mRecorder == null) {
                    mRecorder = new MediaRecorder();
                    // reset returns a reused recorder to its initial state; the setters below must
                    // keep this order (source, output format, encoder and output file, then
                    // prepare and start) or MediaRecorder throws IllegalStateException.
                    mRecorder.reset();
                } else {
                    mRecorder.reset();
                }
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(file.getFileDescriptor());
                mRecorder.setAudioChannels(1);
                mRecorder.prepare();
                mRecorder.start();  // 녹음 시작
            }
        } catch (IllegalStateException e) {
            Toast.makeText(this, "IllegalStateException", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, "IOException", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any exception from stop(), including when no recorder exists or no audio was captured, is
     * caught so that the finally block always runs and the descriptor is closed.
     */
    private void stopRec() {
        try {
            mRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (mRecorder != null) mRecorder.release();
            // Nulled so the next startRec builds a fresh recorder.
            mRecorder = null;
            try { if (file != null) file.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }
    /**
     * Copies the content at uri to dataDir/<current millis>.<extension of path> and returns its
     * absolute path, or null when there is no resolver, no input stream or the copy throws; the
     * path is also stored in the filePath field for the upload thread.
     */
    public String createCopyAndReturnRealPath( Uri uri, String path) {
        ContentResolver contentResolver = this.getContentResolver();
        if ( contentResolver == null )
            return null;
        // 파일 경로를 만듬
        String filePath = this.getApplicationInfo().dataDir + File.separator + System.currentTimeMillis()+"."+ path.substring(path.lastIndexOf(".")+1);
        File file = new File(filePath);
        this.filePath = filePath;
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            if ( inputStream == null)
                return null;
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // Copies 1024-byte chunks until read returns -1 at the end of the stream.
            while((len=inputStream.read(buf)) > 0) {
                outputStream.write(buf,0,len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException ignore) {
            return null;
        }
        return file.getAbsolutePath();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void finish() {
        // The superclass finish runs first, then cleanup: an active take is stopped and any entry
        // still named in fullFilePath is deleted, so closing the popup without a successful send
        // leaves no recording in shared storage.
        super.finish();
        if(recordState){
            //초기화 시켜준다.
            record_btn.setImageResource(R.drawable.s_ic_record_big);
            recordState =false;
            record_send_btn.setEnabled(true);
            stopRec();
        }
        if(!fullFilePath.equals("")){
            getContentResolver().delete(Uri.parse(fullFilePath), null, null);
        }
        // Replaces the exit transition with a slide-out to the bottom.
        overridePendingTransition(0, R.anim.abc_slide_out_bottom);
    }


}

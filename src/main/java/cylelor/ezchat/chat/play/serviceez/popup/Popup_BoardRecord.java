/*
 * Records a voice clip from the microphone into a new MediaStore audio entry and returns its Uri
 * and length to the caller. The record button toggles between takes: starting resets the count,
 * calls startRec and spawns a ticker thread, while stopping calls stopRec. recordState, recordTime
 * and take are shared between the UI thread and the ticker, which reads them to decide whether to
 * keep counting. Send returns result code 1 only once an entry Uri exists. finish stops any
 * running take so the microphone is released.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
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
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Popup_BoardRecord extends Activity {
  SharedPreferences sharedPref;
  private ProgressBar progressBar;
  private Handler handler = new Handler();
  TextView record_time_text;
  Button record_send_btn;
  HttpRequestResponse httpRequest = new HttpRequestResponse();
  /**
   * True while a take is running; the ticker thread and finish both read it.
   */
  private boolean recordState = false;
  /**
   * Elapsed seconds of the current take, shown on the progress bar and label and returned as
   * "time".
   */
  int recordTime = 0;
  /** Counts the takes, so the ticker of a stopped take ends instead of counting the next one. */
  int take = 0;
  ImageView record_btn;
  /**
   * Created in startRec and released then nulled in stopRec, so a null here means no live
   * recorder.
   */
  private MediaRecorder mRecorder = null;
  String mFilePath = "";
  String mFileName = "";
  String fullFilePath = "";
  /**
   * Set by each startRec and kept after stopping, so Send returns the latest take.
   */
  Uri audiouri;
  ParcelFileDescriptor file;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.s_popup_recordinboard);
    // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    record_time_text = (TextView) findViewById(R.id.record_time_text);
    record_send_btn = (Button) findViewById(R.id.record_send_btn);
    record_send_btn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (audiouri != null) {
          Intent intent = new Intent();
          intent.putExtra("record", audiouri);
          intent.putExtra("time", recordTime);
          // The caller gets result code 1 with the Uri under "record" and the seconds under
          // "time".
          setResult(1, intent);
          mFilePath = "";
          mFileName = "";
          fullFilePath = "";
          finish();
        } else {
          Toast.makeText(Popup_BoardRecord.this, "파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
        }
      }
    });
    record_btn = (ImageView) findViewById(R.id.record_btn);
    record_btn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View arg0) {
        if (recordState) {
          record_btn.setImageResource(R.drawable.s_ic_record_big);
          recordState = false;
          // Send is disabled during a take and re-enabled on stop, so it cannot return a clip
          // still being written.
          record_send_btn.setEnabled(true);
          stopRec();
        } else {
          record_btn.setImageResource(R.drawable.s_ic_stop_big);
          recordState = true;
          record_send_btn.setEnabled(false);
          // An empty fullFilePath means there is no earlier file to remove before the new take.
          if (!fullFilePath.equals("")) {
            File mFile = new File(fullFilePath);
            if (mFile.exists()) mFile.delete();
            mFilePath = "";
            mFileName = "";
            fullFilePath = "";
          }
          // Reset before the ticker starts so the new take counts from 0.
          recordTime = 0;
          startRec();
          // Ticker thread. Each second it posts the elapsed time to the UI and advances the count
          // while recordState holds. At 120 the stop is posted to the main thread, and the loop
          // ends once that clears recordState or a new take starts.
          final int thisTake = ++take;
          new Thread(new Runnable() { public void run() {
            while (recordState && thisTake == take) {
              Runnable updater = new Runnable() {
                public void run () {
                  progressBar.setProgress(recordTime);
                  record_time_text.setText(calculateTime(recordTime));
                }
              };
              handler.post(updater);
              // At 120 seconds the loop skips the sleep and spins, re-posting the stop, until the
              // posted stop clears recordState.
              if (recordTime == 120) {
                handler.post(new Runnable() { public void run() {
                  record_btn.setImageResource(R.drawable.s_ic_record_big);
                  recordState = false;
                  record_send_btn.setEnabled(true);
                  stopRec();
                }});
              } else {
                try {
                  Thread.sleep(1000);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                // Checked again after the sleep so a second interrupted by a stop or a new take is
                // not counted; e.g. restarting mid-second leaves take at 2, and the old thread
                // with 1 exits without incrementing.
                if (recordState && thisTake == take) recordTime++;
              }
            }
          }}).start();
        }
      }
    });
    ImageView close_btn = (ImageView) findViewById(R.id.close_btn);
    close_btn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Splits seconds into minutes and seconds, e.g. 75 gives 1 and 15, formatted "01:15"; 120 gives
   * "02:00".
   */
  public String calculateTime(int recordTime) {
    int min = recordTime / 60;
    int sec = recordTime % 60;
    return zeroControl(min) + ":" + zeroControl(sec);
  }

  /**
   * Pads one digit with a leading zero, e.g. 5 becomes "05"; 10 and above stay as they are.
   */
  public String zeroControl(int cuTime) {
    String returnTime = "";
    if (cuTime < 10) returnTime = "0" + cuTime;
    else returnTime = "" + cuTime;
    return returnTime;
  }

  /**
   * Names the clip from the current time to the second, inserts it under Music/Recordings/, opens
   * a write descriptor on the new Uri and records mono AAC in an MPEG-4 container into that
   * descriptor.
   */
  private void startRec() {
    try {
      mFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "Rec.mp3";
      ContentValues values = new ContentValues(4);
      values.put(MediaStore.Audio.Media.TITLE, mFileName);
      values.put(MediaStore.Audio.Media.DISPLAY_NAME, mFileName);
      values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
      values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
      values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/Recordings/");
      audiouri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      file = getContentResolver().openFileDescriptor(audiouri, "w");
      if (file != null) {
        if (mRecorder == null) {
          mRecorder = new MediaRecorder();
          // Reset in both branches puts the recorder in its initial state; MediaRecorder then
          // needs source, format, encoder and output set in this order before prepare and start.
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
        mRecorder.start();
      }
    } catch (IllegalStateException e) {
      // Failures only show a toast naming the exception type.
      Toast.makeText(this, "IllegalStateException", Toast.LENGTH_LONG).show();
    } catch (IOException e) {
      Toast.makeText(this, "IOException", Toast.LENGTH_LONG).show();
    }
  }

  private void stopRec() {
    // The recorder may already be released, e.g. by a repeated stop at the time limit
    if (mRecorder != null) {
      try { mRecorder.stop(); } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Release runs in finally so the recorder is freed even when stop throws, such as when
        // stopping right after start; the descriptor is closed afterwards.
        mRecorder.release();
        mRecorder = null;
        try { if (file != null) file.close(); } catch (IOException e) { e.printStackTrace(); }
      }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }
  @Override
  public void finish() {
    super.finish();
    // Stops a take still running when the activity closes, by Send, the close button or otherwise,
    // so the microphone is not left recording.
    if (recordState) {
      record_btn.setImageResource(R.drawable.s_ic_record_big);
      recordState = false;
      record_send_btn.setEnabled(true);
      stopRec();
    }
    if (!fullFilePath.equals("")) {
      File mFile = new File(fullFilePath);
      if (mFile.exists()) mFile.delete();
    }
    // Replaces the default exit animation with a slide to the bottom.
    overridePendingTransition(0, R.anim.abc_slide_out_bottom);
  }
}

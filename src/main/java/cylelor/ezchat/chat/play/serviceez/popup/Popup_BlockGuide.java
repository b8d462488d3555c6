/*
 * Shows a dialog whose message comes from the server for the given status. The constructor
 * inflates the layout and starts a worker thread that calls getBlackMent, parses the JSON reply
 * and posts the result back through the handler. On a success of "ok" the server's "blockment"
 * text is shown, otherwise a fixed fallback message. The OK button only dismisses the dialog.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import org.json.JSONObject;

public class Popup_BlockGuide extends Dialog {
  HttpRequestResponse httpRequest = new HttpRequestResponse();
  /**
   * Bound to the looper of the thread that builds the dialog, so the worker's posts run setText on
   * that thread, normally the main one.
   */
  Handler handler = new Handler();
  TextView block_text;
  public Popup_BlockGuide(Context context, final String status) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.s_popup_blockguide);
    block_text = (TextView) findViewById(R.id.block_text);
    new Thread(new Runnable() { public void run() {
      try {
        String blackMent = httpRequest.getBlackMent(status);
        final JSONObject brJson = new JSONObject(blackMent);
        // Lowercasing makes the "ok" check case-insensitive; a missing "success" key throws here
        // and is caught below.
        final String brSuccess = brJson.getString("success").toLowerCase();
        handler.post(new Runnable() { public void run() {
          try {
            if (brSuccess.equals("ok")) {
              block_text.setText(brJson.getString("blockment"));
            } else {
              block_text.setText("서비스를 사용하실 수 없는 단말기 입니다.");
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }});
      } catch (Exception e) {
        // Network and parse failures are only logged, so the text keeps whatever the layout set.
        e.printStackTrace();
      }
    }}).start();
    Button block_ok = (Button) findViewById(R.id.block_ok);
    block_ok.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });
  }
}

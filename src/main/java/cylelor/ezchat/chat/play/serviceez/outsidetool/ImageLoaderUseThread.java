/*
 * Downloads an image on a new thread and delivers the decoded bitmap on the main thread through
 * the given listener.
 */
package cylelor.ezchat.chat.play.serviceez.outsidetool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a picture on its own thread and hands the bitmap to the listener on the main thread.
 */
public class ImageLoaderUseThread {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	public void loadImage(String imageUrl, final ImageLoadedListener listener) throws MalformedURLException {
		// The URL is built on the caller's thread, so a malformed address throws to the caller
		// before any thread starts.
		final URL url = new URL(imageUrl);
		new Thread(new Runnable() {
			public void run() {
				try (InputStream in = url.openStream()) {
					// decodeStream returns null for data it cannot decode, and the listener then
					// receives null.
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					handler.post(new Runnable() {
						public void run() {
							listener.imageLoaded(bitmap);
						}
					});
				} catch (Exception e) {
					// On a read failure, the listener is never called.
					e.printStackTrace();
				}
			}
		}).start();
	}
}

// The start command's host: opens the app as a phone would, under Robolectric, against the
// stand-in server of stubs/server, and prints what the screen shows.
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * main runs open() through JUnit, prints each failure's trace and exits 0 only on success; open()
 * starts StandInServer, launches and settles a Phone, prints the front activity and its texts,
 * saves the decor view as a PNG and stops the server in finally.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        // Robolectric's native drawing ships for x86-64 Linux here; elsewhere the texts still print.
        if (System.getProperty("os.arch").contains("64") && !System.getProperty("os.arch").startsWith("aarch")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        StandInServer.start();
        try {
            Phone phone = new Phone();
            phone.launch();
            phone.settle(3000, null);
            Activity front = phone.current();
            System.out.println("In front: " + (front == null ? "nothing (the app closed)" : front.getClass().getName()));
            for (String text : phone.texts()) {
                System.out.println("  " + text);
            }
            if (front != null) {
                saveScreen(front.getWindow().getDecorView(), new File("target/screen.png"));
            }
        } finally {
            StandInServer.stopRunning();
        }
    }

    private static void saveScreen(View decor, File out) {
        try {
            if (decor.getWidth() == 0) {
                decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            }
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Screen saved: " + out.getPath());
        } catch (Throwable e) {
            System.out.println("No screen picture: this machine does not draw natively (" + e + ")");
        }
    }
}

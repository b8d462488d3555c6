package cylelor.ezchat.chat.play.serviceez;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

import host.Phone;

/** Opens the app to its main screen past the first run's consent, as a guest or as a member; pulls a list to refresh. */
final class AppRun {
    private AppRun() {
    }

    static Acto_ActionBarTabPage openMain(Phone phone) throws InterruptedException {
        return openMainAs(phone, "");
    }

    /** A member whose login id the device keeps is recognised by pnumToMember at the start. */
    static Acto_ActionBarTabPage openMainAs(Phone phone, String loginId) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fagree", true).putString("userloginid", loginId).commit();
        phone.launch();
        phone.until(() -> phone.current() instanceof Acto_ActionBarTabPage);
        return (Acto_ActionBarTabPage) phone.current();
    }

    /** A picture as a camera saves it, in one colour. */
    static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x33, 0x66, 0xCC));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    /**
     * Pulls the list down by touch. The spinner then settles by a view animation, which the host's
     * drawing does not move on (the window's drawing time stays put), so its end is called here.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 10; i++) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 5 + i * 60, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 605, 0));
        assertTrue(layout.isRefreshing());
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getAnimation() != null) end.invoke(layout.getChildAt(i));
        }
    }
}

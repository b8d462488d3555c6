package cylelor.ezchat.chat.play.serviceez;

import android.preference.PreferenceManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

import host.Phone;

/** Opens the app to its main screen past the first run's consent, as a guest or as a member. */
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
}

// Stand-in for the phone that hosts the app on this machine: under Robolectric it plays the
// system's part, starting the activities that the app asks for, handing results back, answering
// permission prompts and running the main thread until the screen settles.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class Phone {
    /** One started activity, with who asked for it and under which request code (-1: no result). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;
        final Intent intent;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<Entry> started = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    /** What the app asked other apps to do (a browser, the dialler, the store...). */
    public final List<Intent> outside = new ArrayList<>();
    /** Answer for permission prompts: true grants, false denies. */
    public boolean grantPermissions = true;

    /** Starts the app as the launcher does, through the manifest's launcher intent. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent, null, -1);
    }

    public Activity start(Intent intent, Entry caller, int requestCode) {
        if (!stack.isEmpty()) {
            top().controller.pause();
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Entry entry = new Entry(controller, caller, requestCode, intent);
        stack.add(entry);
        started.add(entry);
        controller.setup();
        return controller.get();
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity in front, or null once the app has closed. */
    public Activity current() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    /** Runs one round of the system's work, the main thread's clock moving on by 50 ms; true if anything happened. */
    public boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        drawScreen();
        boolean moved = false;
        // All activities' starts land in one list: they are credited to the front activity still
        // open (whose result then comes back to it), or, once none is, to the last one started;
        // a closed activity may still ask for another on its way out, from any thread.
        List<Entry> askers = stack.isEmpty() ? started : stack;
        for (int i = askers.size() - 1; i >= 0; i--) {
            Entry e = askers.get(i);
            ShadowActivity.IntentForResult next = shadowOf(e.controller.get()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                start(next.intent, e, next.requestCode);
                return true;
            }
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                outside.add(next.intent);
                return true;
            }
        }
        if (!stack.isEmpty()) {
            Activity a = current();
            ShadowActivity sa = shadowOf(a);
            ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grantPermissions) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                moved = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (e.controller.get().isFinishing() || e.controller.get().isDestroyed()) {
                finish(e);
                return true;
            }
        }
        return moved;
    }

    /** Draws the front window as the screen's refresh does, which moves views' animations on. */
    private void drawScreen() {
        if (stack.isEmpty()) {
            return;
        }
        View decor = current().getWindow().getDecorView();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private void finish(Entry e) {
        boolean wasTop = e == top();
        stack.remove(e);
        Activity a = e.controller.get();
        ShadowActivity sa = shadowOf(a);
        if (!a.isDestroyed()) {
            e.controller.pause().stop().destroy();
        }
        if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
            shadowOf(e.caller.controller.get()).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            top().controller.resume();
        }
    }

    /** Lets the app run, background threads included, until nothing changes for a while or cond holds. */
    public void settle(long quietMs, BooleanSupplier cond) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            if (cond != null && cond.getAsBoolean()) {
                return;
            }
            if (cond == null && System.currentTimeMillis() - quietSince > quietMs) {
                return;
            }
            Thread.sleep(50);
        }
        if (cond != null) {
            throw new AssertionError("the app did not reach the expected state; in front: " + current());
        }
    }

    /** Waits (20 s at most) until cond holds, doing the system's work meanwhile. */
    public void until(BooleanSupplier cond) throws InterruptedException {
        settle(0, cond);
    }

    /** The texts that the front window shows: the latest open dialog, else the front activity. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        } else if (current() != null) {
            collect(current().getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}

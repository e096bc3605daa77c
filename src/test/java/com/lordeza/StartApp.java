/*
 * Runs the app inside Robolectric as a device would and saves what it shows. A backend is started
 * on port 8088 only when nothing answers there, and the Firebase init provider is installed by
 * hand. A loop then launches an activity, runs the main looper until that activity starts another
 * or its time is up, and writes a PNG of the screen. The loop stops when no activity was started
 * or after MAX_SCREENS screens, and the backend is stopped only if this run started it.
 */
package com.lordeza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;

import com.google.firebase.provider.FirebaseInitProvider;

import lilasserver.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. Starts the backend stand-in when nothing listens on
 * 127.0.0.1:8088 (unless -Dstart.backend=false), launches the manifest's launcher activity, follows each
 * activity it starts for a bounded time and writes every screen shown to target/screens/ as a PNG.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Each screen gets up to 8 seconds before it is captured, and at most 10 screens are taken, so
     * a run waits about 80 seconds at most.
     */
    static final long SECONDS_PER_SCREEN = 8;
    static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        BackendServer server = null;
        // A backend that is already listening is reused and left running; server stays null in
        // that case, so the finally block does not stop it.
        if (!"false".equals(System.getProperty("start.backend")) && !listening()) server = BackendServer.start(8088);
        new File("/data/data/com.lordeza.lilas/cache/").mkdirs();
        // Robolectric starts no manifest provider: do Android's part
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lordeza.lilas.firebaseinitprovider");
        File screens = new File("target/screens");
        screens.mkdirs();
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the activity through create, start and resume so it is shown before
                // the loop waits on it.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Cleared so that the wait below ends early only on an activity started by this
                // screen.
                intent = null;
                long end = System.currentTimeMillis() + SECONDS_PER_SCREEN * 1000;
                while (intent == null && System.currentTimeMillis() < end) {
                    // Idling the main looper for 50 ms runs posted and delayed work, and the real
                    // sleep gives background threads time to deliver their results.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(50);
                    intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                // the newest activity started is the one on top, the one shown
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                // Files are numbered by step and named after the class, for example
                // 03-HomeActivity.png.
                shoot(activity, new File(screens, String.format("%02d-%s.png", n, type.getSimpleName())));
            }
        } finally {
            if (server != null) server.stop();
        }
    }

    /**
     * True when a connection to the port succeeds; any failure to connect counts as nothing
     * listening.
     */
    static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 8088)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The decor view is measured and laid out at exactly 480 by 800 before drawing, so the bitmap
     * of the same size is filled whatever size the window would have had.
     */
    static void shoot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}

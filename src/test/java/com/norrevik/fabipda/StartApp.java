package com.norrevik.fabipda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.restful.RetrofitClients;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import network.KdsWebSocketClient;
import stubserver.StubServer;

/**
 * Starts the app as a phone would (README, "Start the app"): the server stand-in on 127.0.0.1
 * with stubs/data.json (ports from -Dcloud.port, -Dlan.port, -Dws.port; defaults 8585, 8686,
 * 8887; 0 picks a free port), App created from the manifest, the launcher activity started with
 * the launcher intent, the splash left to route. Prints the screen that shows and writes a PNG of
 * it to target/screens/. Not a test: its name keeps it out of normal runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("cloud.port", 8585), Integer.getInteger("lan.port", 8686),
                Integer.getInteger("ws.port", 8887), new File("stubs/data.json"), new File("target/stub-print.log"));
        try {
            App.getInstance().getPreferences().putString("API_BASE_URL", "http://127.0.0.1:" + server.cloudPort() + "/");
            RetrofitClients.localPort = server.lanPort();
            KdsWebSocketClient.port = server.wsPort();
            System.out.println("server stand-in: cloud " + server.cloudPort() + ", lan " + server.lanPort() + ", ws " + server.wsPort());

            Application app = RuntimeEnvironment.getApplication();
            // a phone's hardware id, which Robolectric leaves unset
            android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = start(launcher);
            System.out.println("launched: " + screen.getClass().getSimpleName());
            // the splash routes after its delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null && screen.isFinishing()) {
                screen = start(next);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
            // let the screen's first server answers arrive
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String name = screen.getClass().getSimpleName();
            System.out.println("showing: " + name);
            System.out.println("screenshot: " + screenshot(screen, name).getPath());
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}

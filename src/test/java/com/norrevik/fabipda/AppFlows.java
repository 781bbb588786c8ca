package com.norrevik.fabipda;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.RegisterDeviceActivity;
import com.norrevik.fabipda.fragment.posclient.base.BaseMergeOrderFragment;

import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Drives the real app from its launcher: the splash routes to registration, the device registers
 * with the device code of the server's data file, a user logs in, and the home screen opens.
 * Later tests start from the activity these return.
 */
public final class AppFlows {

    /**
     * How long a step of the flows may wait for the server and the next screen; the first flow of
     * a test run also loads the app's classes.
     */
    public static final Duration SCREEN_WAIT = Duration.ofSeconds(30);

    /** How long SplashActivity waits before it routes. */
    public static final Duration SPLASH_DELAY = Duration.ofMillis(1500);

    private static JsonObject data;

    private AppFlows() {
    }

    /** The server stand-in's data file, read once. */
    public static synchronized JsonObject data() {
        if (data == null) {
            try (Reader in = new FileReader("stubs/data.json")) {
                data = JsonParser.parseReader(in).getAsJsonObject();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return data;
    }

    /** The code of the first waiter device (type PDA) of the data file. */
    public static String deviceCode() {
        for (JsonElement e : data().getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            if ("PDA".equals(d.get("type").getAsString())) {
                return d.get("device_code").getAsString();
            }
        }
        throw new AssertionError("no PDA device in stubs/data.json");
    }

    /** The first user of the data file with this role id ("MANAGER", "WAITER"): {email, password}. */
    public static String[] user(String roleId) {
        for (JsonElement e : data().getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (roleId.equals(u.getAsJsonObject("role").get("role_id").getAsString())) {
                return new String[]{u.get("email").getAsString(), u.get("password").getAsString()};
            }
        }
        throw new AssertionError("no " + roleId + " user in stubs/data.json");
    }

    public static String[] manager() {
        return user("MANAGER");
    }

    public static String[] waiter() {
        return user("WAITER");
    }

    /** Runs the main looper until nothing is left to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and runs what the click posted. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Sets the text of the activity's view with this id. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    /**
     * Starts the app from its launcher, lets the splash time run out and returns the screen the
     * splash routes to.
     */
    public static <T extends Activity> T launch(TestHost host) {
        grantPermissions();
        host.launch();
        return passSplash(host);
    }

    /**
     * The user has allowed what the app asks for at start (camera, storage, notifications), so no
     * permission dialog stands between the screens.
     */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** From a started splash: lets its time run out and brings up the screen it opens. */
    public static <T extends Activity> T passSplash(TestHost host) {
        shadowOf(Looper.getMainLooper()).idleFor(SPLASH_DELAY);
        T next = host.follow();
        if (next == null) {
            throw new AssertionError("the splash opened no screen");
        }
        return next;
    }

    /** Waits until the activity has closed itself and brings up the screen it opened last. */
    public static <T extends Activity> T next(TestHost host, Activity from, String what) {
        host.await(what, from::isFinishing);
        T next = host.follow();
        if (next == null) {
            throw new AssertionError(what + ": no screen was opened");
        }
        return next;
    }

    /** The fragment of this type the screen added last, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        T found = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = (T) f;
            }
        }
        return found;
    }

    /**
     * Waits, with the main looper stopped, until the order screen's item loader is done: its items
     * have not reached the grid yet, a moment at which a device may lay the grid out.
     */
    public static void awaitLoader(Fragment orderScreen) throws InterruptedException {
        try {
            Field loading = BaseMergeOrderFragment.class.getDeclaredField("loadingData");
            loading.setAccessible(true);
            long end = System.currentTimeMillis() + 10_000;
            while (loading.getBoolean(orderScreen)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the item loader did not end");
                }
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lays the view out on a tablet-sized screen, so list rows exist. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 1600);
    }

    /** Whether the activity started a screen of the app; drops the system's permission requests. */
    public static boolean nextScreenStarted(Activity from) {
        Intent next;
        while ((next = shadowOf(from).peekNextStartedActivity()) != null && next.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
        }
        return next != null;
    }

    /**
     * Waits until the app has opened a screen of this type (the screen it started last) and
     * brings it up.
     */
    public static <T extends Activity> T next(TestHost host, Class<T> type, String what) {
        long end = System.currentTimeMillis() + SCREEN_WAIT.toMillis();
        while (!opened(type)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            host.pumpServices();
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return type.cast(host.follow());
    }

    private static boolean opened(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null
                && type.getName().equals(intent.getComponent().getClassName());
    }

    /** Launches the app on a new device: the registration screen. */
    public static RegisterDeviceActivity toRegistration(TestHost host) {
        return launch(host);
    }

    /** Registers with the device code on the registration screen; returns the login screen. */
    public static LoginActivity registerByCode(TestHost host, RegisterDeviceActivity screen, String code) {
        type(screen, R.id.edt_device_code, code);
        click(screen.findViewById(R.id.next));
        return next(host, LoginActivity.class, "registration by device code");
    }

    /** Launches the app and registers the data file's device: the login screen. */
    public static LoginActivity toLogin(TestHost host) {
        return registerByCode(host, toRegistration(host), deviceCode());
    }

    /** Enters the user and password on the login screen and submits. */
    public static void submitLogin(LoginActivity screen, String email, String password) {
        type(screen, R.id.login_phonenumber, email);
        type(screen, R.id.login_password, password);
        click(screen.findViewById(R.id.submit_button));
    }

    /** Logs in on the login screen; returns the home screen. */
    public static MainActivity login(TestHost host, LoginActivity screen, String[] user) {
        submitLogin(screen, user[0], user[1]);
        return next(host, MainActivity.class, "login of " + user[0]);
    }

    /** From the launcher through registration and login to the home screen. */
    public static MainActivity toHome(TestHost host, String[] user) {
        return login(host, toLogin(host), user);
    }

    public static MainActivity toHomeAsManager(TestHost host) {
        return toHome(host, manager());
    }

    public static MainActivity toHomeAsWaiter(TestHost host) {
        return toHome(host, waiter());
    }
}

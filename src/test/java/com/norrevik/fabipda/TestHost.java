package com.norrevik.fabipda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.LanguageUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import network.KdsWebSocketClient;
import okhttp3.OkHttpClient;
import stubserver.StubServer;

/**
 * The host's part of a test run: the server stand-in on free loopback ports with the app pointed at
 * it, started services run as the system would run them, started activities followed, and the main
 * looper run while network answers arrive on it.
 */
public class TestHost {

    public final StubServer server;
    public final File printLog;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public TestHost() throws IOException {
        freshProcess();
        File dir = Files.createTempDirectory("host").toFile();
        printLog = new File(dir, "print.log");
        server = StubServer.start(0, 0, 0, new File("stubs/data.json"), printLog);
        App.getInstance().getPreferences().putString("API_BASE_URL", "http://127.0.0.1:" + server.cloudPort() + "/");
        RetrofitClients.localPort = server.lanPort();
        KdsWebSocketClient.port = server.wsPort();
        // the tests read the screens in English, as a user who picked it in the language menu
        LanguageUtils.setLanguage(1);
        App.getInstance().applyLocaleTo(App.getInstance());
    }

    /**
     * A test is a new app process: the statics that the previous test's process left in this JVM
     * (database handles, DAO and helper singletons, the LAN socket client) are cleared, and the
     * device gets a hardware id, as a device always has one.
     */
    private static void freshProcess() {
        for (String name : new String[]{"DatabaseHelper", "AreaDataSource", "CityDataSource",
                "CustomizationDataSource", "DataLogDatabase", "DiscountDatabase", "DiscountMemberDao",
                "DiscountPaymentDao", "ItemClassDao", "ItemDatabase", "ItemTypeDao", "PackageDataSource",
                "PaymentMethodDao", "PositionPrinterDao", "PrinterDao", "PromotionDao", "RevisionDao",
                "SaleDao", "SaleDetailDao", "ServiceChargeDao", "ShiftDao", "SourceDao", "TableDao",
                "UnitDao"}) {
            clearStatics("com.norrevik.fabipda.database." + name);
        }
        clearStatics("com.norrevik.fabipda.bussiness.SoundManager");
        clearStatics("com.norrevik.fabipda.bussiness.OutOfStockTrackBussiness");
        closeLanClient();
        KdsWebSocketClient.state = 0;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d1c0a7e9b3f4e21");
    }

    private static void clearStatics(String className) {
        try {
            for (Field field : Class.forName(className).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends the test as the process would end: services destroyed, the LAN socket closed (its close
     * waited for, so that the reconnect it schedules goes with this test's looper and does not
     * reconnect the old socket in the next test), the network calls still in flight cancelled and
     * their answers drained here, so that none reaches the next test, and the receivers of its
     * screens dropped.
     */
    public void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        closeLanClient();
        try {
            OkHttpClient http = http();
            for (int round = 0; http != null && round < 3; round++) {
                http.dispatcher().cancelAll();
                long end = System.currentTimeMillis() + 5_000;
                while (http.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        server.stop();
        // the broadcast manager is a singleton of the process: the screens of this test go with it
        clearStatics("androidx.localbroadcastmanager.content.LocalBroadcastManager");
    }

    /** The app's HTTP client (the one all its Retrofit calls go through), null before its first call. */
    public static OkHttpClient http() {
        try {
            Field field = RetrofitClients.class.getDeclaredField("httpClient");
            field.setAccessible(true);
            return (OkHttpClient) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void closeLanClient() {
        try {
            Field client = Class.forName("network.LocalServiceSender").getDeclaredField("client");
            client.setAccessible(true);
            KdsWebSocketClient old = (KdsWebSocketClient) client.get(null);
            if (old != null) {
                old.closeBlocking();
                client.set(null, null);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches the app as the launcher would, with the launcher intent of the manifest.
     */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /**
     * Creates, starts and resumes the activity the intent names.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The activity the app started last, brought up as the system would; null if none was started.
     */
    public <T extends Activity> T follow() {
        pumpServices();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /**
     * Runs the services started since the last call: each is created once, then gets one
     * onStartCommand per start, as the system does.
     */
    public void pumpServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<Service> type = (Class<Service>) Class.forName(name);
                    service = Robolectric.buildService(type, intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Runs started services and the main looper until the condition holds; fails after 10 s.
     */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            pumpServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

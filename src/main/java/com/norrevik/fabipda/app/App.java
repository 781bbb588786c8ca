/*
 * Sets up the process-wide application object, which stores itself in a static singleton so other
 * code can reach shared helpers through getInstance and the getters. onCreate installs MultiDex,
 * records the instance and gets the local broadcast manager. It enables Stetho unless a preference
 * says otherwise, then builds the helpers in a fixed order. initConfig loads the session and the
 * data store and runs the afterInit hook before the device is loaded. Finally, the saved locale is
 * applied and a separate Resources object is built so that getResourceText returns text in that
 * language.
 */
package com.norrevik.fabipda.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.stetho.Stetho;
import com.google.gson.Gson;
import com.norrevik.fabipda.bussiness.DataHelper;
import com.norrevik.fabipda.bussiness.GlobalDataManager;
import com.norrevik.fabipda.bussiness.ImageLoader;
import com.norrevik.fabipda.bussiness.SoundManager;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.restful.DeviceOrderApi;
import com.norrevik.fabipda.restful.PosCheckInApi;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.LanguageUtils;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.PrefsHelper;
import app.device.DeviceInfo;
import app.session.Session;
import common.Analytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class App extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getInstance returns null if it is called before the application has
     * been created.
     */
    private static App instance;
    private ImageLoader storeBussiness;
    private DataHelper orderBussiness;
    private GlobalDataManager netBussiness;
    private Session configManager;
    private DeviceInfo posDevice;
    private PosStore dataStore;
    private Gson gson;
    /**
     * Raw map that setProperties replaces as a whole rather than merging into it.
     */
    private Map properties = new HashMap();
    /**
     * Built by applyLocaleResources with the saved locale; it stays null until onCreate has run
     * initBussinesses.
     */
    private Resources localResources;
    private PrefsHelper preferences;
    private LocalApiManager localServerApi;
    private LocalBroadcastManager broadcastManager;
    private SoundManager syncBussiness;

    /**
     * Changed only through setInitialized; nothing else in this class reads or writes it.
     */
    private static boolean initialized = false;

    public static void setInitialized(boolean initialized) {
        com.norrevik.fabipda.app.App.initialized = initialized;
    }

    public static synchronized App getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Gson and preferences come first, then analytics and initConfig, which loads the session, the
     * data store and money formats, and calls afterInit. The device, local API, image and data
     * helpers follow. applyLocaleTo runs before sound loading and also builds localResources.
     */
    private void initBussinesses() {
        gson = new Gson();
        preferences = new PrefsHelper(this);
        Analytics.init(com.norrevik.fabipda.app.App.this);
        initConfig();
        initDevice();
        localServerApi = new LocalApiManager(this);
        storeBussiness = new ImageLoader(this);
        orderBussiness = new DataHelper(this);
        netBussiness = new GlobalDataManager();
        applyLocaleTo(this);

        syncBussiness = SoundManager.getInstance();
        // Any exception from loading sounds is printed and swallowed, so startup continues without
        // them; the completion callback does nothing.
        try {
            syncBussiness.loadSounds(com.norrevik.fabipda.app.App.this, () -> {
                doNothing();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a Resources object with the app's own assets and display metrics but with the saved
     * locale. getResourceText reads strings from it, which keeps the app in the saved language.
     */
    private void applyLocaleResources() {
        Locale locale = LanguageUtils.getSavedLocale();
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        // Khởi tạo resources đúng locale
        localResources = new Resources(getResources().getAssets(), getResources().getDisplayMetrics(), config);
    }

    private static void doNothing() {

    }

    /**
     * Returns null when Gson throws on malformed input; callers must cast the result to t
     * themselves.
     */
    public Object fromJson(String jsonString, Class t) {
        try {
            return gson.fromJson(jsonString, t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delivers the intent only to receivers registered with LocalBroadcastManager in this process;
     * broadcastManager is set in onCreate.
     */
    public void dispatchLocalIntent(Intent detailIntent) {
        broadcastManager.sendBroadcast(detailIntent);
    }

    /**
     * Sets the JVM default locale and pushes a fresh Configuration that holds only that locale
     * into the given context's resources. It then rebuilds localResources so that both stay in
     * step.
     */
    public void applyLocaleTo(Context context) {
        Locale locale = LanguageUtils.getSavedLocale();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, null);
        applyLocaleResources();
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    /**
     * Each call asks the Retrofit instance for a new proxy; callers that use it often may keep the
     * result.
     */
    public PosClientApi getCustomerApi() {
        return RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
    }

    public PosCheckInApi getOrderApi() {
        return RetrofitClients.getPosApiRetrofitSecondary().create(PosCheckInApi.class);
    }

    public DeviceOrderApi getPosApi() {
        return RetrofitClients.getO2oRetrofit().create(DeviceOrderApi.class);
    }

    public LocalApiManager getLocalServerApi() {
        return localServerApi;
    }

    public DeviceInfo getDevice() {
        return posDevice;
    }

    public PosStore getDataStore() {
        return dataStore;
    }

    public DataHelper getOrderBussiness() {
        return orderBussiness;
    }

    public Gson getGson() {
        return gson;
    }

    public GlobalDataManager getNetBussiness() {
        return netBussiness;
    }

    public ImageLoader getStoreBussiness() {
        return storeBussiness;
    }

    public Session getConfigManager() {
        return configManager;
    }

    public Map getProperties() {
        return properties;
    }

    public PrefsHelper getPreferences() {
        return preferences;
    }

    /**
     * Needs localResources, so it works only after onCreate has finished initBussinesses.
     */
    public String getResourceText(int textId) {
        return localResources.getString(textId);
    }

    public SoundManager getSyncBussiness() {
        return syncBussiness;
    }

    /**
     * Money formats are reinitialized right after the store data is reloaded, so calling this
     * refreshes both.
     */
    public void initDataStore() {
        dataStore = PosStore.loadPosData();
        MoneyFormat.initFormats();
    }

    public void initDevice() {
        DebugLog.logWarning("ApplicationAndroid", "init device");
        posDevice = DeviceInfo.load();
    }

    /**
     * The session is loaded before the data store, and afterInit runs last, once both are in
     * place.
     */
    public void initConfig() {
        configManager = Session.loadCurrent();
        initDataStore();
        afterInit();
    }

    /**
     * Empty hook that initConfig calls after the session and data store are loaded.
     */
    public void afterInit() {

    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * The instance is stored before initBussinesses so that helpers built there can already call
     * getInstance. The Stetho preference defaults to "1", so it is enabled unless that key holds
     * another value.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        instance = this;
        DebugLog.logDebug("ApplicationAndroid", "ON APP");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if ("1".equals(new PrefsHelper(this).getString("KEYANDROIDSTETHO", "1"))) {
            Stetho.initializeWithDefaults(com.norrevik.fabipda.app.App.this);
        }
        initBussinesses();
        // Runs a second time after initBussinesses, which already called it through applyLocaleTo;
        // the result uses the same saved locale.
        applyLocaleResources();

    }
}

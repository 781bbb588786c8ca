package com.norrevik.fabipda.restful;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

import app.device.DeviceConfig;
import app.session.Session;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit instances for the cloud API and the store's POS server on the LAN. The base URLs are
 * read on every call and one instance is kept per URL, so a changed setting or server IP takes
 * effect on the next call.
 */
public class RetrofitClients {

    /**
     * Port of the POS server's REST API on the LAN; like KdsWebSocketClient.port it may be changed
     * at run time.
     */
    public static int localPort = 8686;

    private static final String DEFAULT_API_BASE_URL = "http://127.0.0.1:8585/";
    private static final Map<String, Retrofit> retrofits = new HashMap<>();
    private static OkHttpClient httpClient;

    public static Retrofit getPosApiRetrofit() {
        return forBaseUrl(cloudBaseUrl());
    }

    /**
     * Check-in, payment and tax-code API; same host as getPosApiRetrofit.
     */
    public static Retrofit getPosApiRetrofitSecondary() {
        return forBaseUrl(cloudBaseUrl());
    }

    /**
     * O2O API; same host as getPosApiRetrofit.
     */
    public static Retrofit getO2oRetrofit() {
        return forBaseUrl(cloudBaseUrl());
    }

    /**
     * A missing or unusable server IP falls back to localhost, like KdsWebSocketClient, so the call
     * fails as a connection error instead of throwing here.
     */
    public static Retrofit getLocalRetrofit() {
        DeviceConfig config = DeviceConfig.getInstance();
        String ip = config == null ? null : config.getIpAddress();
        String url = "http://" + ip + ":" + localPort + "/";
        if (TextUtils.isEmpty(ip) || HttpUrl.parse(url) == null) {
            url = "http://localhost:" + localPort + "/";
        }
        return forBaseUrl(url);
    }

    /**
     * The "API_BASE_URL" preference, else this machine. A missing trailing slash is added; an
     * unparsable value falls back to the default.
     */
    private static String cloudBaseUrl() {
        App app = App.getInstance();
        PrefsHelper prefs = app == null ? null : app.getPreferences();
        String url = prefs == null ? null : prefs.getString("API_BASE_URL", DEFAULT_API_BASE_URL);
        if (TextUtils.isEmpty(url)) {
            return DEFAULT_API_BASE_URL;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return HttpUrl.parse(url) == null ? DEFAULT_API_BASE_URL : url;
    }

    private static synchronized Retrofit forBaseUrl(String baseUrl) {
        Retrofit retrofit = retrofits.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callFactory(request -> httpClient().newCall(withSession(request)))
                    .addConverterFactory(GsonConverterFactory.create(gson()))
                    .build();
            retrofits.put(baseUrl, retrofit);
        }
        return retrofit;
    }

    /**
     * Shared by all instances.
     */
    private static synchronized OkHttpClient httpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().build();
        }
        return httpClient;
    }

    /**
     * The session token as it is when the call is made (not when it goes out, so that a logout
     * right after a request still sends that request with its session), as "Authorization" when
     * not empty.
     */
    private static Request withSession(Request request) {
        App app = App.getInstance();
        Session session = app == null ? null : app.getConfigManager();
        String token = session == null ? null : session.getToken();
        if (!TextUtils.isEmpty(token)) {
            request = request.newBuilder().header("Authorization", token).build();
        }
        return request;
    }

    static Gson gson() {
        App app = App.getInstance();
        return app != null && app.getGson() != null ? app.getGson() : new Gson();
    }

    // Other names used by the screens.

    /**
     * Cloud API, used when the device is configured for it.
     */
    public static Retrofit getClient() {
        return getPosApiRetrofit();
    }
}

// Stand-in for Firebase Remote Config's FirebaseRemoteConfig, which no registry serves: only the
// members the app calls. There is no remote service here: values live in an in-memory map that
// starts empty and that a run or test fills with setValue(key, value).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;
    /** True when values were set since the last fetchAndActivate. */
    private boolean changedSinceActivate;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Completes with true when values changed since the previous activation, false otherwise. */
    public synchronized Task<Boolean> fetchAndActivate() {
        boolean changed = changedSinceActivate;
        changedSinceActivate = false;
        return Tasks.forResult(changed);
    }

    /** The value for key, or "" when the key has no value. */
    public synchronized String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /** Puts a config value, as the remote service would deliver it (null removes the key). */
    public synchronized void setValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        changedSinceActivate = true;
    }
}

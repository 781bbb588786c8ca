/*
 * Answers whether the app runs as an instant app and caches the answer per application context
 * under the class lock. On Android O and later the PackageManager is asked directly; earlier
 * versions test whether the instant-apps supervisor runtime class loads from the context's class
 * loader.
 */
package app.permission;

import android.content.Context;

import app.platform.PlatformVersion;

public class InstantAppCheck {
    private static Context appContext;
    private static Boolean cachedInstant;

    public static synchronized boolean isInstantApp2(Context context) {
        boolean bool;
        synchronized (InstantAppCheck.class) {
            Context con = context.getApplicationContext();
            // A cache hit needs the very same application context instance; any other context
            // recomputes and overwrites both statics.
            if (appContext != null && cachedInstant != null && appContext == con) {
                return cachedInstant.booleanValue();
            }
            cachedInstant = null;
            if (PlatformVersion.isAtLeastO()) {
                cachedInstant = Boolean.valueOf(con.getPackageManager().isInstantApp());
            } else {
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedInstant = true;
                } catch (ClassNotFoundException e) {
                    cachedInstant = false;
                }
            }
            appContext = con;
            bool = cachedInstant.booleanValue();
        }
        return bool;
    }
}

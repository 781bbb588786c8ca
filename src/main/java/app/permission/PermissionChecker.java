/*
 * Wraps a Context to answer permission and package questions through PackageManager, AppOpsManager
 * and the Binder caller's UID. The info and label lookups let PackageManager.NameNotFoundException
 * reach the caller, while isCallerInstantApp and checkPackage choose their path by platform
 * version.
 */
package app.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import app.platform.PlatformVersion;

public class PermissionChecker {
    protected final Context context;

    public PermissionChecker(Context con) {
        this.context = con;
    }

    /**
     * checkCallingOrSelfPermission grants if either the current Binder caller or this process
     * holds the permission, returning PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public int checkSelfPermission(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }

    public int checkPermission2(String permission, String pkg) {
        PackageManager pm = this.context.getPackageManager();
        return pm.checkPermission(permission, pkg);
    }

    public ApplicationInfo getApplicationInfo2(String pkg, int flags) throws PackageManager.NameNotFoundException {
        PackageManager pm = this.context.getPackageManager();
        return pm.getApplicationInfo(pkg, flags);
    }

    public CharSequence getAppLabel(String pkg) throws PackageManager.NameNotFoundException {
        PackageManager pm = this.context.getPackageManager();
        // An unknown package throws here, before any label lookup; the ApplicationInfo is fetched
        // with flags 0.
        ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(pkg, 0);
        return pm.getApplicationLabel(ai);
    }

    public PackageInfo getPackageInfo2(String pkg, int flags) throws PackageManager.NameNotFoundException {
        PackageManager pm = this.context.getPackageManager();
        return pm.getPackageInfo(pkg, flags);
    }

    public boolean isCallerInstantApp() {
        boolean bool = false;
        // A call from this process's own UID uses the cached self-check instead of a per-package
        // query.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantAppCheck.isInstantApp2(this.context);
        }
        // Before O, callers from other UIDs are always reported as not instant.
        if (!PlatformVersion.isAtLeastO()) {
            return false;
        }
        String packageName = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
        // A calling UID with no package name yields false.
        if (packageName != null) {
            bool = this.context.getPackageManager().isInstantApp(packageName);
        }
        return bool;
    }

    public final boolean checkPackage(int uid, String pkg) {
        // From KitKat on, AppOpsManager.checkPackage throws SecurityException when uid does not
        // own pkg, which maps to false; a null service raises NullPointerException, which this
        // catch does not handle.
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOps = (AppOpsManager) this.context.getSystemService("appops");
                if (appOps != null) {
                    appOps.checkPackage(uid, pkg);
                    return true;
                }
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            } catch (SecurityException e) {
                return false;
            }
        } else {
            // Older versions scan every package of the UID; for example, a uid owning {a, b} with
            // pkg b returns true, and a null pkg or unknown uid returns false.
            String[] packages = this.context.getPackageManager().getPackagesForUid(uid);
            if (pkg == null || packages == null) {
                return false;
            }
            for (String equals : packages) {
                if (pkg.equals(equals)) {
                    return true;
                }
            }
            return false;
        }
    }
}

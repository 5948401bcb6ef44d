/*
 * Static helpers that pass package-manager queries unchanged to the PackageQueryDelegate held in
 * provider. provider has to be assigned before the first call; while it is null every method
 * throws NullPointerException.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageInfoUtils {
    /**
     * Public and writable, so whatever assigns it decides how all three queries are answered.
     */
    public static PackageQueryDelegate provider;

    public static final List<ApplicationInfo> getInstalledApplications(final PackageManager pm, int flag) {
        return provider.getInstalledApplications(pm, flag);
    }

    public static final PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return provider.getPackageInfo(pm, packageName, flags);
    }

    public static final List<ResolveInfo> queryIntentActivities(PackageManager pm, Intent intent, int flags) {
        return provider.queryIntentActivities(pm, intent, flags);
    }
}

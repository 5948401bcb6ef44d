/*
 * Supplies a PackageQueryDelegate whose three lookups go straight to the given PackageManager with
 * no caching or filtering.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Makes the PackageQueryDelegate that asks the PackageManager directly.
 */
public class ConfigFactory {
    public static PackageQueryDelegate create(Context context) {
        // Each call makes a new delegate that holds no state of its own.
        return new PackageQueryDelegate() {
            @Override
            public List<ApplicationInfo> getInstalledApplications(PackageManager pm, int flag) {
                return pm.getInstalledApplications(flag);
            }

            @Override
            public PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
                    throws PackageManager.NameNotFoundException {
                // An unknown package surfaces as NameNotFoundException, which the signature passes
                // on for the caller to handle.
                return pm.getPackageInfo(packageName, flags);
            }

            @Override
            public List<ResolveInfo> queryIntentActivities(PackageManager pm, Intent intent, int flags) {
                // Returns the activities that resolve the intent under the given flags, in the
                // order the platform lists them.
                return pm.queryIntentActivities(intent, flags);
            }
        };
    }
}

/*
 * Declares the three package-manager queries that PackageInfoUtils forwards to its provider, so an
 * implementation decides how installed applications, package details and matching activities are
 * looked up.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public interface PackageQueryDelegate {
    public List<ApplicationInfo> getInstalledApplications(PackageManager pm, int flag);

    public PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException;

    public List<ResolveInfo> queryIntentActivities(PackageManager pm, Intent intent, int flags);
}

/*
 * Static facade that forwards each call unchanged to PackageInfoUtils, TrashClearSession or
 * AssetCopier, so callers depend on one class. It holds no state. Results, exceptions and null
 * handling are those of the target methods.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CommonUtils {
    /**
     * NameNotFoundException from PackageInfoUtils reaches the caller unchanged.
     */
    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flag) throws PackageManager.NameNotFoundException {
        return PackageInfoUtils.getPackageInfo(pm, packageName, flag);
    }

    public static List<ApplicationInfo> getInstalledApplications(PackageManager pm, int flags) {
        return PackageInfoUtils.getInstalledApplications(pm, flags);
    }

    public static List<ResolveInfo> queryIntentActivities(PackageManager pm, Intent intent, int flags) {
        return PackageInfoUtils.queryIntentActivities(pm, intent, flags);
    }

    /**
     * Returns whatever TrashClearSession.getToken gives for this context; no process lookup
     * happens here.
     */
    public static String getProcessName(Context context) {
        return TrashClearSession.getToken(context);
    }

    /**
     * The token is passed through untouched; AssetCopier does all decoding.
     */
    public static InputStream getDecodedStream(InputStream s, String token) {
        return AssetCopier.getDecodedStream(s, token);
    }

    public static void copyFile(File in, File dst, String token) {
        AssetCopier.copyFile(in, dst, token);
    }

    /**
     * The list comes straight from AssetCopier and is not copied here.
     */
    public static ArrayList<String> getStorageRoots(Context context) {
        return AssetCopier.getStorageRoots(context);
    }

    public static byte[] decodeBytes(byte[] s) {
        return AssetCopier.decodeBytes(s);
    }

    public static String decodeText(String text) {
        return AssetCopier.decodeText(text);
    }
}

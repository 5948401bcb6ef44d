/*
 * Static package lookups over the PackageManager and secure settings. Each lookup catches failures
 * and returns a fallback (the package name, a list, "" or 0) instead of throwing.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Package facts the process filter and the scanners read.
 */
public class AppLabelUtils {
    /**
     * Returns a new array one slot longer with value at the end, and leaves the input unchanged.
     * For example, {3,5} with 7 gives {3,5,7}. A null array throws.
     */
    public static int[] append(int[] values, int value) {
        int[] result = new int[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;
        return result;
    }

    /**
     * The label of an installed app, or its package name when it has none.
     */
    public static String getAppLabel(String packageName, PackageManager pm) {
        try {
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
        } catch (Exception e) {
            return packageName;
        }
    }

    /**
     * The names of the system packages; never null.
     */
    public static List<String> getPackageList(PackageManager pm) {
        List<String> result = new ArrayList<String>();
        try {
            for (ApplicationInfo app : CommonUtils.getInstalledApplications(pm, 0)) {
                // Only apps with the FLAG_SYSTEM bit are kept. If listing fails part way, the
                // names gathered so far are still returned.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    result.add(app.packageName);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The package of the default input method, or "".
     */
    public static String getDefaultPackage(Context context) {
        String method = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // The setting holds a component such as "a.b/.Ime", and the part before the first slash,
        // "a.b", is the package. An unset or empty setting gives "".
        return TextUtils.isEmpty(method) ? "" : method.split("/")[0];
    }

    public static String getSharedUserId(String packageName, PackageManager pm) {
        try {
            PackageInfo info = CommonUtils.getPackageInfo(pm, packageName, 0);
            // A package with no shared user id and a package that can't be found both give "".
            return info.sharedUserId == null ? "" : info.sharedUserId;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 6 for a system package, else 0.
     */
    public static int getPackageType(String packageName, PackageManager pm) {
        try {
            PackageInfo info = CommonUtils.getPackageInfo(pm, packageName, 0);
            // Any lookup failure, such as an unknown package, falls back to 0, the same as a
            // non-system package.
            return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 6 : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}

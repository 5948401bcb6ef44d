/*
 * Static helpers for APK and trash scanning: reading archive metadata and comparing it with
 * installed packages, turning results into TrashItem records, listing installed and launcher
 * packages, splitting paths by storage roots, finding directories that match a regex pattern,
 * counting CPUs, and gathering trash paths. getApkInfo fills an ApkInfo that updateApkDataType
 * then classifies and toTrashInfo copies into a TrashItem; getPathPrefixInfo builds the ApkParser
 * that getRelativePath reads. Many helpers catch platform failures and fall back to a default,
 * such as null, -1 or an unchanged field, instead of throwing.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.opti.i.plugins.ApkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DexScanUtils {
    private static final String TAG;

    /**
     * Starts from file facts (size, file name as description, modification time), then overlays
     * version, package name, icon and label from the archive. Without a label resource the package
     * manager builds the label; otherwise it is read through resources loaded from the APK and
     * trimmed. If parsing or the label lookup fails, the file facts stay and dataType becomes 2,
     * which updateApkDataType leaves alone.
     */
    public static ApkInfo getApkInfo(Context context, String path) {
        boolean success = false;
        ApkInfo info = new ApkInfo();
        info.path = path;
        File file = new File(info.path);
        info.size = file.length();
        info.desc = file.getName();
        info.modifyTime = file.lastModified();
        PackageManager pm = context.getPackageManager();
        PackageInfo piTemp = null;
        try {
            piTemp = pm.getPackageArchiveInfo(info.path, 4096);
        } catch (Throwable th) {
        }
        if (piTemp != null) {
            info.apkVersionName = piTemp.versionName;
            info.apkVersionCode = piTemp.versionCode;
            info.packageName = piTemp.packageName;
            info.apkIconID = piTemp.applicationInfo.icon;
            try {
                if (piTemp.applicationInfo.labelRes == 0) {
                    info.desc = String.valueOf(pm.getApplicationLabel(piTemp.applicationInfo));
                } else {
                    Resources resources = AssetCopier.getApkResources(context, info.path);
                    if (resources != null) {
                        info.desc = resources.getString(piTemp.applicationInfo.labelRes);
                    }
                    if (!TextUtils.isEmpty(info.desc)) {
                        info.desc = info.desc.trim();
                    }
                }
                // Reached only when the label step did not throw; a null Resources keeps the file
                // name as description and still counts as success.
                success = true;
            } catch (Throwable th2) {
            }
        }
        if (!success) {
            info.dataType = 2;
        }
        return info;
    }

    /**
     * Sets dataType by comparing the APK with the installed package of the same name: 5 when none
     * is found (including an empty package name), 3 when the APK's version code is lower, 7 when
     * higher, 4 when equal. Types 6 and 2 are left untouched.
     */
    public static void updateApkDataType(PackageManager pm, ApkInfo apkInfo) {
        PackageInfo piMaybe = null;
        if (6 != apkInfo.dataType && apkInfo.dataType != 2) {
            if (!TextUtils.isEmpty(apkInfo.packageName)) {
                try {
                    piMaybe = PackageInfoUtils.getPackageInfo(pm, apkInfo.packageName, 128);
                } catch (Exception e) {
                }
            }
            if (piMaybe == null) {
                apkInfo.dataType = 5;
            } else if (apkInfo.apkVersionCode < piMaybe.versionCode) {
                apkInfo.dataType = 3;
            } else if (apkInfo.apkVersionCode > piMaybe.versionCode) {
                apkInfo.dataType = 7;
            } else if (apkInfo.apkVersionCode == piMaybe.versionCode) {
                if (apkInfo.apkVersionName == null || piMaybe.versionName == null) {
                    apkInfo.dataType = 4;
                    return;
                }
                if (apkInfo.apkVersionName.equals(piMaybe.versionName)) {
                    apkInfo.dataType = 4;
                } else {
                    apkInfo.dataType = 4;
                    // Same version code but different version names: compare the dotted parts numerically
                    try {
                        // Equal codes with different names: for example 2.10 against 2.9 splits
                        // into [2,10] and [2,9]; part 0 ties, then 10 > 9 gives 7. With 1.2
                        // against 1.2.1 only two parts are compared, both tie, and dataType stays
                        // 4; a part such as 1a makes valueOf throw and also leaves 4.
                        String[] apkVersionNames = apkInfo.apkVersionName.split("\\.");
                        String[] installVersionNames = piMaybe.versionName.split("\\.");
                        if (apkVersionNames != null && installVersionNames != null) {
                            int count = Math.min(apkVersionNames.length, installVersionNames.length);
                            for (int i = 0; i < count; i++) {
                                int v1 = Integer.valueOf(apkVersionNames[i]).intValue();
                                int v2 = Integer.valueOf(installVersionNames[i]).intValue();
                                if (v1 > v2) {
                                    apkInfo.dataType = 7;
                                    return;
                                } else if (v1 < v2) {
                                    apkInfo.dataType = 3;
                                    return;
                                }
                            }
                        }
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null ApkInfo; otherwise the APK data sits in the item's generic fields:
     * flags holds dataType, kind the clear type, title the version name, level the version code,
     * position the icon id and total the modification time.
     */
    public static TrashItem toTrashInfo(ApkInfo apkInfo, int tid) {
        if (apkInfo == null) {
            return null;
        }
        TrashItem trashInfo = new TrashItem();
        TrashMeta meta = new TrashMeta();
        meta.tid = tid;
        meta.len = 0;
        meta.sid = -1;
        meta.src = 2;
        meta.x = "tcutranTrashInfoDex";
        trashInfo.meta = meta;
        trashInfo.name = apkInfo.desc;
        trashInfo.path = apkInfo.path;
        trashInfo.size = apkInfo.size;
        trashInfo.flags = apkInfo.dataType;
        trashInfo.kind = apkInfo.clearType;
        trashInfo.title = apkInfo.apkVersionName;
        trashInfo.level = apkInfo.apkVersionCode;
        trashInfo.position = apkInfo.apkIconID;
        trashInfo.packageName = apkInfo.packageName;
        trashInfo.total = apkInfo.modifyTime;
        return trashInfo;
    }

    /**
     * Returns the package name of each installed application; if the lookup throws or gives null,
     * the result is an empty list, not null.
     */
    public static List<String> getInstalledPackageNames(Context context) {
        List<ApplicationInfo> applicationInfos = null;
        try {
            applicationInfos = CommonUtils.getInstalledApplications(context.getPackageManager(), 0);
        } catch (Exception e) {
        }
        if (0 != 0) {
            return null;
        }
        if (applicationInfos == null) {
            applicationInfos = new ArrayList(1);
        }
        int size = applicationInfos.size();
        List<String> alInstalledPkgNames = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            ApplicationInfo appInfo = (ApplicationInfo) applicationInfos.get(i);
            alInstalledPkgNames.add(appInfo.packageName);
        }
        return alInstalledPkgNames;
    }

    /**
     * For every storage root, collects the other roots that start with it. For example, "/a" with
     * "/a/b" maps to ["/a/b"]. Roots with no such entry map to null rather than an empty list.
     * Returns null when the root list is unavailable.
     */
    public static HashMap<String, ArrayList<String>> getPackageSubdirMap(Context context) {
        ArrayList<String> roots = CommonUtils.getStorageRoots(context);
        if (roots != null) {
            HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>(2);
            int rootCount = roots.size();
            int index = 0;
            while (index < rootCount) {
                int j;
                String root = roots.get(index);
                ArrayList<String> subDirs = null;
                for (j = 0; j < rootCount; j++) {
                    if (index != j) {
                        String other = roots.get(j);
                        if (other.startsWith(root)) {
                            if (subDirs == null) {
                                subDirs = new ArrayList<String>(1);
                            }
                            subDirs.add(other);
                        }
                    }
                }
                // If a root appears twice, each copy lists the other as a subdirectory, and the
                // second put replaces the first under the same key.
                map.put(root, subDirs);
                index++;
            }
            return map;
        }
        return null;
    }

    /**
     * Collects package names of activities answering MAIN with the LAUNCHER category, once per
     * package even when an app has several launcher activities, skipping entries with missing
     * activity or application info. Returns null only when the query throws or yields null.
     */
    public static List<String> getLauncherPackageNames(Context context) {
        ArrayList<String> primaries = new ArrayList();
        PackageManager pm = context.getPackageManager();
        Intent queryIntent = new Intent("android.intent.action.MAIN");
        queryIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> infos = null;
        try {
            infos = CommonUtils.queryIntentActivities(pm, queryIntent, 0);
        } catch (Exception e) {
        }
        if (infos == null) {
            return null;
        }
        for (ResolveInfo info : infos) {
            if (info != null) {
                ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo != null) {
                    ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                    if (applicationInfo != null) {
                        String packageName = applicationInfo.packageName;
                        if (packageName != null && !primaries.contains(packageName)) {
                            primaries.add(packageName);
                        }
                    }
                }
            }
        }
        return primaries;
    }

    /**
     * With one storage root it becomes the primary prefix; with two, the longer one is primary
     * (the first root on a tie), so getRelativePath, which tries primary first, matches a nested
     * root before its parent. Any other count, or a null list, leaves both prefixes null and both
     * lengths 0.
     */
    public static ApkParser getPathPrefixInfo(Context context) {
        String secondaryRoot = null;
        String primaryRoot = null;
        List<String> roots = CommonUtils.getStorageRoots(context);
        int length = 0;
        int length2 = 0;
        if (roots != null) {
            int count = roots.size();
            if (count == 1) {
                primaryRoot = roots.get(0);
            } else if (count == 2) {
                secondaryRoot = roots.get(0);
                primaryRoot = roots.get(1);
                // Keep the longer entry in primaryRoot
                if (secondaryRoot.length() >= primaryRoot.length()) {
                    String temp = primaryRoot;
                    primaryRoot = secondaryRoot;
                    secondaryRoot = temp;
                }
            }
            if (!TextUtils.isEmpty(primaryRoot)) {
                length = primaryRoot.length();
            }
            if (!TextUtils.isEmpty(secondaryRoot)) {
                length2 = secondaryRoot.length();
            }
        }
        ApkParser prefixInfo = new ApkParser();
        prefixInfo.primaryPrefixLength = length;
        prefixInfo.primaryPrefix = primaryRoot;
        prefixInfo.secondaryPrefixLength = length2;
        prefixInfo.secondaryPrefix = secondaryRoot;
        return prefixInfo;
    }

    /**
     * Gives the parent directory of path relative to its storage prefix, without a leading
     * separator, or the separator itself when the file sits directly in the root or no prefix
     * matches. A null prefixInfo or empty path gives an empty string.
     */
    public static String getRelativePath(ApkParser prefixInfo, String path) {
        String result = "";
        if (prefixInfo != null) {
            if (!TextUtils.isEmpty(path)) {
                result = null;
                File file = new File(path);
                // Appending the separator means a prefix must be a whole directory: /sdcard does
                // not match /sdcard1/a.apk.
                if (prefixInfo.primaryPrefix != null && path.startsWith(prefixInfo.primaryPrefix + File.separator)) {
                    // For example prefix /sdcard (length 7) and path /sdcard/Download/a.apk: the
                    // parent /sdcard/Download becomes /Download, then Download once the leading
                    // separator is stripped below.
                    result = file.getParent().substring(prefixInfo.primaryPrefixLength);
                } else if (prefixInfo.secondaryPrefix != null && path.startsWith(prefixInfo.secondaryPrefix + File.separator)) {
                    result = file.getParent().substring(prefixInfo.secondaryPrefixLength);
                }
                if (result != null && result.startsWith(File.separator)) {
                    result = result.substring(1);
                }
                if (TextUtils.isEmpty(result)) {
                    result = File.separator;
                }
            }
        }
        return result;
    }

    public static List<String> findMatchingDirs(String parentPath, String pattern) {
        int count = pattern.split(File.separator).length;
        return collectMatchingDirs(parentPath, parentPath + File.separator + pattern, count, 0, new ArrayList(3));
    }

    public static List<String> collectMatchingDirs(String parentPath, String pattern, int count, int step, ArrayList<String> allow) {
        if (step >= count) {
            if (allow == null) {
                allow = new ArrayList(3);
            }
            try {
                if (Pattern.compile(pattern).matcher(parentPath).matches()) {
                    allow.add(parentPath);
                }
            } catch (Throwable th) {
            }
            return allow;
        }
        File fileTopDir = new File(parentPath);
        if (!fileTopDir.isDirectory()) {
            return allow;
        }
        String[] names = null;
        try {
            names = fileTopDir.list();
        } catch (Throwable th2) {
        }
        if (names == null) {
            return allow;
        }
        int nextStep = step + 1;
        int length = names.length;
        for (int i = 0; i < length; i++) {
            String name = names[i];
            File file = new File(parentPath + File.separator + name);
            // Only subdirectories are followed, and the same allow list collects matches from
            // every branch.
            if (file.isDirectory()) {
                collectMatchingDirs(file.getAbsolutePath(), pattern, count, nextStep, allow);
            }
        }
        return allow;
    }

    /**
     * 8 cpu entries give 7; 3 give 3.
     */
    public static int getCpuCount() {
        int cpuCount = countCpuDirs();
        // Leave one core free when more than three are present
        if (cpuCount > 3) {
            return cpuCount - 1;
        }
        return cpuCount;
    }

    /**
     * Counts the entries under /sys/devices/system/cpu accepted by CpuDirFilter; 1 is returned
     * only when listing fails or throws, while a listing with no matches gives 0.
     */
    public static int countCpuDirs() {
        int count = 1;
        try {
            File[] files = new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter());
            if (files != null) {
                count = files.length;
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * An unknown name gives identifier 0, for which getString throws, so defaultValue is returned.
     */
    public static String getStringResource(Context context, String resName, String defaultValue) {
        try {
            Resources resources = context.getResources();
            int resId = resources.getIdentifier(resName, "string", context.getPackageName());
            return resources.getString(resId);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * True only when CommonUtils.getPackageInfo returns an object; an exception or a null package
     * manager counts as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean z = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo pi = null;
            try {
                pi = CommonUtils.getPackageInfo(pm, packageName, 0);
            } catch (Exception e) {
            }
            if (pi != null) {
                z = true;
            }
        }
        return z;
    }

    static {
        TAG = DexScanUtils.class.getSimpleName();
    }

    /**
     * Returns the database id stored for key, or -1 when the lookup throws; the database is closed
     * in the finally block.
     */
    public static int queryDexValue(String key, Context ctx) {
        int i = -1;
        TrashDatabase2 trashDb = new TrashDatabase2(ctx);
        try {
            i = trashDb.getIdByName(key);
        } catch (Exception e) {
        } finally {
            trashDb.close();
        }
        return i;
    }

    /**
     * Collects paths of trash items whose flags equal type: first each user app's entries,
     * expanded by the database details and then by the rule scanner, and after that the rule
     * loader's own existing entries, all given the cloud whitelist. An exception ends the scan but
     * keeps the paths gathered so far.
     */
    public static List<String> scanTrashPaths(int type, Context ctx) {
        List<String> trashFilePaths = new ArrayList();
        TrashDatabase2 trashDb = new TrashDatabase2(ctx);
        ArrayList<String> whiteList = new CloudWhiteList(ctx).getPaths();
        RuleConfigLoader deepLoader = new RuleConfigLoader(ctx, 1);
        // Set before the loop, because the same loader is passed to both the detail lookup and the
        // rule scanner.
        deepLoader.fileNames = getInstalledPackageNames(ctx);
        TrashScanner3 trashScanner = new TrashScanner3(ctx);
        try {
            for (PackageInfo pi : ctx.getPackageManager().getInstalledPackages(0)) {
                // Skip system applications
                if ((pi.applicationInfo.flags & 1) == 0) {
                    String packageName = pi.packageName;
                    List<TrashItem> primaryTrashList = trashDb.getTrashListByPath(packageName, 1);
                    if (primaryTrashList != null) {
                        for (TrashItem primaryTrash : primaryTrashList) {
                            List<TrashItem> subTrashList = trashDb.getTrashDetails(primaryTrash, packageName, whiteList, deepLoader, 1);
                            // The path is lower-cased with Locale.US so the result does not depend
                            // on the device locale.
                            subTrashList = trashScanner.scanByRules(whiteList, deepLoader, primaryTrash, packageName, primaryTrash.path.toLowerCase(Locale.US), subTrashList);
                            if (subTrashList != null) {
                                for (TrashItem subTrash : subTrashList) {
                                    if (subTrash.flags == type) {
                                        trashFilePaths.add(subTrash.path);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Inside the same try, so an exception in the package loop skips these entries as
            // well.
            List<TrashItem> systemConfigTrashList = deepLoader.findExistingEntries(whiteList);
            if (systemConfigTrashList != null) {
                for (TrashItem systemConfigTrash : systemConfigTrashList) {
                    if (systemConfigTrash.flags == type) {
                        trashFilePaths.add(systemConfigTrash.path);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            trashDb.close();
        }
        return trashFilePaths;
    }
}

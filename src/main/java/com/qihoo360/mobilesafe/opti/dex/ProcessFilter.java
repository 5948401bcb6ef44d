/*
 * Decides how a running process is treated by combining stored policies and user selections from
 * idleMonitor with device facts: the home app, the installed launchers, and the package lists from
 * AppLabelUtils. initialize registers six FilterRule objects once, in the order whitelist, user
 * selection, super, self-protect, importance reason and oom_adj. It then calls refresh to rebuild
 * the package lists. classifyProcess runs the rules in that order and returns the level of the
 * first one that matches. getPolicy and shouldKill give a separate answer from policies, the home
 * app and the whitelist. idleMonitor is public and is not assigned here, so it must be set before
 * any rule or policy method runs.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用户选择和各种规则过滤
 */
public class ProcessFilter {

    /**
     * Package-private so the rule classes can read context and packageManager through their owner
     * reference.
     */
    final Context  context;
    final PackageManager              packageManager;
    
    private static final String TAG = ProcessFilter.class.getSimpleName();

    private final String powerCtlPackage = "com.qihoo360.mobilesafe.opti.powerctl";

    /** home桌面 */
    private String                    homePackage        = "";
    
    /**
     * Filled by buildWhitelist; SelfProtectRule tests it with startsWith, while shouldKill
     * compares with equals.
     */
    String              defaultPackage      = "";

    /** SharedUserId */
    String                    homeSharedUserId   = "";
    
    /**
     * 桌面包类型是否为 6
     */
    private boolean                    homeSpecial        = false;

    /**
     * 安装的所有的启动器
     */
    private ArrayList<String>         launcherPackages;

    /**
     * Packages here are never marked by shouldKill, and SelfProtectRule gives them level 3 when
     * their importance is below 300; the list is null until refresh runs.
     */
    List<String>         installedPackages;

    /**
     * 白名单包 */
    public String[]                   whitelistPackages;


    /**
     * Order decides the result, because classifyProcess stops at the first matching rule, so an
     * earlier rule overrides every later one.
     */
    private final List<FilterRule>        rules = new ArrayList<FilterRule>();
    
    /**
     * 回调
     */
    private final NoopCallback           state              = new NoopCallback();

    /**
     * Sets no lists and no idleMonitor; initialize must run before classifyProcess or shouldKill,
     * which read installedPackages.
     */
    ProcessFilter(Context context) {
        this.context = context;
        this.packageManager = this.context.getPackageManager();
    }

    void initialize() {
        // Rules are added only while the list is empty, so a second initialize re-runs onStart and
        // refresh without duplicating rules.
        if (rules != null && rules.size() == 0) {
            rules.add(whitelistRule);
            rules.add(userRule);
            rules.add(superRule);
            rules.add(selfRule);
            rules.add(importanceRule);
            rules.add(oomRule);
        }
        if (state != null) {
            state.onStart();
        }
        refresh();
    }

    void refresh() {
        installedPackages = AppLabelUtils.getPackageList(packageManager);
        launcherPackages = collectLaunchers();

        // buildWhitelist also resolves the home package, so homeSharedUserId and homePackage,
        // which the rules read, are only set through here.
        buildWhitelist();
    }

    /**
     * 构建白名单
     */
    private void buildWhitelist() {
        // 桌面
        resolveHomePackage();

        defaultPackage = AppLabelUtils.getDefaultPackage(context);
        List<String> systemPackages = AppLabelUtils.getPackageList(packageManager);

        // The capacity of 2 is only an initial size. The list holds the home package, the default
        // package and every package from getPackageList, so whitelistPackages contains an empty
        // string when no home app was found.
        whitelist = new ArrayList<String>(2);

        whitelist.add(homePackage);
        whitelist.add(defaultPackage);
        whitelist.addAll(systemPackages);
        whitelistPackages = whitelist.toArray(new String[0]);
    }

    /**
     * 搜索桌面
     */
    private void resolveHomePackage() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        try {
            // Only the default home activity counts; a result in the "android" package or in one
            // excluded package is treated as no home app.
            ResolveInfo ri = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri.activityInfo != null && !TextUtils.isEmpty(ri.activityInfo.packageName) && !"android".equals(ri.activityInfo.packageName) && !"com.lbe.security".equals(ri.activityInfo.packageName)) {
                homePackage = ri.activityInfo.packageName;
                homeSharedUserId = AppLabelUtils.getSharedUserId(homePackage, packageManager);
                homeSpecial = AppLabelUtils.getPackageType(homePackage, packageManager) == 6;
            } else {
                homePackage = "";
                homeSharedUserId = "";
                homeSpecial = false;
            }
        } catch (Exception e) {
            homePackage = "";
            homeSharedUserId = "";
            homeSpecial = false;
        }
    }

    int queryProcessType(String packageName) {
        return idleMonitor.queryPolicy("process", packageName);
    }

    /**
     * Each rule is reset before matches because it keeps its level in a field between calls. index
     * counts the rules tried, starting at 1; with no match the level stays 0 and index equals the
     * rule count, 6 after initialize. Example: a package that is not whitelisted and has user
     * selection 1 stops at the second rule, returning 5 with index 2.
     */
    int classifyProcess(String packageName, int pid, ActivityManager.RunningAppProcessInfo process) {
        int level = 0;
        int index = 0;
        boolean matched = false;
        for (FilterRule filterRule : rules) {
            filterRule.reset();
            ++index;
            if (filterRule.matches(state, packageName, pid, process)) {
                matched = true;
                level = filterRule.getLevel();
                break;
            }
        }

        logResult(packageName, level, index, matched);

        return level;
    }

    /**
     * 统计结果
     */
    private void logResult(String packageName, int level, int index, boolean matched) {
        // A line is written only when a marker file exists at a fixed path under external storage.
        // The path is rebuilt and checked on every classification, and the message goes to logcat
        // under tag PF as package,level,index.
        StringBuilder sb = new StringBuilder();
        // 路径
        sb.append(Environment.getExternalStorageDirectory()
                    .getAbsolutePath()).append("/360/cleandroid/log").append(File.separator)
                    .append("1.0.0.1010").append("lg#$%");
        
        File file = new File(sb.toString());
        
        // 判断文件是否存在
        if (file != null && file.exists()) {
            if (!TextUtils.isEmpty(packageName)) {
                StringBuilder logSb = new StringBuilder();
                logSb.append(packageName).append(",").append(level).append(",").append(index);
                Log.i("PF", logSb.toString());
            }
        }
    }

    /**
     * 查询进程策略
     */
    int getPolicy(String packageName, int pid) {
        // A process policy of exactly 1 is returned as is; any other value, including 0, is
        // replaced by the result of decideKillLevel.
        int policy = idleMonitor.queryPolicy("process", packageName);
        return policy != 1 ? decideKillLevel(packageName, pid) : policy;
    }

    /**
     * 进程是否需要被杀死
     */
    private int decideKillLevel(String packageName, int pid) {
        // Starts at 1. With pid 4 a launcher returns 1. Otherwise, when a home app is known, only
        // that package returns 1, and when none is known any launcher returns 3.
        int policy = 1;
        if (4 == pid) {
            if (isLauncher(packageName)) {
                return policy;
            }
        } else if (hasHomePackage()) {
            if (isHomePackage(packageName)) {
                return policy;
            }
        } else if (isLauncher(packageName)) {
            return 3;
        }
        // This app and packages with the fixed mobile-safe prefix get 2 without a lookup; any
        // other package takes its package policy.
        if (context.getPackageName().equals(packageName) || "com.qihoo360.mobilesafe".equals(packageName) || packageName.startsWith("com.qihoo360.mobilesafe")) {
            policy = 2;
        } else {
            policy = idleMonitor.queryPolicy("package", packageName);
        }
        if (policy != 0) {
            return policy;
        }
        // With no policy, a shared user ID decides: the home app's ID gives 1 and another ID gives
        // its sharedUserId policy. No package info, no shared ID, or a lookup failure returns 0.
        try {
            PackageInfo packageInfo = CommonUtils.getPackageInfo(packageManager, packageName, 0);
            if (packageInfo == null || TextUtils.isEmpty(packageInfo.sharedUserId)) {
                return policy;
            }
            if (!packageInfo.sharedUserId.equals(homeSharedUserId)) {
                return idleMonitor.queryPolicy("sharedUserId", packageInfo.sharedUserId);
            }
            return 1;
        } catch (Exception e) {
            return policy;
        }
    }

    /**
     * 判断是否需要被杀死
     */
    boolean shouldKill(String packageName, int pid) {
        boolean flag = false;
        // True for every pid except 7, and passed to getUserSelections to choose which selections
        // are returned.
        boolean isExclude = (pid != 7);
        Map<String, Integer> selections = idleMonitor.getUserSelections(isExclude);
        PackageInfo packageInfo = null;
        // A package sharing the home app's user ID is never killed. A null PackageInfo throws
        // inside the try, is caught, and the checks below still run.
        try {
            packageInfo = CommonUtils.getPackageInfo(packageManager, packageName, 0);
            if (!TextUtils.isEmpty(packageInfo.sharedUserId) && packageInfo.sharedUserId.equals(homeSharedUserId)) {
                return flag;
            }
        } catch (Exception e) {
        }
        // Killing needs all of these: no stored selection of 0, not the default package, not in
        // installedPackages, a getPolicy result of 0, and not in whitelistPackages. Example: an
        // unlisted package with selection 1 and no policies returns true; the same package with
        // selection 0 returns false.
        if ((selections == null || selections.get(packageName) == null || selections.get(packageName) != 0) && !(defaultPackage.equals(packageName)) && !installedPackages.contains(packageName)
                && (getPolicy(packageName, pid) == 0) && !isSystemPackage(packageName)) {
            flag = true;
        }
        return flag;
    }

    /**
     * 是否在白名单包中
     */
    boolean isSystemPackage(String packageName) {
        // whitelistPackages holds the home and default packages as well as the system list, so
        // those two count here too.
        return containsPackage(packageName, whitelistPackages);
    }

    /**
     * 包名是否在列表中
     */
    private final boolean containsPackage(String packageName, String[] packages) {
        boolean flag = false;
        // When the array is set, packageName must be non-null because equals is called on it.
        if (packages != null) {
            for (String p : packages) {
                    if (packageName.equals(p)) {
                        flag = true;
                        break;
                    }
            }
        }
        return flag;
    }

    /**
     * 首界面
     */
    final boolean isLauncher(String packageName) {
        // Returns false before refresh has filled the launcher list.
        return launcherPackages != null && launcherPackages.contains(packageName);
    }

    /**
     * 判断是否有桌面包
     */
    final boolean hasHomePackage() {
        return homePackage != null && homePackage.length() != 0;
    }

    /**
     * 是否是home包
     */
    final boolean isHomePackage(String packageName) {
        // homePackage starts as "" and is only ever set to "" or a non-empty name, so this works
        // before refresh; an empty name matches only when no home app is known.
        return homePackage.equals(packageName);
    }

    /**
     * 收集所有的启动器
     */
    private final ArrayList<String> collectLaunchers() {
        // Default home activities are inserted at the front and others appended, so index 0 holds
        // a default launcher when one exists. A package with several home activities appears more
        // than once, and a failed query yields an empty list.
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homeActivitys = null;
        try {
            homeActivitys = CommonUtils.queryIntentActivities(packageManager, launcher, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            homeActivitys = new ArrayList<ResolveInfo>(1);
        }

        ArrayList<String> pkgs = new ArrayList<String>();
        if (homeActivitys != null && homeActivitys.size() > 0) {
            for (ResolveInfo ri : homeActivitys) {
                try {
                    String appInfo = ri.activityInfo.applicationInfo.packageName;
                    // The excluded security package is never counted as a launcher.
                    if (!"com.lbe.security".equals(appInfo)) {
                        if (ri.isDefault) {
                            pkgs.add(0, appInfo);
                        } else {
                            pkgs.add(appInfo);
                        }
                    }
                } catch (Exception e) {
                    
                }
            }
        }
        return pkgs;
    }

    /**
     * 白名单集合
     */
    private ArrayList<String> whitelist =  null;
    
    
    public IdleMonitor idleMonitor;

    /**
     * get用户选择描述
     */
    final Integer getUserSelection(String packageName) {
        // Goes through IdleMonitor.getInstance rather than the idleMonitor field, so it does not
        // depend on that field being assigned.
        return IdleMonitor.getInstance(context).getUserSelection(packageName);
    }

    /**
     * Reads the first line of /proc/<pid>/oom_adj and parses it after trim, so " 15" gives 15; a
     * missing file, an empty file or non-numeric text gives null.
     */
    public static Integer readOomAdj(int pid) {
        String oomFile = "/proc/" + pid + "/oom_adj";
        Integer oomAdj = null;
        try (DataInputStream is = new DataInputStream(new FileInputStream(
                    new File(oomFile)))) {
            String result = is.readLine().trim();
            oomAdj = Integer.valueOf(result);
        } catch (Exception e) {
            oomAdj = null;
        }
        return oomAdj;
    }

    /**
     * Each rule keeps a reference to this filter and reads its fields only when it runs, so it
     * sees values set later by the constructor and by refresh.
     */
    private final FilterRule selfRule = new SelfProtectRule(this);

    private final FilterRule oomRule = new OomAdjRule(this);

    private final FilterRule userRule = new UserSelectionRule(this);

    private final FilterRule whitelistRule = new WhitelistRule(this);

    private final FilterRule superRule = new SuperUserRule(this);

    private final FilterRule importanceRule = new ImportanceReasonRule(this);

}

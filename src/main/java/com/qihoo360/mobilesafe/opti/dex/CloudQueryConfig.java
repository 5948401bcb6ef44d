package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The host's values a cloud query carries: its version, its group (the installer it came from) and
 * the common path file, which the plug-in keeps none of.
 */
public class CloudQueryConfig {
    private static final CloudQueryConfig INSTANCE = new CloudQueryConfig();

    public static CloudQueryConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Package info of the handed-in context's package, or null when there is no context or it
     * can't be read.
     */
    private PackageInfo hostPackage() {
        try {
            Context context = AppEnvironment.getInstance().context;
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** No common path file is kept, so its digests are not sent. */
    public String getCommonPathFile() {
        return "";
    }

    /**
     * Empty, like getCommonPathFile, since no file is kept.
     */
    public String getCommonPathDigestFile() {
        return "";
    }

    public int getVersionCode() {
        PackageInfo info = hostPackage();
        // 0 when the package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName() {
        PackageInfo info = hostPackage();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public String getGroupId() {
        try {
            Context context = AppEnvironment.getInstance().context;
            // Null for a package no installer is recorded for, such as one side-loaded; given as
            // "".
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer == null ? "" : installer;
        } catch (Exception e) {
            return "";
        }
    }
}

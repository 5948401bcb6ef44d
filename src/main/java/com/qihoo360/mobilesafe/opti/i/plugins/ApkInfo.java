package com.qihoo360.mobilesafe.opti.i.plugins;

/**
 * What the host's APK scan reads of an APK file.
 */
public class ApkInfo {
    public String path;
    public long size;
    /** The app's label. */
    public String desc;
    public long modifyTime;
    public String apkVersionName;
    public int apkVersionCode;
    public String packageName;
    public int apkIconID;
    /** 2 unreadable, 3 older than installed, 4 same version, 5 not installed, 6 protected, 7 newer. */
    public int dataType;
    public int clearType;
}

package com.qihoo360.mobilesafe.opti.i.plugins;

/**
 * The host's reader of APK files, handed to the plug-in through its function manager.
 */
public interface IApkScanProcess {
    int create();

    int destroy();

    ApkInfo scanApk(String apkPath);
}

package com.qihoo360.mobilesafe.opti.i.processclear;

/**
 * The host's listener of a process scan.
 */
public interface ICallbackScan {
    void onStart();

    void onProgress(int progress, int max, String packageName);

    void onFoundItem(AppPackageInfo item);

    void onFinished(int status);
}

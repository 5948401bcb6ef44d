package com.qihoo360.mobilesafe.opti.i;

import com.qihoo360.mobilesafe.opti.i.plugins.IApkScanProcess;

/**
 * The host's functions that the plug-in may use.
 */
public interface IFunctionManager {
    /**
     * The host's root state: 1 when a root shell is granted to the host, 0 otherwise.
     */
    int getState();

    /**
     * The host's reader of APK files.
     */
    IApkScanProcess getApkScanProcess();
}

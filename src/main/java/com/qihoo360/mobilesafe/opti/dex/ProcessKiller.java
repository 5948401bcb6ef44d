package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

/**
 * Kills the clearable processes of a package, or the whole package.
 */
public class ProcessKiller {
    private final ActivityManager activityManager;
    private ConnectionState connectionState;

    public ProcessKiller(Context context) {
        activityManager = (ActivityManager) AssetCopier.getSystemService(context, Context.ACTIVITY_SERVICE);
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public void killPackage(String packageName) {
        activityManager.killBackgroundProcesses(packageName);
    }

    /**
     * Kills only the clearable processes when the scan found some, else the whole package.
     */
    public void kill(AppPackageInfo pkg) {
        if (pkg.clearablePids != null) {
            for (int pid : pkg.clearablePids) {
                Process.killProcess(pid);
            }
        } else {
            killPackage(pkg.packageName);
        }
    }
}

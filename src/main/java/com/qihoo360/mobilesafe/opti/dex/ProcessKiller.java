package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

import java.util.ArrayList;

/**
 * Kills the clearable processes of a package, or the whole package.
 */
public class ProcessKiller {
    private final Context context;
    private final ActivityManager activityManager;
    private ConnectionState connectionState;

    public ProcessKiller(Context context) {
        this.context = context;
        activityManager = (ActivityManager) AssetCopier.getSystemService(context, Context.ACTIVITY_SERVICE);
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Force-stops the package as root, else kills its background processes.
     */
    public void killPackage(String packageName) {
        // With root, am force-stop ends the whole package. Otherwise killBackgroundProcesses only
        // ends its background processes.
        if (connectionState != null && connectionState.isReady()) {
            ArrayList<String> args = new ArrayList<String>();
            args.add("force-stop");
            args.add(packageName);
            connectionState.execute(context, "am", args, 5000L);
        } else {
            activityManager.killBackgroundProcesses(packageName);
        }
    }

    /**
     * Kills only the clearable processes when the scan found some (as root any of them, else those
     * the app may kill), else the whole package.
     */
    public void kill(AppPackageInfo pkg) {
        if (pkg.clearablePids != null) {
            ArrayList<String> args = new ArrayList<String>();
            // -9 sends SIGKILL, and all pids go to a single kill command.
            args.add("-9");
            for (int pid : pkg.clearablePids) {
                args.add(String.valueOf(pid));
                // Without root, Process.killProcess only succeeds for processes this app may kill.
                if (connectionState == null || !connectionState.isReady()) {
                    Process.killProcess(pid);
                }
            }
            // The root kill runs once, after every pid has been added.
            if (connectionState != null && connectionState.isReady()) {
                connectionState.execute(context, "kill", args, 5000L);
            }
        } else {
            // A null clearablePids means killing the whole package.
            killPackage(pkg.packageName);
        }
    }
}

package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;
import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackClear;
import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackScan;

import java.util.List;

/**
 * The process clear the host takes from the clear module: it runs a ProcessClearManager and hands
 * the host's callbacks to it.
 */
public class DexCleanTask {
    private final ProcessClearManager manager = new ProcessClearManager();

    /**
     * The manager starts here, so each task has its own; destroy ends it.
     */
    public DexCleanTask(Context context) {
        manager.start(context, false);
    }

    /**
     * Scans the running packages; the callback runs on the main looper.
     */
    public void scan(int mode, ICallbackScan callback) {
        // The host's callback is wrapped in an adapter tied to this task.
        manager.scanProcesses(mode, new ProcessScanCallbackAdapter(this, callback));
    }

    /**
     * Scans and waits for the list; not to be called on the main looper's thread.
     */
    public List<AppPackageInfo> getProcessList(int mode) {
        return manager.getProcessList(mode);
    }

    public void clear(List<String> packageNames, int mode, ICallbackClear callback) {
        manager.clearPackages(packageNames, mode, new ClearCallbackAdapter(this, callback));
    }

    public void forceStop(List<String> packageNames, int mode, ICallbackClear callback) {
        // Goes through the manager's cache path, unlike clear.
        manager.clearPackagesByCache(packageNames, mode, new ClearCallbackAdapter(this, callback));
    }

    /**
     * Only releases the manager; destroy is what stops scanning and quits the worker.
     */
    public void cancel() {
        manager.release();
    }

    /**
     * The installed packages that no policy keeps.
     */
    public List<String> getPendingPackages() {
        return manager.getPendingPackages();
    }

    public void destroy() {
        // Scanning is stopped before the worker quits.
        manager.stopScanning();
        manager.quitWorker();
    }
}

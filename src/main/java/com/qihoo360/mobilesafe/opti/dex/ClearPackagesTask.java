/*
 * Worker-thread task posted by ProcessClearManager.clearPackagesByCache: it records one
 * PROCESS_CLEAR_COUNT stat, then force-stops the copied package list for the given user and
 * reports through the listener.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

class ClearPackagesTask implements Runnable {
    private final ArrayList<String> packageNames;
    final ProcessClearManager owner;
    private final int userId;
    private final CleanCallback listener;

    ClearPackagesTask(ProcessClearManager owner, ArrayList<String> packageNames, int userId, CleanCallback listener) {
        this.owner = owner;
        this.packageNames = packageNames;
        this.userId = userId;
        this.listener = listener;
    }

    @Override
    public void run() {
        StatReporter.reportCount(owner.context, StatKey.PROCESS_CLEAR_COUNT.code);

        // Runs on the worker looper, so it waits behind scans and clears queued earlier.
        owner.processCleaner.forceStopPackages(packageNames, true, userId, listener);
    }
}

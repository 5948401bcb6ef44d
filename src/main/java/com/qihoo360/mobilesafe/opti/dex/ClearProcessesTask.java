/*
 * Worker-thread task posted by ProcessClearManager.clearPackages: it records one
 * PROCESS_CLEAR_COUNT stat, then passes the copied package list, user id and listener to
 * processCleaner.cleanPackages.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

class ClearProcessesTask implements Runnable {
    private final ArrayList<String> packageNames;
    final ProcessClearManager owner;
    private final int userId;
    private final CleanCallback listener;

    ClearProcessesTask(ProcessClearManager owner, ArrayList<String> packageNames, int userId, CleanCallback listener) {
        this.owner = owner;
        this.packageNames = packageNames;
        this.userId = userId;
        this.listener = listener;
    }

    @Override
    public void run() {
        StatReporter.reportCount(owner.context, StatKey.PROCESS_CLEAR_COUNT.code);

        // Runs on the worker looper, so it is serialized with every other posted task.
        owner.processCleaner.cleanPackages(packageNames, true, userId, listener);
    }
}

/*
 * Worker-thread task behind getProcessList. It counts one PROCESS_SCAN_COUNT stat, runs the scan
 * with a dispatcher that feeds ProcessListCollector, then flushes stats, just like
 * ScanProcessTask.
 */
package com.qihoo360.mobilesafe.opti.dex;

class ScanAllTask implements Runnable {
    final ProcessClearManager owner;
    private final CallbackDispatcher callback;
    private final int flags;

    ScanAllTask(ProcessClearManager owner, int flags, CallbackDispatcher callback) {
        this.owner = owner;
        this.flags = flags;
        this.callback = callback;
    }

    @Override
    public void run() {
        StatReporter.reportCount(owner.context, StatKey.PROCESS_SCAN_COUNT.code);

        owner.processCleaner.scanProcesses(owner.context, flags, callback);

        StatReporter.flush(owner.context);
    }
}

/*
 * ScanCallback that gathers scan items into the list getProcessList waits on. onStart and
 * onProgress are ignored. Any onStatus call, whatever its value, sets the shared CompletionFlag
 * and notifies under the list's monitor, matching that wait.
 */
package com.qihoo360.mobilesafe.opti.dex;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

import java.util.List;

class ProcessListCollector implements ScanCallback {
    final ProcessClearManager owner;
    private final List results;
    private final CompletionFlag flag;

    ProcessListCollector(ProcessClearManager owner, List results, CompletionFlag flag) {
        this.owner = owner;
        this.results = results;
        this.flag = flag;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(int progress, int progressMax, String pkgName) {
    }

    @Override
    public void onItem(AppPackageInfo item) {
        results.add(item);
    }

    @Override
    public void onStatus(int status) {
        synchronized (results) {
            flag.finished = true;
            results.notify();
        }
    }
}

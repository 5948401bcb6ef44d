/*
 * Relays process-scan events from the ScanCallback interface to an ICallbackScan, dropping every
 * event when that callback is null; found items go on as onFoundItem and a status as onFinished
 * with the same value.
 */
package com.qihoo360.mobilesafe.opti.dex;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;
import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackScan;

class ProcessScanCallbackAdapter implements ScanCallback {
    private ICallbackScan callback;
    final DexCleanTask owner;

    ProcessScanCallbackAdapter(DexCleanTask owner, ICallbackScan callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onStart() {
        if (this.callback != null) {
            this.callback.onStart();
        }
    }

    @Override
    public void onProgress(int progress, int maxnum, String currentpkgname) {
        if (this.callback != null) {
            this.callback.onProgress(progress, maxnum, currentpkgname);
        }
    }

    /**
     * Each found AppPackageInfo is passed to the client at once, one call per item, instead of
     * being gathered here.
     */
    @Override
    public void onItem(AppPackageInfo item) {
        if (this.callback != null) {
            this.callback.onFoundItem(item);
        }
    }

    @Override
    public void onStatus(int status) {
        if (this.callback != null) {
            this.callback.onFinished(status);
        }
    }
}

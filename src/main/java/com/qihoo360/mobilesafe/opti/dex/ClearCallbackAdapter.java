/*
 * Relays clean events from the CleanCallback interface to an ICallbackClear: start and progress
 * pass through with the same arguments, and a status event reaches the client as onFinished with
 * that status value.
 */
package com.qihoo360.mobilesafe.opti.dex;

import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackClear;

class ClearCallbackAdapter implements CleanCallback {
    private ICallbackClear callback;
    final DexCleanTask owner;

    ClearCallbackAdapter(DexCleanTask owner, ICallbackClear callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onStart() {
        // A null callback is accepted at construction; every event is then silently dropped.
        if (this.callback != null) {
            this.callback.onStart();
        }
    }

    @Override
    public void onProgress(int progress, int maxnum, String currentpkgname, int status) {
        if (this.callback != null) {
            this.callback.onProgress(progress, maxnum, currentpkgname, status);
        }
    }

    @Override
    public void onStatus(int status) {
        if (this.callback != null) {
            this.callback.onFinished(status);
        }
    }
}

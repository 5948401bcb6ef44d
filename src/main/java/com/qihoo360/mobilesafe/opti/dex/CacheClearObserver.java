/*
 * Relays the package manager's storage-freeing callback to SystemCacheCleaner, sending its finish
 * notice with 0 when cancelled and 1 otherwise.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.pm.IPackageDataObserver;

class CacheClearObserver extends IPackageDataObserver.Stub {
    final SystemCacheCleaner owner;

    CacheClearObserver(SystemCacheCleaner task) {
        super();

        owner = task;
    }

    @Override
    public void onRemoveCompleted(String packageName, boolean succeeded) {
        // The package name and success flag are not read, so a failed removal still reports 1
        // unless the cleaner was cancelled.
        owner.notifyFinished(owner.isCancelled() ? 0 : 1);
    }
}

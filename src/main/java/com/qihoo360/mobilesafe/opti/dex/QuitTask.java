/*
 * Runs on the worker, so myLooper is the worker's looper. It quits that looper, then cancels
 * processCleaner if one exists.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Looper;

class QuitTask implements Runnable {
    final ProcessClearManager owner;

    QuitTask(ProcessClearManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.myLooper().quit();
        if (owner.processCleaner != null) {
            owner.processCleaner.cancel();
        }
    }
}

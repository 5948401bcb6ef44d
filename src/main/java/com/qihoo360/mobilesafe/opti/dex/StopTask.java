/*
 * Task posted by stopScanning. On the worker it calls processCleaner.resume(), after earlier
 * queued tasks.
 */
package com.qihoo360.mobilesafe.opti.dex;

class StopTask implements Runnable {
    final ProcessClearManager owner;

    StopTask(ProcessClearManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.processCleaner.resume();
    }
}

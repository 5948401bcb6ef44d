/*
 * First task posted by start. It sets bit 1 of the manager's state while processCleaner.release()
 * runs and clears it afterwards.
 */
package com.qihoo360.mobilesafe.opti.dex;

class ScanFlagTask implements Runnable {
    final ProcessClearManager owner;

    ScanFlagTask(ProcessClearManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.state |= 1;

        owner.processCleaner.release();

        owner.state &= ~1;
    }
}

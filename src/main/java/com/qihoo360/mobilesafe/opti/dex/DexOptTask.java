package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

class DexOptTask implements Runnable {
    final TrashScanner3 optimizer;

    private final ArrayList files;

    private final TrashItem callback;

    DexOptTask(TrashScanner3 optimizer, ArrayList files, TrashItem callback) {
        this.optimizer = optimizer;
        this.files = files;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The cancel check runs when the task starts, so a task queued before cancellation skips
        // its scan.
        if (!optimizer.isCancelled()) {
            optimizer.scanItem(files, callback);
        }
    }
}

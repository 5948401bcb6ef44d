/*
 * Wraps one scan of a path list and its item as a Runnable, so it can run later or on another
 * thread.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

class DexOptTask implements Runnable {
    final TrashScanner3 scanner;

    private final ArrayList<String> paths;

    private final TrashItem item;

    DexOptTask(TrashScanner3 scanner, ArrayList<String> paths, TrashItem item) {
        this.scanner = scanner;
        this.paths = paths;
        this.item = item;
    }

    @Override
    public void run() {
        // Cancellation is checked when run starts, not at construction, so a task created before
        // cancelling does no scanning.
        if (!scanner.isCancelled()) {
            scanner.scanItem(paths, item);
        }
    }
}

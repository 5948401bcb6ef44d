package com.qihoo360.mobilesafe.opti.dex;

class ScanCallbackAdapter implements TaskListener {
    final JunkScanner owner;

    ScanCallbackAdapter(JunkScanner scanner) {
        this.owner = scanner;
    }
    @Override
    public void onStarted() {

    }

    @Override
    public void onPathFound(int progress, int max, String path) {

        // Progress adds finished subdirectory tasks to the rules processed by the rule scanner,
        // out of both totals.
        owner.listener.onPathFound(owner.finishedCount + owner.scanner.processedRules,
                owner.totalCount + owner.scanner.totalRules, path);
    }

    @Override
    public void onItemResult(TrashItem item) {
        owner.scanListener.onResult(item);
    }

    @Override
    public void onFinished(int status) {

    }
}

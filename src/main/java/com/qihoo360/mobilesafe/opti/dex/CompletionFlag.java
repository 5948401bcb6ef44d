/*
 * Done flag written by ProcessListCollector and read by getProcessList under the results list's
 * monitor.
 */
package com.qihoo360.mobilesafe.opti.dex;

class CompletionFlag {
    final ProcessClearManager owner;
    public boolean finished;

    CompletionFlag(ProcessClearManager owner) {
        this.owner = owner;
        finished = false;
    }
}

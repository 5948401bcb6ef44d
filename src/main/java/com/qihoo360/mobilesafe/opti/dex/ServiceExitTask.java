/*
 * Kills the process it runs in when run, ending every thread and service of that process, not only
 * host.
 */
package com.qihoo360.mobilesafe.opti.dex;

class ServiceExitTask implements Runnable {

    final ClearRTServiceImpl host;

    ServiceExitTask(ClearRTServiceImpl host) {
        this.host = host;
    }

    @Override
    public void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

package com.qihoo360.mobilesafe.opti.dex;

class ProcessKiller2 implements Runnable {

    final ClearRTServiceImpl host;

    ProcessKiller2(ClearRTServiceImpl host) {
        this.host = host;
    }

    @Override
    public void run() {
        // Ends the current process. Nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

/*
 * Runs on the thread started by ClearServiceConnector.startInstallThread. It asks JarLauncher to
 * start DexEntry from oclt.jar with the single argument command_add_clear_rt_service. It then
 * clears ClearServiceConnector.installing so a later connect can start another attempt.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.util.ArrayList;

class ServiceInstaller implements Runnable {

    private final ConnectionState connectionState;
    private final Context         context;

    ServiceInstaller(ConnectionState connectionState, Context context) {
        this.connectionState = connectionState;
        this.context = context;
    }

    @Override
    public void run() {
        ArrayList<String> args = new ArrayList<String>(5);
        args.add("command_add_clear_rt_service");
        JarLauncher.launch(connectionState, context, "oclt.jar",
                DexEntry.class.getName(), args);
        // Reached only when launch returns normally.
        ClearServiceConnector.installing = false;
    }
}

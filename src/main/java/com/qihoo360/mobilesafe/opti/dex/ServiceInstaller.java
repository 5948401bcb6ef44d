package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.util.ArrayList;

class ServiceInstaller implements Runnable {

    private final ConnectionState connectionState;
    private final Context         context;

    ServiceInstaller(ConnectionState connectionState, Context paramContext) {
        this.connectionState = connectionState;
        this.context = paramContext;
    }

    @Override
    public void run() {
        ArrayList<String> localArrayList = new ArrayList<String>(5);
        localArrayList.add("command_add_clear_rt_service");
        JarLauncher.launch(connectionState, context, "oclt.jar",
                DexEntry.class.getName(), localArrayList);
        // Cleared after launch returns, which allows a later connect to start another install.
        ClearServiceConnector.installing = false;
    }
}

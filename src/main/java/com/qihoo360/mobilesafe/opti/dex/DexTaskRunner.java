package com.qihoo360.mobilesafe.opti.dex;

import android.os.Looper;
import android.os.ServiceManager;

import java.util.Arrays;

/**
 * Runs the privileged helper's command words: "command_add_clear_rt_service" registers the clear
 * service and keeps the helper serving; without a known word the helper ends.
 */
public class DexTaskRunner {
    private final String[] args;

    public DexTaskRunner(String[] args) {
        this.args = args;
    }

    /**
     * Registers the service only when the command word is present; Looper.loop then blocks, so the
     * process keeps serving until it is killed.
     */
    public void execute() {
        if (args != null && Arrays.asList(args).contains("command_add_clear_rt_service")) {
            // The main looper has to be prepared before loop can run on this thread.
            Looper.prepareMainLooper();
            ServiceManager.addService("rt_server_clear_service", new ClearRTService());
            Looper.loop();
        }
    }
}

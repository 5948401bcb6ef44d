/*
 * Obtains the IClearRTService binder registered with ServiceManager under a fixed name. When it is
 * not registered yet, connect starts at most one background ServiceInstaller thread and polls for
 * the service. The first non-null service is cached and returned on later calls. connect returns
 * null at once while the ConnectionState is not ready; otherwise it polls in up to three rounds,
 * checking every 100 ms for about 5 seconds each. stop ends the polling early. The static
 * installing flag is set under the class lock and cleared by ServiceInstaller, and it stops a
 * second install thread from starting while one runs.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.os.ServiceManager;
import android.os.SystemClock;

public class ClearServiceConnector {

    private static final String TAG = ClearServiceConnector.class.getSimpleName();
    
    private IClearRTService clearService;

    /**
     * Written from two threads: set to true in startInstallThread and back to false at the end of
     * ServiceInstaller.run.
     */
    public static boolean installing;
    
    private boolean stopped;
    
    private final ConnectionState connectionState = new ConnectionState();

    public void stop() {
        stopped = true;
    }

    public IClearRTService connect(Context context) {
        if (clearService != null) {
            return clearService;
        }
        
        // No ServiceManager lookup happens until the shared ConnectionState reports ready.
        if(connectionState == null || !connectionState.isReady()){
            return null;
        }

        int attempt = 1;
        while (true) {
            clearService = ClearRTServiceStub.asInterface(ServiceManager.getService("rt_server_clear_service"));
            if (clearService == null) {
                startInstallThread(context, connectionState);
                    if (!stopped) {
                        int sleepIndex = 0;
                        while (true) {
                            SystemClock.sleep(100);
                            sleepIndex += 100;
                            if (!stopped) {
                                clearService = ClearRTServiceStub.asInterface(ServiceManager.getService("rt_server_clear_service"));
                                // Polls every 100 ms and stops when the service appears, when
                                // stop() has been called, or once sleepIndex reaches 5000, that is
                                // after 50 sleeps.
                                if (clearService == null && sleepIndex < 5000) {
                                    continue;
                                }
                            }
                            break;
                        }
                        // 未连上时最多重试 3 次
                        if (clearService == null && (attempt++) < 3) {
                            continue;
                        }
                    }
            }
            return clearService;
        }
    }

    /**
     * Static and synchronized so the check and the set of installing happen under the class lock;
     * a caller arriving while a thread is running starts nothing and just keeps polling.
     */
    private static synchronized void startInstallThread(Context context, ConnectionState connectionState) {
        if (!installing) {
            installing = true;
            Thread installThread = new Thread(new ServiceInstaller(connectionState, context));
            installThread.start();
        }
    }

    /**
     * Calls getPathCount on the service for the package and discards the result; a null service is
     * ignored and any exception is swallowed.
     */
    public static void clearPackage(IClearRTService clearRTService, String packageName) {
        if (clearRTService != null) {
            try {
                clearRTService.getPathCount(packageName);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Calls getPathSize on the service for the package and discards the result; a null service is
     * ignored and any exception is swallowed.
     */
    public static void stopPackage(IClearRTService clearRTService, String packageName) {
        if (clearRTService != null) {
            try {
                clearRTService.getPathSize(packageName);
            } catch (Exception e) {
            }
        }
    }
}

/*
 * Binder contract for the clear service, served through ClearRTServiceStub and called remotely
 * through ClearRTServiceProxy; each method may throw RemoteException when the call crosses
 * processes.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IClearRTService extends IInterface {
    int doAction(int action, Bundle params) throws RemoteException;

    Bundle getExtras(int action, Bundle params) throws RemoteException;

    int getPathCount(String tag) throws RemoteException;

    int getPathSize(String tag) throws RemoteException;

    boolean isPathBlocked(String path) throws RemoteException;

    boolean isPathWhitelisted(String path) throws RemoteException;
}

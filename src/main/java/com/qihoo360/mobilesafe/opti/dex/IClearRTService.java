package com.qihoo360.mobilesafe.opti.dex;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote clean-service interface. The transaction codes 1 to 6 used by the stub and the proxy
 * follow this method set, so both sides must change together.
 */
public interface IClearRTService extends IInterface {
    int doAction(int i, Bundle bundle) throws RemoteException;

    Bundle getExtras(int i, Bundle bundle) throws RemoteException;

    int getPathCount(String str) throws RemoteException;

    int getPathSize(String str) throws RemoteException;

    boolean isPathBlocked(String str) throws RemoteException;

    boolean isPathWhitelisted(String str) throws RemoteException;
}

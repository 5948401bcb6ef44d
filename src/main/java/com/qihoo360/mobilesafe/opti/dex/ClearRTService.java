/*
 * Binder service object that hands every IClearRTService call to a ClearRTServiceImpl created with
 * it. The stub base class unpacks incoming transactions and calls these methods, which pass
 * arguments and results through unchanged.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Bundle;
import android.os.RemoteException;

public class ClearRTService extends ClearRTServiceStub {
    /**
     * Built once in the constructor, so all remote calls arriving on this binder reach the same
     * implementation instance.
     */
    private final ClearRTServiceImpl impl;

    public ClearRTService() {
        this.impl = new ClearRTServiceImpl();
    }

    @Override
    public int getPathCount(String cleanPath) throws RemoteException {
        return this.impl.getPathCount(cleanPath);
    }

    @Override
    public int getPathSize(String cleanPath) throws RemoteException {
        return this.impl.getPathSize(cleanPath);
    }

    @Override
    public Bundle getExtras(int key, Bundle value) throws RemoteException {
        return this.impl.getExtras(key, value);
    }

    @Override
    public int doAction(int action, Bundle value) throws RemoteException {
        return this.impl.doAction(action, value);
    }

    @Override
    public boolean isPathWhitelisted(String cleanPath) throws RemoteException {
        return this.impl.isPathWhitelisted(cleanPath);
    }

    @Override
    public boolean isPathBlocked(String cleanPath) throws RemoteException {
        return this.impl.isPathBlocked(cleanPath);
    }
}

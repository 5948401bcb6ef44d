/*
 * Client-side IClearRTService that marshals each call into Parcels and sends it over an IBinder to
 * the service. Every method writes the interface token, then its arguments, performs a blocking
 * transact with a fixed code, rethrows any remote exception through readException, and only then
 * reads the result. Codes 1 to 6 and the argument order must match the cases in
 * ClearRTServiceStub.onTransact, or the service will read the wrong fields. Both parcels are
 * recycled in finally blocks, so they go back to the pool even when the transaction throws.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ClearRTServiceProxy implements IClearRTService {
    /**
     * Binder given by ClearRTServiceStub.asInterface when it has no local IClearRTService for that
     * binder.
     */
    private IBinder remote;

    ClearRTServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public int getPathCount(String cleanPath) throws RemoteException {
        int _result;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            // The token lets the stub's enforceInterface reject parcels meant for another
            // interface before any argument is read.
            _data.writeInterfaceToken("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
            _data.writeString(cleanPath);
            // Flag 0 makes this a normal two-way call, so the reply is filled before transact
            // returns.
            this.remote.transact(1, _data, _reply, 0);
            // Must come before reading the result: it consumes the header the stub writes with
            // writeNoException and throws if the service reported an exception.
            _reply.readException();
            _result = _reply.readInt();
            return _result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public int getPathSize(String cleanPath) throws RemoteException {
        int _result;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
            _data.writeString(cleanPath);
            this.remote.transact(2, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt();
            return _result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public Bundle getExtras(int key, Bundle value) throws RemoteException {
        Bundle _result;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
            _data.writeInt(key);
            // A leading 1 or 0 tells the stub whether a Bundle follows, so a null argument arrives
            // as null rather than as an empty Bundle.
            if (value != null) {
                _data.writeInt(1);
                value.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            this.remote.transact(3, _data, _reply, 0);
            _reply.readException();
            // Same presence marker on the way back: 0 means the service returned null.
            if (_reply.readInt() != 0) {
                _result = (Bundle) Bundle.CREATOR.createFromParcel(_reply);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public int doAction(int action, Bundle value) throws RemoteException {
        int cleanResult;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
            _data.writeInt(action);
            if (value != null) {
                _data.writeInt(1);
                value.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            // Code 4 is routed to doAction by the stub, which reads the action and the Bundle in
            // the order written here.
            this.remote.transact(4, _data, _reply, 0);
            _reply.readException();
            cleanResult = _reply.readInt();
            return cleanResult;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public boolean isPathWhitelisted(String cleanPath) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
            _data.writeString(cleanPath);
            this.remote.transact(5, _data, _reply, 0);
            _reply.readException();
            // Booleans travel as ints; any nonzero value counts as true.
            if (_reply.readInt() != 0) {
                _result = true;
            }
            return _result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public boolean isPathBlocked(String cleanPath) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
            _data.writeString(cleanPath);
            this.remote.transact(6, _data, _reply, 0);
            _reply.readException();
            if (_reply.readInt() != 0) {
                _result = true;
            }
            return _result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}

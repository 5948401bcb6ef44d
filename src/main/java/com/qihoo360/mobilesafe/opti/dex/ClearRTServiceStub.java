/*
 * Server-side base for IClearRTService: a subclass supplies the six methods, and onTransact
 * unpacks each incoming Parcel, calls the matching method, and writes a no-exception header
 * followed by the result. The constructor registers this object as its own local interface under
 * the same token the proxy writes, which lets asInterface give callers in the same process the
 * object itself and wrap only other binders in a ClearRTServiceProxy.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class ClearRTServiceStub extends Binder implements IClearRTService {
    public ClearRTServiceStub() {
        attachInterface(this, "com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
    }

    /**
     * Returns null for a null binder, the local object when queryLocalInterface yields an
     * IClearRTService, and otherwise a new proxy on each call.
     */
    public static IClearRTService asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
        if (iin == null || !(iin instanceof IClearRTService)) {
            return new ClearRTServiceProxy(obj);
        }
        return (IClearRTService) iin;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int action;
        int cleanResult;
        int _result;
        switch (code) {
            case 1:
                // Each case first checks the proxy's token, then reads arguments in exactly the
                // order ClearRTServiceProxy wrote them; changing one side alone breaks the call.
                data.enforceInterface("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
                int _result2 = getPathCount(data.readString());
                reply.writeNoException();
                reply.writeInt(_result2);
                return true;
            case 2:
                data.enforceInterface("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
                int _result3 = getPathSize(data.readString());
                reply.writeNoException();
                reply.writeInt(_result3);
                return true;
            case 3:
                Bundle _arg1;
                data.enforceInterface("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
                int _arg0 = data.readInt();
                // Nonzero means a Bundle was written after the marker; zero gives the method a
                // null argument.
                if (data.readInt() != 0) {
                    _arg1 = (Bundle) Bundle.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                Bundle _result4 = getExtras(_arg0, _arg1);
                reply.writeNoException();
                // Writes 1 and the Bundle, or only 0 for null, matching how the proxy decodes
                // getExtras replies.
                if (_result4 != null) {
                    reply.writeInt(1);
                    // The Bundle is written as a return value.
                    _result4.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 4:
                Bundle _arg12;
                data.enforceInterface("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
                action = data.readInt();
                if (data.readInt() != 0) {
                    _arg12 = (Bundle) Bundle.CREATOR.createFromParcel(data);
                } else {
                    _arg12 = null;
                }
                cleanResult = doAction(action, _arg12);
                reply.writeNoException();
                reply.writeInt(cleanResult);
                return true;
            case 5:
                data.enforceInterface("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
                // Sent as 1 or 0; the proxy treats any nonzero int as true.
                _result = isPathWhitelisted(data.readString()) ? 1 : 0;
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            case 6:
                data.enforceInterface("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
                _result = isPathBlocked(data.readString()) ? 1 : 0;
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            // Answers the binder's interface-descriptor query with the token instead of passing it
            // to the base class.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("com.qihoo360.mobilesafe.opti.wrapper.rt.IClearRTService");
                return true;
            // Codes not listed here go to the default Binder handling.
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}

/*
 * Serves as ProcessSelection.CREATOR through the raw Parcelable.Creator type. createFromParcel
 * reads one ProcessSelection through its Parcel constructor, and newArray allocates a typed
 * ProcessSelection array; both are returned through Object-typed signatures.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Parcel;
import android.os.Parcelable;

class ProcessSelectionCreator implements Parcelable.Creator {

    ProcessSelectionCreator() {

    }

    @Override
    public Object createFromParcel(Parcel source) {
        return newProcessSelection(source);
    }

    public ProcessSelection newProcessSelection(Parcel source) {
        return new ProcessSelection(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newProcessSelectionArray(size);
    }

    public ProcessSelection[] newProcessSelectionArray(int size) {
        return new ProcessSelection[size];
    }
}

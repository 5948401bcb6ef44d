/*
 * Carries a package name and a user selection, which starts at -1 until set, across a Parcel.
 * readFields and writeFields use the same order, string then int. ProcessSelectionCreator rebuilds
 * instances through the Parcel constructor, so both orders must always change together.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 进程选择
 */
public final class ProcessSelection implements Parcelable {

    /**
     * 进程包名
     */
    public String packageName;

    /**
     * 用户选择
     */
    public int userSelection = -1;

    public ProcessSelection() {
    }

    ProcessSelection(Parcel source) {
        readFields(source);
    }

    public void readFields(Parcel parcel) {
        packageName = parcel.readString();
        userSelection = parcel.readInt();
    }

    public void writeFields(Parcel parcel) {
        parcel.writeString(packageName);
        parcel.writeInt(userSelection);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ProcessSelection> CREATOR = new ProcessSelectionCreator();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFields(dest);
    }

    @Override
    public String toString() {
        return "Process [packageName=" + packageName + ", userSelection="
                + userSelection + "]";
    }

}

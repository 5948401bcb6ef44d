/*
 * Thin instance wrapper over TrashDatabaseReader whose constructor calls
 * TrashDatabase2.checkNativeReady. Every reader call returns null or -1 while
 * TrashDatabase2.isNativeReady is false.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.util.List;

public class TrashDatabase
{
    private static final String TAG;
    private Context context;
    
    static {
        TAG = TrashDatabase.class.getSimpleName();
    }
    
    public TrashDatabase(final Context context) {
        this.context = null;
        this.context = context;
        TrashDatabase2.checkNativeReady(context);
    }
    
    public List<DirEntry> loadEntries(final String dbPath) {
        return TrashDatabaseReader.loadEntries(dbPath, 10000);
    }
    
    public int moveFolder(final String from, final String to) {
        return TrashDatabaseReader.moveFolder(from, to);
    }
}

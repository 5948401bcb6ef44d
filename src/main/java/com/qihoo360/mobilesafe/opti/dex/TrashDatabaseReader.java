/*
 * Decodes directory listings that the native layer returns as byte arrays, read with
 * DataInputStream. loadEntries and loadEntriesWithSize are shortcuts into loadEntriesWithTimes,
 * which returns full DirEntry records and can pass the header's two longs back through one-element
 * arrays. loadPaths reads the same layout but keeps only each record's path. Every call returns
 * null, or -1 for moveFolder, while TrashDatabase2 reports the native layer not ready.
 */
package com.qihoo360.mobilesafe.opti.dex;

import com.qihoo360.mobilesafe.opti.jni.dex.TrashClearDatabaseNative;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public class TrashDatabaseReader
{
    private static final String TAG;
    
    static {
        TAG = TrashDatabaseReader.class.getSimpleName();
    }
    
    public static List<DirEntry> loadEntries(final String dbPath, final int mode) {
        return loadEntriesWithSize(dbPath, mode, null);
    }
    
    public static List<DirEntry> loadEntriesWithSize(final String dbPath, final int mode, final long[] sizeArr) {
        return loadEntriesWithTimes(dbPath, mode, sizeArr, null);
    }
    
    public static List<DirEntry> loadEntriesWithTimes(final String dbPath, final int mode, final long[] sizeArr, final long[] modifiedArr) {
        // Cleared first, so callers see 0 when the method returns null; modifiedArr is not cleared
        // and keeps its old value on those paths.
        if (sizeArr != null) {
            sizeArr[0] = 0L;
        }
        try {
            if (!isAvailable()) {
                return null;
            }
            final byte[] data = TrashClearDatabaseNative.f16(dbPath, mode);
            if (data == null) {
                return null;
            }
            final List<DirEntry> entries = new ArrayList<DirEntry>();
            // header: two longs and an entry count, then one record per entry
            try {
                final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                final DataInputStream dis = new DataInputStream(bais);
                long size = dis.readLong();
                if (sizeArr != null) {
                    sizeArr[0] = size;
                }
                long modified = dis.readLong();
                if (modifiedArr != null) {
                    modifiedArr[0] = modified;
                }
                int count = dis.readInt();
                for (int i = 0; i < count; ++i) {
                    DirEntry entry = new DirEntry();
                    entry.path = dis.readUTF();
                    entry.kind = dis.readInt();
                    entry.size = dis.readLong();
                    entry.modified = dis.readLong();
                    entries.add(entry);
                }
            }
            catch (Exception e2) {}
            // Reached even when parsing stopped early: the inner catch swallows read errors, so a
            // truncated buffer yields the records decoded so far rather than null.
            return entries;
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public static List<String> loadPaths(final String dbPath) {
        try {
            if (!isAvailable()) {
                return null;
            }
            final byte[] data = TrashClearDatabaseNative.f17(dbPath);
            if (data == null) {
                return null;
            }
            final List<String> entries = new ArrayList<String>();
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            // Skips the two header longs. Any record that fails to read makes the whole call
            // return null, unlike loadEntriesWithTimes.
            dis.readLong();
            dis.readLong();
            int count = dis.readInt();
            for (int i = 0; i < count; ++i) {
                entries.add(dis.readUTF());
                // The kind and the two longs are read only to advance to the next record's path.
                dis.readInt();
                dis.readLong();
                dis.readLong();
            }
            return entries;
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Moves a folder: 0 when moved, -1 when the native layer is unavailable or throws.
     */
    public static int moveFolder(final String from, final String to) {
        try {
            if (isAvailable()) {
                return TrashClearDatabaseNative.f30(from, to);
            }
            return -1;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    private static boolean isAvailable() {
        return TrashDatabase2.isNativeReady();
    }
}

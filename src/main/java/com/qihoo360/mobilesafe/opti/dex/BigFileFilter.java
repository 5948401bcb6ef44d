/*
 * Reports any entry larger than 10485760 bytes (10 MiB) to the listener as a TrashItem of type 35
 * and returns true, or returns false without reporting. Entries whose relative directory starts
 * with "DCIM" or contains "Android/obb" are skipped. Both overloads are synchronized, and the
 * shorter one passes a null parent path.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.text.TextUtils;

public class BigFileFilter {

    private final ResultListener listener;

    public BigFileFilter(Context context, ResultListener resultListener) {
        listener = resultListener;
    }

    public synchronized final boolean reportBigFile(boolean szfile, DirEntry entry,
            String sdPath, String fullPath, int scanScope) {
        return reportBigFile(szfile, entry, sdPath, fullPath, null, scanScope);
    }

    public synchronized final boolean reportBigFile(boolean szfile, DirEntry entry,
            String sdPath, String fullPath, String parentPath, int scanScope) {
        // 找到超大文件
        // 过滤DCIM和Android/obb目录
        if ((TextUtils.isEmpty(sdPath) || !sdPath.startsWith("DCIM"))
                && (TextUtils.isEmpty(sdPath) || !sdPath.contains("Android/obb"))
                && entry.size > 10485760L) {
            // An empty sdPath passes both directory checks; "DCIM/Camera" is skipped; a file of
            // exactly 10485760 bytes is not reported because the test is strict.
            TrashItem info = new TrashItem();
            TrashMeta meta = new TrashMeta();
            meta.src = 2;
            meta.sid = -1;
            meta.tid = scanScope;
            meta.len = 0;
            meta.x = "filterBigFile";
            info.meta = meta;
            info.path = fullPath;
            info.name = entry.path;
            info.size = entry.size;
            // The category comes from ExtensionType.classify on the entry's file name.
            info.flags =  ExtensionType.classify(entry.path);
            info.dirName = sdPath;
            info.sdPath = sdPath;
            // Null when the call came through the shorter overload.
            info.tag = parentPath;
            info.type = 35;
            listener.onResult(info);
            return true;

        }
        return false;
    }

}

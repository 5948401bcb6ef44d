/*
 * Loads the native library and caches, process-wide, two strings returned by native calls that are
 * passed the current time. initialize is synchronized and fills each value only while it is still
 * empty, so later calls keep the first values.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.opti.jni.dex.TrashClearDatabaseNative;

public class TrashClearSession
{
    public static String cachedKey;
    private static String cachedId;
    
    static {
        cachedKey = null;
        cachedId = null;
    }
    
    /**
     * Not synchronized; if the library fails to load, the result stays null or empty.
     */
    public static String getToken(final Context ctx) {
        if (TextUtils.isEmpty(cachedId)) {
            initialize(ctx);
            return cachedId;
        }
        return cachedId;
    }
    
    public static synchronized boolean initialize(final Context context) {
        boolean flag = TrashClearDatabaseNative.loadLibrary(context);
        if (flag) {
            if (TextUtils.isEmpty(cachedId)) {
                cachedId = TrashClearDatabaseNative.f26(System.currentTimeMillis());
            }
            if (TextUtils.isEmpty(cachedKey)) {
                cachedKey = TrashClearDatabaseNative.f27(System.currentTimeMillis());
            }
        }
        return flag;
    }
}

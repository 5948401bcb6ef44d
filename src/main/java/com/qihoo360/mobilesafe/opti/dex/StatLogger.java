/*
 * Forwards stat records to a static dbLog(int, String, String) method found by reflection on a
 * class looked up by name. The method is cached after the first successful lookup. Any failure,
 * including a missing class, is swallowed and leaves the cache empty, so the next call tries
 * again.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.lang.reflect.Method;

public class StatLogger
{
    private static Method dbLogMethod;
    
    public static void logToStats(final int id, final String name, final String data) {
        try {
            synchronized (StatLogger.class) {
                if (dbLogMethod == null) {
                    final Class<?> cls = Class.forName("com.qihoo.security.util.StatHelper");
                    dbLogMethod = cls.getDeclaredMethod("dbLog", Integer.TYPE, String.class, String.class);
                }
            }
            if (dbLogMethod != null) {
                dbLogMethod.invoke(null, id, name, data);
            }
        }
        catch (Exception ex) {}
    }
}

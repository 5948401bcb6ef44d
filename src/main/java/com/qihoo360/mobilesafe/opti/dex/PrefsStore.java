/*
 * Lazily created singleton wrapping the SharedPreferences that AppEnvironment returns for a null
 * name, with long and string accessors. Every accessor tolerates null prefs: reads return the
 * default and writes do nothing.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    /**
     * volatile lets the double-checked lock publish a fully built instance to other threads.
     */
    private static volatile PrefsStore instance = null;

    private SharedPreferences prefs = null;

    /**
     * The instance is made once, and published only with its prefs set.
     */
    public static PrefsStore getInstance() {
        if (instance == null) {
            synchronized (PrefsStore.class) {
                if (instance == null) {
                    PrefsStore store = new PrefsStore();
                    store.prefs =
                            AppEnvironment.getInstance().getSharedPreferences(null);
                    instance = store;
                }
            }
        }
        return instance;
    }

    public void putLong(Context ctx, String key, long value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            // commit writes synchronously and blocks the calling thread. Its boolean result is
            // ignored.
            editor.commit();
        }
    }

    /**
     * With no prefs this returns defValue; the ctx argument is unused.
     */
    public long getLong(Context ctx, String key, long defValue) {
        long ret = defValue;
        if (prefs != null) {
            ret = prefs.getLong(key, defValue);
        }
        return ret;
    }

    public String getString(Context ctx, String key, String defValue) {
        String ret = defValue;
        if (prefs != null) {
            ret = prefs.getString(key, defValue);
        }
        return ret;
    }
}

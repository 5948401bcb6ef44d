package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private static volatile PrefsStore instance = null;

    private SharedPreferences prefs = null;

    /**
     * The null check is not repeated inside the synchronized block, so concurrent first calls can
     * each create an instance.
     */
    public static PrefsStore getInstance() {
        if (instance == null) {
            synchronized (PrefsStore.class) {
                instance = new PrefsStore();
                // prefs may stay null; every accessor then falls back instead of failing.
                instance.prefs =
                        AppEnvironment.getInstance().getSharedPreferences(null);
            }
        }
        return instance;
    }

    public void putLong(Context ctx, String key, long value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }

    /**
     * With no prefs this returns 0, not defValue; the ctx argument is unused.
     */
    public long getLong(Context ctx, String key, long defValue) {
        long ret = 0L;
        if (prefs != null) {
            ret = prefs.getLong(key, defValue);
        }
        return ret;
    }

    /**
     * With no prefs this returns defValue.
     */
    public String getString(Context ctx, String key, String defValue) {
        String ret = defValue;
        if (prefs != null) {
            ret = prefs.getString(key, defValue);
        }
        return ret;
    }
}

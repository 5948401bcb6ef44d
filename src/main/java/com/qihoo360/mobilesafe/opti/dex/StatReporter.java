/*
 * Counts events per code in preferences and, on flush, reports each StatKey counter above zero and
 * then resets it.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

/**
 * Usage counters kept in the plug-in's preferences and handed to the host's stats on flush.
 */
public class StatReporter {
    private static final String KEY = "o_c_stat_";

    public static void reportCount(Context context, int code) {
        PrefsStore prefs = PrefsStore.getInstance();
        // Code 3 increments "o_c_stat_3"; codes outside StatKey are counted but never flushed.
        prefs.putLong(context, KEY + code, prefs.getLong(context, KEY + code, 0) + 1);
    }

    public static void flush(Context context) {
        PrefsStore prefs = PrefsStore.getInstance();
        for (StatKey key : StatKey.values()) {
            long count = prefs.getLong(context, KEY + key.code, 0);
            if (count > 0) {
                StatLogger.logToStats(key.code, key.name(), String.valueOf(count));
                // Reset only after the count has been logged.
                prefs.putLong(context, KEY + key.code, 0);
            }
        }
    }
}

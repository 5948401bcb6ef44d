package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

/**
 * The user's clean settings kept in the plug-in's preferences.
 */
public class CleanSettings {
    /** The clean level the user chose, 1 unless set. */
    public static int getCleanLevel(Context context) {
        // Stored as a long; the cast keeps only the low 32 bits.
        return (int) PrefsStore.getInstance().getLong(context, "clean_level", 1);
    }
}

package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

/**
 * The scanners' debug switches; a release build has them off.
 */
public class DebugConfig {
    public static final boolean DEBUG_AVI_DIR = false;

    public static boolean enabled;

    public static boolean isEnabled(Context context) {
        // Always false, whatever enabled holds.
        return false;
    }

    public static void init(Context context) {
    }

    public static void dump(Context context) {
    }
}

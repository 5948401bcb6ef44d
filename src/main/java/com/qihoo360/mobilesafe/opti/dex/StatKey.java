/*
 * Four usage counters; each code is the suffix of its counter's preference key.
 */
package com.qihoo360.mobilesafe.opti.dex;

/**
 * The usage counters StatReporter keeps.
 */
public enum StatKey {
    PROCESS_SCAN_COUNT(1),
    PROCESS_CLEAR_COUNT(2),
    TRASH_SCAN_COUNT(3),
    TRASH_CLEAR_COUNT(4);

    public final int code;

    StatKey(int code) {
        this.code = code;
    }
}

package com.qihoo360.mobilesafe.opti.dex;

/**
 * Ties a lower-cased relative path to the app and sub-entry it belongs to, so a big file or APK
 * found under it can be labelled.
 */
public class CacheEntry {
    public final String key;
    public final String sdPath;
    public final String extra;
    public final String rootPath;
    public final String packageName;

    /**
     * key and sdPath both take path, which is expected lower-cased.
     */
    public CacheEntry(String path, String label, String parentLabel, String packageName) {
        this.key = path;
        this.sdPath = path;
        this.extra = label;
        this.rootPath = parentLabel;
        this.packageName = packageName;
    }
}

/*
 * Mutable record for one folder, filled by DexOptCache from its file or by putEntry.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class FolderCacheEntry
{
    public String  path;

    public long    modifiedTime;

    public long    size;

    public long    scanTime;

    public int     type;

    public boolean valid;
}

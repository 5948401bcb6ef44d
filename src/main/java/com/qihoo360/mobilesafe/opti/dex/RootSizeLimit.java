package com.qihoo360.mobilesafe.opti.dex;

/**
 * A storage root and the most bytes a folder listing under it may hold.
 */
public class RootSizeLimit {
    public String path;
    /**
     * In bytes. PathInfoLoader sets it to the volume's total size.
     */
    public long size;
}

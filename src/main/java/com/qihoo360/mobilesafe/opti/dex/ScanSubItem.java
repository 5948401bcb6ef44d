package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

/**
 * One sub-entry inside a category. scanned starts at 0.
 */
public class ScanSubItem {
    ArrayList<PathKey> items;
    int flags;
    int fileCount;
    int sizeKb;
    String label;
    String key;
    int scanned;

    public ScanSubItem() {
        super();

        this.scanned = 0;
    }
}

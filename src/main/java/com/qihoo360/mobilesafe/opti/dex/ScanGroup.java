package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

/**
 * Holds an entry id and its PathKeys. The keys start as null, not empty.
 */
public class ScanGroup {
    ArrayList<PathKey> pathKeys;
    int entryId;

    public ScanGroup() {
        super();

        this.pathKeys = null;
        this.entryId = 0;
    }
}

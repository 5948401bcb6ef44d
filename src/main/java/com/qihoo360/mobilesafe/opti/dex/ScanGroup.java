package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

/**
 * Holds a level and its PathKey children. Children start as null, not empty.
 */
public class ScanGroup {
    ArrayList<PathKey> children;
    int level;

    public ScanGroup() {
        super();

        this.children = null;
        this.level = 0;
    }
}

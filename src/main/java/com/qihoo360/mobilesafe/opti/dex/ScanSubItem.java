package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

/**
 * One sub-entry inside a category. uninstalledLevel starts at 0.
 */
public class ScanSubItem {
    ArrayList<PathKey> pathKeys;
    int kind;
    int level;
    int code;
    String title;
    String description;
    int uninstalledLevel;

    public ScanSubItem() {
        super();

        this.uninstalledLevel = 0;
    }
}

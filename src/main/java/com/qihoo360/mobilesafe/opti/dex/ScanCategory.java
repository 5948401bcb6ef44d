package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

/**
 * Describes one scan category and its counts. The lists are left null until they are filled.
 */
public class ScanCategory {
    int flags;
    int size;
    int total;
    int selected;
    String title;
    String summary;
    ArrayList<String> paths;
    ArrayList<PathKey> items;
    ArrayList<ScanSubItem> subGroups;
    int index;

    public ScanCategory() {
        super();

        this.selected = 0;
        this.index = 0;
    }
}

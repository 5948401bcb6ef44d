/*
 * Holds one scan category's ids, texts, labels, path keys and sub-items; kind and level start at 0
 * and the lists at null.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

public class ScanCategory {
    int flags;
    int ruleId;
    int type;
    int kind;
    String title;
    String description;
    ArrayList<String> labels;
    ArrayList<PathKey> pathKeys;
    ArrayList<ScanSubItem> subItems;
    int level;

    public ScanCategory() {
        super();

        this.kind = 0;
        this.level = 0;
    }
}

/*
 * Appends each TrashItem passed to onResult to the list given at construction, so the caller sees
 * the results, in arrival order, in its own list.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.List;

class ListCollector implements ResultListener {

    private final List<TrashItem> items;

    final ApkFinder source;
    
    ListCollector(ApkFinder source, List<TrashItem> items) {
        this.source = source;
        this.items = items;
    }

    @Override
    public void onResult(TrashItem item) {
        items.add(item);
    }
}

/*
 * Forwards each trash item to the owner's listener. Items of type 35 first get path-rule fields
 * when sorted rule keys exist.
 */
package com.qihoo360.mobilesafe.opti.dex;

class ScanResultForwarder implements ResultListener {
    final JunkScanner owner;

    ScanResultForwarder(JunkScanner scanner) {
        this.owner = scanner;
    }
    @Override
    public void onResult(TrashItem trashItem) {
        if (35 == trashItem.type) {
            if (owner.sortedPathKeys != null) {
                owner.applyPathRule(trashItem);
            }
        }
        owner.listener.onItemResult(trashItem);
    }


}

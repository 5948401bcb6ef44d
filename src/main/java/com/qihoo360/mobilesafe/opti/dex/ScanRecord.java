package com.qihoo360.mobilesafe.opti.dex;

/**
 * Records the entry id, the key index to resume at and the node of one match.
 */
class ScanRecord {
    public int matchMode;
    public int entryId;
    public FileNode node;

    public ScanRecord() {
        super();
    }
}

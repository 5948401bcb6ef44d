package com.qihoo360.mobilesafe.opti.dex;

/**
 * Records the depth, order and node of one scan step.
 */
class ScanRecord {
    public int depth;
    public int order;
    public FileNode scanNode;

    public ScanRecord() {
        super();
    }
}

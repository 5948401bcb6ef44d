package com.qihoo360.mobilesafe.opti.dex;

/**
 * Holds a path and a count together.
 */
class PathInfo {
    public int count;
    public String path;

    public PathInfo() {
        super();
    }
}

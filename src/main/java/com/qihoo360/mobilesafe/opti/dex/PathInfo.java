package com.qihoo360.mobilesafe.opti.dex;

/**
 * Holds a name and its id together.
 */
class PathInfo {
    public int id;
    public String name;

    public PathInfo() {
        super();
    }
}

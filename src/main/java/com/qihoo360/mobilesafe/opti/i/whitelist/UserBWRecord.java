package com.qihoo360.mobilesafe.opti.i.whitelist;

/**
 * One entry of the user's black/white list.
 */
public class UserBWRecord {
    public String packageName;
    /** 0 keeps the package (white), any other value lets it be cleared (black). */
    public int flag;
    /** 6 puts the package on the greylist. */
    public int type;
}

/*
 * One record from the native directory listing; kind 1 marks a file, 0 a directory, and any other
 * value is neither.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class DirEntry
{
    public String path;
    public int kind;
    public long size;
    public long modified;
    
    public boolean isFile() {
        return kind == 1;
    }
    
    public boolean isDirectory() {
        return kind == 0;
    }
}

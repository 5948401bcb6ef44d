/*
 * Mutable holder for scan settings, with public fields and no behavior.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class ScanOptions
{
    public long timestamp;
    public boolean checkModified;
    public long tolerance;
    public int scanDepth;
    public boolean skipEmpty;
}

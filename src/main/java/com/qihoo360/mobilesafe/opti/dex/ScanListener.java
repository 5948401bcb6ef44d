package com.qihoo360.mobilesafe.opti.dex;

/**
 * Progress callbacks from AbstractTrashCleaner.
 */
public interface ScanListener
{
    void onStarted();
    
    void onFinished(final int p0);
    
    void onItemFound(final int p0, final int p1, final TrashItem p2);
}

/*
 * Progress callbacks that AbstractTrashCleaner fires from begin, notifyItem and notifyFinished.
 */
package com.qihoo360.mobilesafe.opti.dex;

public interface ScanListener
{
    void onStarted();
    
    void onFinished(final int status);
    
    void onItemFound(final int current, final int total, final TrashItem item);
}

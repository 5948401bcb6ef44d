/*
 * Callbacks for a scan task; AbstractTaskConfig drives onStarted, onPathFound and onFinished.
 */
package com.qihoo360.mobilesafe.opti.dex;

public interface TaskListener
{
    void onStarted();
    
    void onItemResult(final TrashItem item);
    
    void onFinished(final int status);
    
    void onPathFound(final int progress, final int max, final String path);
}

package com.qihoo360.mobilesafe.opti.dex;

/**
 * Progress callbacks from AbstractTaskConfig.
 */
public interface TaskListener
{
    void onStarted();
    
    void onItemResult(final TrashItem p0);
    
    void onFinished(final int p0);
    
    void onPathFound(final int p0, final int p1, final String p2);
}

package com.qihoo360.mobilesafe.opti.i.processclear;

/**
 * The host's listener of a process clear.
 */
public interface ICallbackClear {
    void onStart();

    void onProgress(int progress, int max, String packageName, int memoryKb);

    void onFinished(int status);
}

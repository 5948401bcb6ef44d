/*
 * Receives clean progress: onStart first, onProgress for each killed package with its memory, then
 * onStatus 0 on completion or 1 on cancel.
 */
package com.qihoo360.mobilesafe.opti.dex;

public interface CleanCallback
{
	void onStart();
	void onStatus(int status);
	void onProgress(int index, int total, String packageName, int mem);
}

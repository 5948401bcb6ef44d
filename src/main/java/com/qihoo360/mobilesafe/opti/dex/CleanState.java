/*
 * Carries one clean run. ProcessCleaner fills the flags and the pending queue, and processQueue
 * drains the queue and writes back the freed memory and the processed count.
 */
package com.qihoo360.mobilesafe.opti.dex;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

import java.util.concurrent.LinkedBlockingQueue;

class CleanState
{
	boolean forceStop;

	int mode;

	boolean needRestart;

	LinkedBlockingQueue<AppPackageInfo> pending;

	int freedMemoryMb;

	int processedCount;

	final ProcessCleaner owner;

	CleanState(ProcessCleaner owner)
	{
		this.owner = owner;
	}
}

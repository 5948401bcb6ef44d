/*
 * Receives scan events from CallbackDispatcher: onStart, onProgress for each record, onItem for
 * each reported record, and finally onStatus 0.
 */
package com.qihoo360.mobilesafe.opti.dex;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

public interface ScanCallback
{
	void onStart();
	void onStatus(int status);
	void onProgress(int index, int total, String packageName);
	void onItem(AppPackageInfo item);
}

/*
 * Delegates APK scanning, and its create and destroy calls, to the IApkScanProcess that
 * AppEnvironment supplies.
 */
package com.qihoo360.mobilesafe.opti.dex;

import com.qihoo360.mobilesafe.opti.i.plugins.ApkInfo;
import com.qihoo360.mobilesafe.opti.i.plugins.IApkScanProcess;

public class ApkScanWrapper {

	private final IApkScanProcess scanProcess;

	public ApkScanWrapper() {
		scanProcess = AppEnvironment.getInstance().getApkScanProcess();
		// Failing here means a built wrapper always has a non-null process to call.
		if (scanProcess == null) {
			throw new RuntimeException("no found IApkScanProcess plugins , please add");
		}
	}

	public int create() {
		return scanProcess.create();
	}

	public int destroy() {
		return scanProcess.destroy();
	}

	public ApkInfo scanApk(String apkPath) {
		return scanProcess.scanApk(apkPath);
	}

}

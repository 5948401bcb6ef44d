/*
 * Passes the app-cache query's events on to DexOptimizeTask. Progress maps to a 0–200 share, which
 * is reported only while the task runs. Finishing fills the share and stores the query's duration
 * in elapsedMs.
 */
package com.qihoo360.mobilesafe.opti.dex;

class ScanProgressCallback implements TaskListener {
	final DexOptimizeTask self;
	long startTime;

	ScanProgressCallback(DexOptimizeTask self) {
		this.self = self;
		startTime = 0;
	}

	@Override
	public void onStarted() {
		startTime = System.currentTimeMillis();
	}

	@Override
	public void onPathFound(int progress, int max, String path) {
		self.scanProgress = max > 0 ? progress * 200 / max : 200;
		if (self.running)
			self.reportStatus(path);
	}

	@Override
	public void onItemResult(TrashItem task) {
		self.processTask(task);
	}

	@Override
	public void onFinished(int status) {
		// If onStarted never ran, startTime is 0 and this gives the time since the epoch.
		self.elapsedMs = System.currentTimeMillis() - startTime;
		self.scanProgress = 200;
	}
}

/*
 * Passes the file scanner's events on to its DexOptimizeTask. Progress becomes a 0–400 share,
 * found items go to processTask, and any finish sets the full share.
 */
package com.qihoo360.mobilesafe.opti.dex;

class DexCallback implements TaskListener {
	final DexOptimizeTask self;

	DexCallback(DexOptimizeTask self) {
		this.self = self;
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onPathFound(int progress, int max, String path) {
		// Integer division, so 1 of 3 gives 133; a max of 0 counts as complete.
		self.fileScanProgress = max > 0 ? progress * 400 / max : 400;
		self.reportStatus(path);
	}

	@Override
	public void onItemResult(TrashItem task) {
		self.processTask(task);
	}

	@Override
	public void onFinished(int status) {
		self.fileScanProgress = 400;
	}
}

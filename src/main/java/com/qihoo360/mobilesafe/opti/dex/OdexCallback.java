/*
 * Passes the rule scanner's events on to DexOptimizeTask: progress becomes a 0–400 share, items go
 * to processTask, and a finish with any status fills the share.
 */
package com.qihoo360.mobilesafe.opti.dex;

class OdexCallback implements TaskListener {
	final DexOptimizeTask self;

	OdexCallback(DexOptimizeTask self) {
		this.self = self;
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onPathFound(int progress, int max, String path) {
		self.ruleScanProgress = max > 0 ? progress * 400 / max : 400;
		self.reportStatus(path);
	}

	@Override
	public void onItemResult(TrashItem task) {
		self.processTask(task);
	}

	@Override
	public void onFinished(int status) {
		self.ruleScanProgress = 400;
	}
}

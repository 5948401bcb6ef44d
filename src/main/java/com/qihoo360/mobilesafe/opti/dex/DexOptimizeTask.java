/*
 * Runs one cleanup scan as a chain of scanners and filters what they find before passing it to the
 * listener. execute resets the state, and runScanners starts an app-cache query. It then runs the
 * app scanner in mode 14 or the rule scanner in any other mode, plus a file scanner (except in
 * mode 12) fed by whichever of those two ran. It then finishes each scanner in the same order.
 * Four callbacks write separate progress fields, which reportStatus adds up, and send every found
 * item through processTask under one lock. release drops the loaded config and package list
 * afterwards.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class DexOptimizeTask extends AbstractTaskConfig {

	/**
	 * Progress shares written by the callbacks: scanProgress runs 0–200 and the other three 0–400
	 * each, summed against progressMax.
	 */
	int scanProgress;
	int appScanProgress;
	int ruleScanProgress;
	int fileScanProgress;
	/**
	 * Set by setQueue; a found item that matches an entry here uses up that entry and is not
	 * reported. When null, nothing is filtered.
	 */
	ArrayList<TrashItem> taskQueue;
	private List<String> packageNames;
	boolean running;

	private final int progressMax = 1000;
	private AppCacheScanner scanner;
	private TrashScanner3 appScanner;
	private JunkScanner2 ruleScanner;
	private JunkScanner fileScanner;
	private List<RootSizeLimit> rootLimits;
	/**
	 * Serializes processTask, so removing from the queue and marking items happen one task at a
	 * time.
	 */
	private final Object lock = new Object();
	private DexOptCache folderCache = null;
	/**
	 * Reset after each phase, so each phase duration measures only its own span.
	 */
	private long phaseStart = 0;
	/**
	 * Set by ScanProgressCallback when the app-cache query finishes; it is only logged in mode 11.
	 */
	long elapsedMs = 0;
	private long phaseOneMs = 0;
	private long phaseTwoMs = 0;
	private long phaseThreeMs = 0;
	private final TaskListener scanCallback;
	private final TaskListener appScanCallback;
	private final TaskListener ruleScanCallback;
	private final TaskListener fileScanCallback;

	// A missing type list matches every mode; type 32 also covers mode 322.
	public static boolean containsMode(int[] fileTypes, int mode) {
		if (fileTypes == null)
			return true;
		for (int type : fileTypes) {
			if (type == mode || 32 == type && 322 == mode)
				return true;
		}
		return false;
	}

	public DexOptimizeTask(Context context) {
		super(context);
		scanCallback = new ScanProgressCallback(this);
		appScanCallback = new PatchCallback(this);
		ruleScanCallback = new OdexCallback(this);
		fileScanCallback = new DexCallback(this);
		logTag = DexOptimizeTask.class.getSimpleName();
		ConfigProvider.getInstance().register(context);
	}

	public void setFolderCache(DexOptCache folderCache) {
		this.folderCache = folderCache;
	}

	/**
	 * Blocks the calling thread for the whole run. While running is true, cancel leaves the finish
	 * notification to this method.
	 */
	public void execute() {
		running = true;
		long startTime = System.currentTimeMillis();
		DebugConfig.enabled = DebugConfig.isEnabled(context);
		if (DebugConfig.enabled) {
			DebugConfig.init(context);
		}

		begin();
		initState();

		runScanners();

		// Status 0 for a cancelled run, 1 otherwise.
		notifyFinished(isCancelled() ? 0 : 1);
		release();
		running = false;
	}

	/**
	 * Mode 14 runs the app scanner, other modes the rule scanner, and every mode except 12 the
	 * file scanner, which is fed that mode's results.
	 */
	private void runScanners() {
		long phaseStartTime = System.currentTimeMillis();
		// The query is only started here; its completion is polled at the end of the method.
		scanner = new AppCacheScanner(context);
		scanner.configure(mode, fileTypes, scanCallback);
		scanner.setPackageNames(packageNames);
		scanner.startQuery();

		phaseStart = System.currentTimeMillis();
		// Drops the recycler's cached paths before it is asked for the storage roots.
		recycler.cachedPaths = null;
		ArrayList<String> storageRoots = recycler.getPaths();
		rootLimits = PathInfoLoader.load(context);
		if (folderCache != null)
			folderCache.ensureLoaded();
		if (14 == mode) {
			appScanner = new TrashScanner3(context);
			appScanner.setFolderCache(folderCache);
			appScanner.configure(mode, fileTypes, appScanCallback);
			appScanner.setScanParams(rootLimits, storageRoots, packageNames,
					pathFilters);
			appScanner.scan();
		}

		if (14 != mode) {
			ruleScanner = new JunkScanner2(context);
			ruleScanner.setFolderCache(folderCache);
			ruleScanner.configure(mode, fileTypes, ruleScanCallback);
			ruleScanner.setScanConfig(rootLimits, storageRoots, packageNames);
			ruleScanner.startScan();
		}

		if (12 != mode) {
			fileScanner = new JunkScanner(context);
			fileScanner.setFolderCache(folderCache);
			fileScanner.configure(mode, fileTypes, fileScanCallback);
			// The file scanner is wired to whichever earlier scanner ran so it can reuse its
			// results and maps.
			if (ruleScanner != null && 14 != mode) {
				fileScanner.init(rootLimits, storageRoots, ruleScanner.getResults(),
						ruleScanner.resultMap);
				ruleScanner.setApkHandler(fileScanner);
			} else if (appScanner != null && 14 == mode) {
				fileScanner.init(rootLimits, storageRoots, appScanner.getResultPaths(),
						appScanner.entries);
				appScanner.setFileFilter(fileScanner);
			}
			fileScanner.startScan();
		}
		// Phase one covers creating and starting the scanners. A cancel between phases skips the
		// remaining finish steps and the statistics log.
		phaseOneMs = System.currentTimeMillis() - phaseStart;
		phaseStart = System.currentTimeMillis();

		if (isCancelled())
			return;

		// The rescan time is not recorded: phaseStart is only reset, so in mode 14 phaseTwoMs
		// keeps its earlier value.
		if (14 == mode) {
			appScanner.rescan();
			phaseStart = System.currentTimeMillis();
		}

		if (isCancelled())
			return;

		if (14 != mode) {
			ruleScanner.rescanItems();
			phaseTwoMs = System.currentTimeMillis() - phaseStart;
			phaseStart = System.currentTimeMillis();
		}

		if (isCancelled())
			return;

		if (12 != mode) {
			fileScanner.finishScan();
			phaseThreeMs = System.currentTimeMillis() - phaseStart;
			phaseStart = System.currentTimeMillis();
		}

		// Polls every 100 ms. The 40-second limit counts from the start of the method, so if the
		// scanning took 30 s, the wait lasts at most 10 s.
		while (!scanner.finished
				&& System.currentTimeMillis() - phaseStartTime < 40 * 1000) {
			SystemClock.sleep(100);
		}

		// Logs the query time, the three phases and the total time since the method began,
		// separated by commas.
		if (11 == mode)
			StatLogger.logToStats(18502, "", 
					elapsedMs + "," + phaseOneMs + ","
					+ phaseTwoMs + "," + phaseThreeMs + ","
					+ (System.currentTimeMillis() - phaseStartTime));
	}

	/**
	 * For example, a finished query (200), a half-done rule scan (200) and an unstarted file scan
	 * (0) report 400 of 1000.
	 */
	final void reportStatus(String path) {
		listener.onPathFound(scanProgress + appScanProgress + ruleScanProgress
				+ fileScanProgress, progressMax, path);
	}

	/**
	 * For a task with children, each child that matches the queue is taken out, its size is
	 * subtracted and modifiedTime drops by one. The remaining children get their whitelist and
	 * checked flags, and the parent is checked only if all of them are.
	 */
	final void processTask(TrashItem task) {
		synchronized (lock) {
			boolean removed = removeFromQueue(task);
			if (!removed) {
				if (task.subItems != null && task.subItems.size() > 0) {
					ArrayList<TrashItem> subItems = new ArrayList<TrashItem>(
							task.subItems);
					int checks = 0;
					// Iterates over a copy so that children can be removed inside the loop.
					for (TrashItem child : new ArrayList<TrashItem>(subItems)) {
						if (removeFromQueue(child)) {
							task.subItems.remove(child);
							task.size -= child.size;
							task.modifiedTime -= 1;
							subItems.remove(child);
							continue;
						}
						// A null child stays in subItems, so it counts toward the size but never
						// toward checks, which leaves the parent unchecked.
						if (child != null) {
							if (cacheManager != null)
								child.done = cacheManager.isWhiteListed(child);
							child.updateChecked();
							if (child.checked)
								checks++;
						}
					}
					// If every child was removed, 0 equals 0 and the parent counts as checked.
					task.checked = checks == subItems.size();
				} else {
					task.done = cacheManager.isWhiteListed(task);
					task.updateChecked();
				}
				listener.onItemResult(task);
			}
		}
	}

	@Override
	public void cancel() {
		// With no execute in progress, reports a cancelled finish (status 0) here.
		if (!running) {
			notifyFinished(0);
		}
		if (scanner != null) {
			scanner.cancel();
		}
		if (appScanner != null)
			appScanner.cancel();
		if (ruleScanner != null) {
			ruleScanner.cancel();
		}
		if (fileScanner != null) {
			fileScanner.cancel();
		}
		super.cancel();
	}

	private ConfigStore cacheManager;

	/**
	 * Runs before each scan, so progress from an earlier run never leaks into the new total.
	 */
	private void initState() {
		scanProgress = 0;
		appScanProgress = 0;
		ruleScanProgress = 0;
		fileScanProgress = 0;
		cacheManager = ConfigStore.getInstance(context);
		if (cacheManager != null) {
			cacheManager.reload();
		}
		packageNames = DexScanUtils.getInstalledPackageNames(context);
	}

	/**
	 * Exceptions are swallowed, so execute still reaches running = false.
	 */
	private void release() {
		try {
			if (cacheManager != null) {
				cacheManager.clearAll();
			}
			if (packageNames != null) {
				packageNames.clear();
				packageNames = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the last queue entry that isSameTask matches. A null task, an empty queue or a task
	 * without file paths returns false.
	 */
	private boolean removeFromQueue(TrashItem task) {
		boolean removed = false;
		if (task != null && taskQueue != null && taskQueue.size() > 0
				&& task.filePaths != null && task.filePaths.size() > 0) {
			int index = -1;
			for (int i = 0; i < taskQueue.size(); i++) {
				if (isSameTask(taskQueue.get(i), task)) {
					index = i;
				}
			}
			if (index > -1 && index < taskQueue.size()) {
				taskQueue.remove(index);
				removed = true;
			}
		}
		return removed;
	}

	public void setQueue(ArrayList<TrashItem> queue) {
		taskQueue = queue;
	}

	/**
	 * Same object, or the same type with both path lists non-null and an equal path or an equal
	 * name. Two type-3 items named "a" match even when their paths differ.
	 */
	public static boolean isSameTask(TrashItem t1, TrashItem t2) {
		if (t1 == null || t2 == null) {
			return false;
		} else if (t1 == t2) {
			return true;
		} else if (t1.type != t2.type) {
			return false;
		}
		ArrayList<String> f1 = t1.filePaths;
		ArrayList<String> f2 = t2.filePaths;
		boolean same = false;
		if (f1 != null && f2 != null) {
			if (t1.path != null && t1.path.equals(t2.path) || t1.name != null
					&& t1.name.equals(t2.name)) {
				same = true;
			}
		}
		return same;
	}

}

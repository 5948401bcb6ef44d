package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class DexOptimizeTask extends AbstractTaskConfig {

	int scanProgress;
	int patchProgress;
	int odexProgress;
	int dexProgress;
	ArrayList<TrashItem> taskQueue;
	private List<String> fileNames;
	boolean running;

	private final int timeout = 1000;
	private AppCacheScanner scanner;
	private TrashScanner3 patchTask;
	private JunkScanner2 odexTask;
	private JunkScanner dexTask;
	private List<PathInfo2> fileList;
	private final Object lock = new Object();
	private DexOptCache listener4 = null;
	private long phaseStart = 0;
	long elapsedMs = 0;
	private long phaseOneMs = 0;
	private long phaseTwoMs = 0;
	private long phaseThreeMs = 0;
	private final TaskListener scanCallback;
	private final TaskListener patchCallback;
	private final TaskListener odexCallback;
	private final TaskListener dexCallback;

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
		scanCallback = new ScanCallback2(this);
		patchCallback = new PatchCallback(this);
		odexCallback = new OdexCallback(this);
		dexCallback = new DexCallback(this);
		logTag = DexOptimizeTask.class.getSimpleName();
		ConfigProvider.getInstance().register(context);
	}

	public void setListener(DexOptCache listener4) {
		this.listener4 = listener4;
	}

	public void execute() {
		running = true;
		long startTime = System.currentTimeMillis();
		DebugConfig.enabled = DebugConfig.isEnabled(context);
		if (DebugConfig.enabled) {
			DebugConfig.init(context);
		}

		begin();
		initState();

		runOptimize();

		// Status 1 reports normal completion, 0 cancellation.
		notifyFinished(isCancelled() ? 0 : 1);
		release();
		running = false;
	}

	/**
	 * Mode 14 runs the patch scanner, other modes the odex scanner, and every mode except 12 the
	 * dex scanner, which is fed that mode's results.
	 */
	private void runOptimize() {
		long phaseStartTime = System.currentTimeMillis();
		scanner = new AppCacheScanner(context);
		scanner.configure(mode, fileTypes, scanCallback);
		scanner.setPackageNames(fileNames);
		scanner.startQuery();

		phaseStart = System.currentTimeMillis();
		recycler.cachedPaths = null;
		ArrayList<String> libraryPaths = recycler.getPaths();
		fileList = PathInfoLoader.load(context);
		if (listener4 != null)
			listener4.ensureLoaded();
		if (14 == mode) {
			patchTask = new TrashScanner3(context);
			patchTask.setCallback(listener4);
			patchTask.configure(mode, fileTypes, patchCallback);
			patchTask.setScanParams(fileList, libraryPaths, fileNames,
					pathFilters);
			patchTask.scan();
		}

		if (14 != mode) {
			odexTask = new JunkScanner2(context);
			odexTask.setListener(listener4);
			odexTask.configure(mode, fileTypes, odexCallback);
			odexTask.setScanConfig(fileList, libraryPaths, fileNames);
			odexTask.startScan();
		}

		if (12 != mode) {
			dexTask = new JunkScanner(context);
			dexTask.setListener(listener4);
			dexTask.configure(mode, fileTypes, dexCallback);
			// The dex scanner is wired to whichever earlier scanner ran so it can reuse its
			// results and maps.
			if (odexTask != null && 14 != mode) {
				dexTask.init(fileList, libraryPaths, odexTask.getResults(),
						odexTask.resultMap);
				odexTask.setApkHandler(dexTask);
			} else if (patchTask != null && 14 == mode) {
				dexTask.init(fileList, libraryPaths, patchTask.getResultPaths(),
						patchTask.entries);
				patchTask.setFileFilter(dexTask);
			}
			dexTask.startScan();
		}
		phaseOneMs = System.currentTimeMillis() - phaseStart;
		phaseStart = System.currentTimeMillis();

		// Cancellation is checked between phases; returning early skips the wait and statistics.
		if (isCancelled())
			return;

		if (14 == mode) {
			patchTask.rescan();
			phaseStart = System.currentTimeMillis();
		}

		if (isCancelled())
			return;

		if (14 != mode) {
			odexTask.rescanItems();
			phaseTwoMs = System.currentTimeMillis() - phaseStart;
			phaseStart = System.currentTimeMillis();
		}

		if (isCancelled())
			return;

		if (12 != mode) {
			dexTask.finishScan();
			phaseThreeMs = System.currentTimeMillis() - phaseStart;
			phaseStart = System.currentTimeMillis();
		}

		// Waits at most 40 seconds from phase start for the app cache scan, polling every 100 ms.
		while (!scanner.finished
				&& System.currentTimeMillis() - phaseStartTime < 40 * 1000) {
			SystemClock.sleep(100);
		}

		// Statistics are logged only in mode 11, as comma-separated elapsed times in milliseconds.
		if (11 == mode)
			StatLogger.logToStats(18502, "", 
					elapsedMs + "," + phaseOneMs + ","
					+ phaseTwoMs + "," + phaseThreeMs + ","
					+ (System.currentTimeMillis() - phaseStartTime));
	}

	/**
	 * Progress is the sum of four phase shares: scan up to 200, the others up to 400 each.
	 */
	final void reportStatus(String path) {
		listener.onPathFound(scanProgress + patchProgress + odexProgress
				+ dexProgress, timeout, path);
	}

	/**
	 * Serialised on lock because the scan and three scanner callbacks all land here; items found
	 * in the queue are dropped without being reported.
	 */
	final void processTask(TrashItem task) {
		synchronized (lock) {
			boolean removed = removeFromQueue(task);
			if (!removed) {
				if (task.subItems != null && task.subItems.size() > 0) {
					ArrayList<TrashItem> subItems = new ArrayList<TrashItem>(
							task.subItems);
					int checks = 0;
					for (TrashItem child : new ArrayList<TrashItem>(subItems)) {
						if (removeFromQueue(child)) {
							task.subItems.remove(child);
							// A queued child is taken out of the parent, so its size and one count
							// unit are subtracted.
							task.size -= child.size;
							task.modifiedTime -= 1;
							subItems.remove(child);
							continue;
						}
						if (child != null) {
							if (cacheManager != null)
								child.done = cacheManager.isWhiteListed(child);
							child.updateChecked();
							if (child.checked)
								checks++;
						}
					}
					// The parent is checked only when every remaining child is checked; an empty
					// remainder counts as checked.
					task.checked = checks == subItems.size();
				} else {
					// Unlike the child branch, cacheManager is not null-checked here.
					task.done = cacheManager.isWhiteListed(task);
					task.updateChecked();
				}
				listener.onItemResult(task);
			}
		}
	}

	@Override
	public void cancel() {
		if (!running) {
			notifyFinished(0);
		}
		if (scanner != null) {
			scanner.cancel();
		}
		if (patchTask != null)
			patchTask.cancel();
		if (odexTask != null) {
			odexTask.cancel();
		}
		if (dexTask != null) {
			dexTask.cancel();
		}
		super.cancel();
	}

	private ConfigStore cacheManager;

	private void initState() {
		scanProgress = 0;
		patchProgress = 0;
		odexProgress = 0;
		dexProgress = 0;
		cacheManager = ConfigStore.getInstance(context);
		if (cacheManager != null) {
			cacheManager.reload();
		}
		fileNames = DexScanUtils.getInstalledPackageNames(context);
	}

	/**
	 * Cleanup errors are swallowed so execute still clears the running flag.
	 */
	private void release() {
		try {
			if (cacheManager != null) {
				cacheManager.clearAll();
			}
			if (fileNames != null) {
				fileNames.clear();
				fileNames = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes only the last matching queue entry, and only when the task has at least one file
	 * path; true means the item was already queued and is dropped.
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

	public void setQueue(ArrayList<TrashItem> taskQueue2) {
		taskQueue = taskQueue2;
	}

	/**
	 * Matches on same type plus equal path or equal name; both items need non-null file path
	 * lists, even though the lists themselves are not compared.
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

/*
 * Scans running app processes into per-package records and kills the packages chosen.
 * scanProcesses groups ActivityManager processes by their first package, classifies each pid
 * through ProcessFilter, sums memory from MemoryReader and reports through a CallbackDispatcher.
 * The result is kept in ProcessList, so a mode 2 scan within 20 seconds can be replayed and
 * cleanPackages can reuse the measured records. cleanPackages builds a queue and drains it in
 * processQueue, sparing packages in the two most recent tasks. The busy, stopped and
 * cancelRequested flags are shared across these paths and with RestartTask.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ProcessCleaner
{
	private static final String TAG = ProcessCleaner.class.getSimpleName();

	private final Context context;

	private final PackageManager packageManager;

	final ActivityManager activityManager;

	/**
	 * IdleMonitor shared with processFilter; release disables it and resume enables it.
	 */
	public IdleMonitor guard;

	private final ProcessFilter processFilter;

	private final ProcessList processList = new ProcessList(this);

	private final ProcessKiller killQueue;

	/**
	 * Set by clean and force-stop runs and cleared when a full scan starts. While it is set, a
	 * mode 2 scan runs a full listing instead of replaying the cache.
	 */
	public boolean busy;

	/**
	 * Wall-clock end of the last successful full scan. The 20000 ms replay window is measured from
	 * it with Math.abs, so a clock set backwards still falls inside the window.
	 */
	private long lastScanTime;

	/**
	 * Polled between queue items by processQueue and reset at the start of each processQueue call.
	 */
	private boolean cancelRequested = false;

	private long lastCleanTime = 0L;

	private final long minMemory = 0;

	private final long recentWindow = 20000;

	/**
	 * RestartTask reads it before each restart; requestStop sets it, and restartPackagesAsync
	 * clears it.
	 */
	public boolean stopped = false;

	public ProcessCleaner(Context context, CleanCallback callback)
	{
		this.context = context;
		packageManager = this.context.getPackageManager();
		// "activity" is the system service name that returns the ActivityManager.
		activityManager = (ActivityManager)AssetCopier.getSystemService(this.context, "activity");
		guard = IdleMonitor.getInstance(context);
		processFilter = new ProcessFilter(context);
		// Must be set before initialize below, so the filter sees the same monitor as guard.
		processFilter.idleMonitor = guard;
		killQueue = new ProcessKiller(context);
		killQueue.setConnectionState(new ConnectionState(AppEnvironment.getInstance().getState()));
		if(processFilter != null)
		{
			processFilter.initialize();
		}
	}

	public ProcessCleaner(Context context)
	{
		this(context, null);
	}

	/**
	 * Disables and then refreshes the idle monitor, and releases the MemoryReader singleton.
	 * resume reverses only the monitor part, refreshing before it enables.
	 */
	public void release()
	{
		guard.setEnabled(context, false);
		guard.refresh(context);
		MemoryReader.getInstance(context).release();
	}

	public void resume()
	{
		guard.refresh(context);
		guard.setEnabled(context, true);
	}

	/**
	 * Only mode 2 can replay. Replay happens when no run is busy, the idle monitor is off, the
	 * last full scan ended under 20 s ago and the cache is non-empty. The cached records are then
	 * sent again with no new listing. In every other case a full scan runs and replaces the cache.
	 */
	public void scanProcesses(Context context, int mode, CallbackDispatcher dispatcher)
	{
		if(2 == mode)
		{
			if(!canClean())
			{
				// A running idle monitor is stopped, and the full scan below then runs.
				resumeIfNeeded();
			}
			else if(Math.abs(System.currentTimeMillis() - lastScanTime) < 20000)
			{
				// Reuse the result of a recent scan
				ArrayList<AppPackageInfo> list = processList.getItems();
				int size = list.size();
				if(size > 0)
				{
					dispatcher.dispatchStart();
					int index = 0;
					while(index < size)
					{
						AppPackageInfo info = list.get(index);
						// Memory is read only for records that do not yet hold a positive value.
						calcUsedMemory(info);
						dispatcher.dispatchProgress(index, size, info.packageName);
						if(info.usedMemory > 0 || mode == 6)
						{
							dispatcher.dispatchItem(info);
						}
						index++;
					}
					dispatcher.dispatchStatus(0);
					return;
				}
			}
		}
		ArrayList<AppPackageInfo> list = collectRunningProcesses(context, mode, dispatcher);
		processList.setItems(list);
	}

	/**
	 * Runs synchronously on the calling thread. needRestart is set false here, so runClean starts
	 * no restart thread.
	 */
	public void cleanPackages(List<String> packageNames, boolean forceKill, int mode, CleanCallback callback)
	{
		CleanState state = new CleanState(this);
		state.forceStop = forceKill;
		state.mode = mode;
		state.needRestart = false;
		state.pending = buildCleanQueue(packageNames);
		runClean(state, callback);
	}

	/**
	 * Kills each named package through ProcessKiller, with no foreground-task checks and no
	 * cancellation, and reports progress 1..n with memory 0. busy stays true afterwards until a
	 * full scan clears it.
	 */
	public void forceStopPackages(List<String> packageNames, boolean forceKill, int mode, CleanCallback callback)
	{
		busy = true;
		if(callback != null)
		{
			callback.onStart();
		}
		int count = 0;
		for(String packageName : packageNames)
		{
			killQueue.killPackage(packageName);
			if(callback != null)
			{
				callback.onProgress(++count, packageNames.size(), packageName, 0);
			}
		}
		if(callback != null)
		{
			callback.onStatus(0);
		}
	}

	/**
	 * Sends start, then status 0 even when the listing is null or throws; an empty list is
	 * returned in those cases. Processes with an empty name or empty package list make no record,
	 * but every pid still goes into processSparse for lookup.
	 */
	private ArrayList<AppPackageInfo> collectRunningProcesses(Context context, int mode, CallbackDispatcher dispatcher)
	{
		dispatcher.dispatchStart();
		// Cleared here so a later mode 2 scan may replay this result.
		busy = false;
		ArrayList<AppPackageInfo> result = new ArrayList<AppPackageInfo>();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = null;
		try
		{
			appProcesses = activityManager.getRunningAppProcesses();
			if(appProcesses == null)
			{
				dispatcher.dispatchStatus(0);
				return result;
			}
		}
		catch(Exception e)
		{
			dispatcher.dispatchStatus(0);
			return result;
		}
		ArrayList<ActivityManager.RunningAppProcessInfo> processList = new ArrayList<ActivityManager.RunningAppProcessInfo>(appProcesses);
		SparseArray<ActivityManager.RunningAppProcessInfo> processSparse = new SparseArray<ActivityManager.RunningAppProcessInfo>();
		for(ActivityManager.RunningAppProcessInfo processInfo : processList)
		{
			processSparse.append(processInfo.pid, processInfo);
			String processName = processInfo.processName;
			if(TextUtils.isEmpty(processName))
			{
				continue;
			}
			String[] pkgList;
			if(processInfo.pkgList == null)
			{
				// A process with no package list is treated as a package named after the process.
				pkgList = new String[]{ processName };
			}
			else
			{
				pkgList = processInfo.pkgList;
			}
			if(pkgList.length == 0)
			{
				continue;
			}
			String packageName = pkgList[0];
			// If pids 101 and 205 both list com.example first, one record results with pids [101,
			// 205].
			if(!addPidIfExists(result, packageName, processInfo.pid))
			{
				AppPackageInfo info = createPackageInfo(packageName, processInfo.pid, processInfo.uid, processInfo.importance);
				result.add(info);
			}
		}
		// Filter data is refreshed once, before all records are classified.
		processFilter.refresh();
		int total = result.size();
		int count = 0;
		for(AppPackageInfo info : result)
		{
			count++;
			classifyProcess(info, processSparse, mode);
			dispatcher.dispatchProgress(count, total, info.packageName);
			// Records with no measured memory are sent as items only in mode 6.
			if(info.usedMemory > 0 || mode == 6)
			{
				dispatcher.dispatchItem(info);
			}
		}
		// Stamped only after a successful listing, so a failed scan never enables a replay.
		lastScanTime = System.currentTimeMillis();
		dispatcher.dispatchStatus(0);
		return result;
	}

	private AppPackageInfo createPackageInfo(String packageName, int pid, int uid, int importance)
	{
		AppPackageInfo info = new AppPackageInfo();
		info.packageName = packageName;
		info.importance = importance;
		info.pids = new int[]{ pid };
		info.uid = uid;
		return info;
	}

	/**
	 * Chooses between two process types with a rank table indexed by type; the lower rank wins. An
	 * equal type, or a type of 10 or more, keeps current. Example: current 0 (rank 10) against 6
	 * (rank 1) gives 6; then 6 against 9 (rank 3) stays 6.
	 */
	private int choosePriority(int current, int newType)
	{
		// The type with the lower table value wins
		int[] priorities = { 10, 4, 5, 7, 9, 8, 1, 2, 6, 3 };
		if(current == newType)
		{
			return current;
		}
		if(current >= priorities.length || newType >= priorities.length)
		{
			return current;
		}
		if(priorities[current] > priorities[newType])
		{
			current = newType;
		}
		return current;
	}

	/**
	 * Classifies each of the record's pids through ProcessFilter, falling back to queryProcessType
	 * when the result is 0. It folds the types into info.flag, sums memory into usedMemory and
	 * collects pids of type 8 or 9 as clearable.
	 */
	private void classifyProcess(AppPackageInfo info, SparseArray<ActivityManager.RunningAppProcessInfo> processSparse, int mode)
	{
		List<Integer> clearablePidList = null;
		boolean hasClearable = false;
		int flag = 0;
		boolean hasService = false;
		int clearMem = 0;
		String packageName = info.packageName;
		for(int pid : info.pids)
		{
			boolean isClearable = false;
			ActivityManager.RunningAppProcessInfo processInfo = processSparse.get(pid);
			if(processInfo != null)
			{
				int type = processFilter.classifyProcess(packageName, mode, processInfo);
				if(type == 0)
				{
					type = processFilter.queryProcessType(processInfo.processName);
				}
				flag = choosePriority(flag, type);
				info.flag = flag;
				// Type 5 sets flag 3 and deselects the package, but a later pid overwrites the
				// flag again with the folded value. Type 6 only deselects the package.
				if(type == 5)
				{
					info.flag = 3;
					info.userSelection = 0;
				}
				else if(type == 6)
				{
					info.userSelection = 0;
				}
				else if(type == 8 || type == 9)
				{
					if(clearablePidList == null)
					{
						clearablePidList = new ArrayList<Integer>();
					}
					if(clearablePidList != null)
					{
						hasClearable = true;
						isClearable = true;
						if(type == 9)
						{
							hasService = true;
						}
						clearablePidList.add(processInfo.pid);
					}
				}
				// Every pid found in processSparse adds to usedMemory; only clearable pids also
				// add to clearMem.
				int mem = getProcessMemory(pid, mode, packageName);
				if(mem > 0)
				{
					info.usedMemory += mem;
					if(isClearable)
					{
						clearMem += mem;
					}
				}
			}
		}
		if(clearablePidList != null)
		{
			// With pids [10, 11, 12] and only 11 of type 9, clearablePids becomes [11] and
			// clearMemory is 11's memory. When all three are clearable, no pid list is kept: flag
			// becomes 0 and type becomes 100, because one pid was type 9.
			if(clearablePidList.size() < info.pids.length)
			{
				if(hasClearable)
				{
					info.clearablePids = new int[clearablePidList.size()];
					info.clearMemory = clearMem;
					int idx2 = 0;
					for(Integer pid2 : clearablePidList)
					{
						info.clearablePids[idx2] = pid2.intValue();
						idx2++;
					}
				}
			}
			else if(clearablePidList.size() == info.pids.length)
			{
				info.flag = 0;
				info.type = hasService ? 100 : 101;
			}
		}
		// Called only after flag, type and userSelection are settled for every pid.
		info.initSelected();
	}

	private int getProcessMemory(int pid, int mode, String packageName)
	{
		return readPidMemory(pid, packageName);
	}

	/**
	 * Linear search by package name. On a hit, that record's pids becomes
	 * AppLabelUtils.append(pids, pid) and the method returns true.
	 */
	private boolean addPidIfExists(ArrayList<AppPackageInfo> list, String packageName, int pid)
	{
		for(AppPackageInfo pkg : list)
		{
			if(packageName.equals(pkg.packageName))
			{
				pkg.pids = AppLabelUtils.append(pkg.pids, pid);
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops the clean loop and any restart thread and empties the cache, so the next mode 2 scan
	 * runs a full listing.
	 */
	public void cancel()
	{
		requestStop();
		if(processList != null)
		{
			processList.clearItems();
		}
	}

	public void requestStop()
	{
		stopped = true;
		cancelRequested = true;
	}

	/**
	 * Lists installed packages except this app's own and those whose policy for mode 2 is 1. When
	 * the installed list is unavailable, the result is an empty list.
	 */
	public final List<String> getUserPackages()
	{
		List<String> packages = DexScanUtils.getInstalledPackageNames(context);
		if(packages != null)
		{
			String ownPackage = context.getPackageName();
			List<String> result = new ArrayList<String>();
			for(String pkg : packages)
			{
				if(!pkg.equals(ownPackage) && 1 != processFilter.getPolicy(pkg, 2))
				{
					result.add(pkg);
				}
			}
			return result;
		}
		else
		{
			List<String> result = new ArrayList<String>(1);
			return result;
		}
	}

	/**
	 * Returns null when the application list is null or empty, or when fetching it throws. A
	 * failure during filtering instead returns the names collected so far.
	 */
	public final List<String> listPackagesByType(int mode)
	{
		try
		{
			List<ApplicationInfo> apps = CommonUtils.getInstalledApplications(packageManager, 0);
			if(apps == null || apps.size() == 0)
			{
				return null;
			}
			List<String> result = new ArrayList<String>();
			try
			{
				processFilter.refresh();
				int size = apps.size();
				int idx = 0;
				while(idx < size)
				{
					String packageName = apps.get(idx).packageName;
					if(processFilter.shouldKill(packageName, mode))
					{
						result.add(packageName);
					}
					idx++;
				}
			}
			catch(Exception e)
			{
			}
			return result;
		}
		catch(Exception e)
		{
		}
		return null;
	}

	/**
	 * Sends status 0 only when the queue was drained without a cancel; a cancel has already sent
	 * status 1 inside processQueue.
	 */
	private void runClean(CleanState state, CleanCallback callback)
	{
		busy = true;
		if(callback != null)
		{
			callback.onStart();
		}
		lastCleanTime = SystemClock.elapsedRealtime();
		boolean finished = processQueue(state, callback);
		if(state.needRestart)
		{
			restartPackagesAsync(state.mode);
		}
		if(finished && callback != null)
		{
			callback.onStatus(0);
		}
	}

	/**
	 * Turns names into records in input order. System packages are skipped. A name found in the
	 * cached scan reuses that record with its pids and memory; any other name gets a bare record
	 * holding only the package name. Null or empty input gives an empty queue.
	 */
	private LinkedBlockingQueue<AppPackageInfo> buildCleanQueue(List<String> packageNames)
	{
		ArrayList<AppPackageInfo> processList = this.processList.getItems();
		LinkedBlockingQueue<AppPackageInfo> queue = new LinkedBlockingQueue<AppPackageInfo>();
		try
		{
			if(packageNames == null || packageNames.size() <= 0)
			{
				return queue;
			}
			for(String packageName : packageNames)
			{
				if(processFilter.isSystemPackage(packageName))
				{
					continue;
				}
				boolean found = false;
				if(processList != null)
				{
					for(AppPackageInfo pkg : processList)
					{
						if(packageName.equals(pkg.packageName))
						{
							queue.put(pkg);
							found = true;
							break;
						}
					}
				}
				if(!found)
				{
					AppPackageInfo pkg = new AppPackageInfo();
					pkg.packageName = packageName;
					queue.put(pkg);
				}
			}
		}
		catch(Exception e)
		{
		}
		return queue;
	}

	/**
	 * Kills queued packages one at a time and can be cancelled between items. The remembered top
	 * and base packages are read only for the first item, and a second task is also read in mode
	 * 8. Returns false when cancelled, after reporting status 1.
	 */
	private boolean processQueue(CleanState state, CleanCallback callback)
	{
		// Reset here, so only a cancel during this run stops it.
		cancelRequested = false;
		int total = state.pending.size();
		int count = 0;
		int freedMem = 0;
		long potentialMem = 0;
		for(AppPackageInfo pkg : state.pending)
		{
			potentialMem += pkg.usedMemory;
		}
		// Adds this run's summed usedMemory times 1024 to a running total, before any kill; a sum
		// of 3000 adds 3072000.
		long last = PrefsStore.getInstance().getLong(context, "o_c_p_h", 0);
		PrefsStore.getInstance().putLong(context, "o_c_p_h", (potentialMem * 1024) + last);
		String firstRecentPackage = null;
		String secondRecentPackage = null;
		while(!state.pending.isEmpty())
		{
			try
			{
				if(cancelRequested)
				{
					if(callback != null)
					{
						callback.onStatus(1);
					}
					state.pending.clear();
					return false;
				}
				// count also grows for skipped packages, so the onProgress index is the item's
				// position in the queue.
				count++;
				AppPackageInfo pkg = state.pending.take();
				List<ActivityManager.RunningTaskInfo> tasks = null;
				try
				{
					// Asks for up to two tasks, most recent first. If the call throws, tasks stays
					// null and no package is spared.
					tasks = activityManager.getRunningTasks(2);
				}
				catch(Exception e)
				{
				}
				// Packages in the foreground tasks are left alive
				if(tasks != null)
				{
					if(tasks.size() > 0)
					{
						ActivityManager.RunningTaskInfo top = tasks.get(0);
						String pkgName = top.topActivity.getPackageName();
						if(count == 1)
						{
							// The top task's base package is kept only when it differs from the
							// package of its top activity.
							firstRecentPackage = top.baseActivity.getPackageName();
							if(pkgName.equals(firstRecentPackage))
							{
								firstRecentPackage = null;
							}
							if(8 == state.mode && tasks.size() > 1)
							{
								ActivityManager.RunningTaskInfo second = tasks.get(1);
								secondRecentPackage = second.topActivity.getPackageName();
							}
						}
						// continue skips both the kill and the progress callback for this package.
						if(pkgName.equals(pkg.packageName))
						{
							continue;
						}
						if(firstRecentPackage != null && firstRecentPackage.equals(pkg.packageName))
						{
							continue;
						}
						if(secondRecentPackage != null && secondRecentPackage.equals(pkg.packageName))
						{
							continue;
						}
					}
				}
				pkg.status = 2;
				freedMem += pkg.usedMemory;
				killQueue.kill(pkg);
				if(callback != null)
				{
					callback.onProgress(count, total, pkg.packageName, pkg.usedMemory);
				}
			}
			catch(InterruptedException e)
			{
			}
		}
		// Integer division, so a summed 5000 gives 4.
		state.freedMemoryMb = freedMem / 1024;
		state.processedCount = count;
		return true;
	}

	/**
	 * Clears stopped so the new RestartTask runs until a later requestStop sets it again.
	 */
	private void restartPackagesAsync(int mode)
	{
		stopped = false;
		new Thread(new RestartTask(this, mode)).start();
	}

	/**
	 * Sums memory over every pid only when usedMemory is 0 or negative; a positive value is kept
	 * as it is.
	 */
	public void calcUsedMemory(AppPackageInfo pkg)
	{
		if(pkg.usedMemory <= 0)
		{
			int total = 0;
			for(int pid : pkg.pids)
			{
				total += readPidMemory(pid, pkg.packageName);
			}
			pkg.usedMemory = total;
		}
	}

	private final int readPidMemory(int pid, String packageName)
	{
		int mem = MemoryReader.getInstance(context).getMemory(pid, packageName);
		// A -1 read counts as 0, so it adds nothing to the sums.
		if(mem == -1)
		{
			mem = 0;
		}
		// The own package only counts half
		if("com.qihoo360.mobilesafe".equals(packageName))
		{
			// The shift rounds down, so 3001 becomes 1500.
			mem >>= 1;
		}
		return mem;
	}

	/**
	 * True only when no run is marked busy and the idle monitor is not monitoring.
	 */
	private boolean canClean()
	{
		boolean monitoring = IdleMonitor.getInstance(context).isMonitoring();
		return !busy && !monitoring;
	}

	private void resumeIfNeeded()
	{
		if(IdleMonitor.getInstance(context).isMonitoring())
		{
			IdleMonitor.getInstance(context).stopMonitoring();
		}
	}
}

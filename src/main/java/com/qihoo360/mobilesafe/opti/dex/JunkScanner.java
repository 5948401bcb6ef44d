/*
 * Finds junk files on storage roots by passing directory contents to optional sub-scanners (temp
 * files, APKs, big files), which are switched on by mode flags, and then runs a rule-based
 * scanner. Calls must come in this order: init supplies the inputs and the path-rule keys,
 * startScan builds the skip list, counts progress units and creates the sub-scanners, and
 * finishScan does the scan. finishScan first reports thumbnails, then walks each root's top level
 * on the calling thread and hands each qualifying subdirectory to a thread pool as a
 * SubDirScanTask. It waits for the pool, then reports the collected files and runs the rule
 * scanner. Items found by the sub-scanners and the rule scanner pass through scanListener, which
 * fills path-rule fields before forwarding.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class JunkScanner extends AbstractTaskConfig {
	private static final String TAG = JunkScanner.class.getSimpleName();
	/**
	 * Serializes relocateFile across threads.
	 */
	private final Object lock = new Object();
	RuleFileScanner scanner;
	private ArrayList<String> selectedPaths;
	private List<RootSizeLimit> fileInfos;
	private List<String> whiteList;
	private ArrayList<String> skipPaths;
	/**
	 * Entries of the package-directory map, kept only for selected roots. Each key is a storage
	 * root, and each value is the exclusion list given to scanFiles.
	 */
	private Set<Map.Entry<String, ArrayList<String>>> cacheEntries;
	/**
	 * Increased by each SubDirScanTask while it holds this object's lock.
	 */
	public int finishedCount;

	private TrashScanner2 fileCleaner;
	private BigFileFilter mediaCleaner;
	private ApkScanner apkCleaner;
	private HashMap<String, CacheEntry> pathRules;
	/**
	 * Progress denominator: the number of directory entries under every existing root, never below
	 * 1.
	 */
	public int totalCount;
	public ExecutorService executor;
	/**
	 * Keys of pathRules, longest first; null when pathRules is null, and ScanResultForwarder
	 * checks for that.
	 */
	ArrayList<String> sortedPathKeys;
	private boolean mediaEnabled = false;
	private boolean apkEnabled = false;
	private boolean fileEnabled = false;

	private DexOptCache folderCache = null;
	final ResultListener scanListener = new ScanResultForwarder(this);

	public void setFolderCache(DexOptCache cache)
	{
		folderCache = cache;
	}

	public JunkScanner(Context context) {
		super(context);
	}

	public void init(List<RootSizeLimit> fileInfos, ArrayList<String> selectedPaths, List<String> whiteList, HashMap<String, CacheEntry> pathRules) {
		this.fileInfos = fileInfos;
		this.selectedPaths = selectedPaths;
		this.whiteList = whiteList;
		this.pathRules = pathRules;
		if (pathRules != null) {
			ArrayList<String> keys = new ArrayList<String>(this.pathRules.keySet());
			// Collections.sort is stable, so keys of equal length keep their key-set order.
			Collections.sort(keys, new LengthComparator(this));
			this.sortedPathKeys = keys;
		} else {
			this.sortedPathKeys = null;
		}
	}

	public void startScan() {
		// Rebuilt on every call. The entries are relative paths, and isWhitelisted matches them
		// only as whole strings.
		this.skipPaths = new ArrayList<>();
		this.skipPaths.add(".360MobileSafeStrongbox");
		this.skipPaths.add(".360MobileSafeStrongbox-importing1");
		this.skipPaths.add(".360MobileSafeStrongbox-importing2");
		this.skipPaths.add(".360MobileSafeStrongbox-importing3");
		this.skipPaths.add("360/MobileSafe/strongbox");
		this.skipPaths.add("360/.360MobileSafeStrongbox-importing-backup");
		this.skipPaths.add(TempDirManager.getTempDirPath(this.context));
		this.skipPaths.add("autonavidata60");
		this.skipPaths.add(".tmfs");
		this.skipPaths.addAll(ConfigProvider.getInstance().getSkipDirs());
		this.skipPaths.addAll(ConfigProvider.getInstance().getExtraSkipDirs());
		List<String> ignorePaths = ConfigStore.getInstance(this.context).getIgnorePaths();
		if (ignorePaths != null) {
			this.skipPaths.addAll(ignorePaths);
		}
		this.totalCount = 0;
		this.finishedCount = 0;
		HashMap<String,ArrayList<String>> packageDirs = DexScanUtils.getPackageSubdirMap(this.context);
		// Removes roots not in selectedPaths from the map returned by getPackageSubdirMap; when
		// selectedPaths is null, every root is kept.
		if(selectedPaths!=null && packageDirs!=null) {
			for(Iterator<Map.Entry<String, ArrayList<String>>> iterator = packageDirs.entrySet().iterator();iterator.hasNext();) {
				Map.Entry<String, ArrayList<String>> entry = iterator.next();
				String root = entry.getKey();
				if(!(this.selectedPaths.contains(root))) {
					iterator.remove();
				}
			}

		}
		if (packageDirs != null) {
			this.cacheEntries = packageDirs.entrySet();
			for(Map.Entry<String, ArrayList<String>> entry : this.cacheEntries) {
				String root = entry.getKey();
				File rootDir = new File(root);
				if (!(rootDir.exists())) {
					continue;
				}

				List<DirEntry> entries =    TrashDatabaseReader.loadEntries(rootDir.getAbsolutePath(), 2000);
				if (entries == null) {
					continue;
				}

				for(DirEntry child : entries) {

					if (!(child.isDirectory())) {
						continue;
					}
					this.totalCount += 1;
				}
			}
		}
		// With no subdirectories, progress is reported out of 1 rather than dividing by zero.
		if (this.totalCount == 0) {
			this.totalCount = 1;
		}

		// Each sub-scanner exists only when its mode is in fileTypes; every use checks for null.
		this.fileEnabled = DexOptimizeTask.containsMode(this.fileTypes, 36);
		this.mediaEnabled = DexOptimizeTask.containsMode(this.fileTypes, 35);
		this.apkEnabled = DexOptimizeTask.containsMode(this.fileTypes, 34);
		if (this.apkEnabled) {
			this.apkCleaner = new ApkScanner(this.context, this.scanListener, 1);
		}
		if (this.mediaEnabled) {
			this.mediaCleaner = new BigFileFilter(this.context, this.scanListener);
		}
		if (this.fileEnabled) {
			this.fileCleaner = new TrashScanner2(this.context, this.scanListener);
		}

		this.scanner = new RuleFileScanner(this.context, new RuleConfigLoader(this.context, 3), this.selectedPaths);
		// Rule-scanner callbacks go through ScanCallbackAdapter, which sends items to scanListener
		// and merges progress with the directory counts.
		this.scanner.configure(-1, null, new ScanCallbackAdapter(this));
	}

	public void finishScan() {
		// Returns when startScan has not run or found no package directories.
		if(cacheEntries==null) return;

		for(Map.Entry<String, ArrayList<String>> entry : this.cacheEntries) {
			String root = entry.getKey();
			if (new File(root).exists() && this.fileCleaner != null) {
				// Thumbnails for all roots are gathered and reported before any directory walk
				// starts.
				this.fileCleaner.scanThumbnails(root, this.fileInfos, 3);
			}
		}
		if (this.fileCleaner != null) {
			List<TrashItem>  thumbnails =   this.fileCleaner.getThumbnailItems();
			if(thumbnails!=null) {
				for(TrashItem item:thumbnails) {
					this.listener.onItemResult(item);
				}
			}
			this.fileCleaner.clear();
		}

		// A new pool sized to the CPU count is created on every call, because the pool is shut
		// down below.
		this.executor = Executors.newFixedThreadPool(DexScanUtils.getCpuCount());
		for(Map.Entry<String, ArrayList<String>> entry : this.cacheEntries) {
			String root = entry.getKey();
			File rootDir = new File(root);
			if (!(rootDir.exists())) {
				continue;
			}
			// Relative paths are made by removing this many leading characters from absolute
			// paths.
			int prefixLen = root.length();
			scanFiles(rootDir, prefixLen, entry.getValue());
			if (this.apkCleaner != null) {
				this.apkCleaner.scanStorageDirs(root, prefixLen, 3);
			}
		}

		// Waits at most 600 seconds; on timeout or interruption, the method goes on to report
		// results.
		this.executor.shutdown();
		try {
			this.executor.awaitTermination(600L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}

		if (this.fileCleaner != null) {
			// The file cleaner's collected items are reported only after the pool has stopped, so
			// files added by pool threads are included.
			this.fileCleaner.loadRuntimeTrash(3);
			List<TrashItem>  items =   this.fileCleaner.getAllItems();
			if(items!=null) {
				for(TrashItem item:items) {
					this.listener.onItemResult(item);
				}

			}
		}


		if (this.scanner != null) {
			this.scanner.execute();
		}
		releaseCleaners();
	}

	private void releaseCleaners() {
		if (this.apkCleaner != null)
			this.apkCleaner.stop();
		if (this.fileCleaner != null)
			this.fileCleaner.clear();
	}

	/**
	 * Scans recursively below a top-level directory, stopping once depth is above 4. Whitelisted
	 * relative paths are skipped. A non-DCIM directory with no entries is reported as an empty
	 * directory. Files go first to the temp-file check, then to the APK check, and otherwise to
	 * the big-file check. A subdirectory is entered unless it is whitelisted or matches
	 * excludeList.
	 */
	final void scanDirectory(long maxSize, String path, int depth, int prefixLen, List<String> excludeList) {
		if (depth > 4) {
			return;
		}

		String relPath = relativePath(path, prefixLen);

		boolean isDCIM = relPath.startsWith("DCIM");
		boolean skipped = isWhitelisted(relPath);
		if (skipped) {
			return;
		}
		long[] listedSize = new long[1];
		// Files are skipped when the listed size total in listedSize exceeds maxSize.
		List<DirEntry> entries = TrashDatabaseReader.loadEntriesWithSize(path, 5000, listedSize);
		if (entries == null) {
			return;
		}
		// An empty directory is reported and the method returns whether or not reporting
		// succeeded.
		if (this.fileCleaner != null && !isDCIM && entries.size() == 0) {
			try {
				this.fileCleaner.addEmptyDir(true, null, path, 3);
			} catch (Exception e) {
				return;
			}
			return;
		}
		for(DirEntry entry:entries) {
			if (isCancelled()) {
				return;
			}
			String childPath = path + File.separator + entry.path;
			if (entry.isFile()) {
				// Files are offered to the sub-scanners only while the listing's total size is
				// within maxSize for this root.
				if (listedSize[0] > maxSize) {
					continue;
				}
				// DCIM trees never reach the temp-file check; a file claimed there is not offered
				// to the APK or big-file scanners.
				if (this.fileCleaner != null && !isDCIM) {
					if (this.fileCleaner.addTempFile(true, entry, childPath, 3)) {
						continue;
					}
				}


				if (this.apkCleaner != null) {
					if (entry.path.toLowerCase().endsWith(".apk")) {
						this.apkCleaner.addApkItem(false, relPath, childPath, null, 3);
						continue;
					}

				}
				if (this.mediaCleaner != null) {
					this.mediaCleaner.reportBigFile(false, entry, relPath, childPath, 3);
				}

				continue;
			}
			if (entry.isDirectory()) {
				// The child's own relative path is checked, so a whitelisted subdirectory is
				// skipped before recursion.
				if (isWhitelisted(relativePath(childPath, prefixLen))) {
					continue;
				}

				if (excludeList != null && ListUtils.matchesAny(excludeList, childPath)) {
					continue;
				}
				scanDirectory(maxSize, childPath, depth + 1, prefixLen, excludeList);
			}
		}
	}

	/* 去掉前缀绝对路径，返回相对路径 */
	public static synchronized String relativePath(String path, int prefixLen) {
		// For example, with path "/sdcard/Download" and prefixLen 7 for "/sdcard", the result is
		// "Download"; a path equal to the root gives File.separator.
		String result = path.substring(prefixLen);

		if (result.startsWith(File.separator)) {
			result = result.substring(1);
		}
		if (TextUtils.isEmpty(result)) {
			result = File.separator;
		}

		return result;
	}

	/**
	 * Matches the whole string against skipPaths and then whiteList; any exception counts as not
	 * listed.
	 */
	private synchronized boolean isWhitelisted(String dirName) {
		try {
			if (this.skipPaths != null && this.skipPaths.contains(dirName)) {
				return true;
			}
			if (this.whiteList != null && this.whiteList.contains(dirName)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Handles one root's top level on the calling thread. It considers only directories, files
	 * ending .apk, .tmp, .temp or .log, names containing dalvik-cache, and files over 10 MB.
	 * maxSize is looked up for this root in fileInfos.
	 */
	private void scanFiles(File file, int prefixLen, List<String> skipPaths) {
		long[] listedSize = new long[1];
		List<DirEntry> entries = TrashDatabaseReader.loadEntriesWithSize(file.getAbsolutePath(), 2000, listedSize);
		if (entries == null) {
			return;
		}

		String dirPath = file.getAbsolutePath();
		String path = dirPath.substring(prefixLen);
		String root= dirPath.substring(0, prefixLen);
		long maxSize = TrashScanner.findSize(this.fileInfos, root);
		if (path.startsWith(File.separator)) {
			path = path.substring(1);
		}
		if (TextUtils.isEmpty(path)) {
			path = File.separator;
		}
		boolean  isDCIM = path.startsWith("DCIM");
		for(DirEntry entry:entries) {
			if (isCancelled()) {
				return;
			}
			String name = entry.path.toLowerCase();
			boolean match = false;
			if (entry.isDirectory()) {
				match = true;
			}
			match = match || name.endsWith(".apk") || name.endsWith(".tmp") || name.endsWith(".temp");
			match = match || name.contains("dalvik-cache")   ||   name.endsWith(".log");
			// 10 × 1024 × 1024 = 10,485,760 bytes, which fits in an int.
			match = match || entry.size > 10*1024*1024;  //大于10M

			if(!match ){
				continue;
			}

			String childPath = dirPath + File.separator + entry.path;

			if (entry.isFile()) {
				// Runs at most once, because every path ends with break; it works as an if on the
				// listing's total size.
				while(!(listedSize[0] > maxSize)) {

					if (this.fileCleaner != null && !isDCIM) {
						if (this.fileCleaner.addTempFile(true, entry, childPath, 3)) {
							break;
						}
					}

					if (this.apkCleaner != null) {
						if (entry.path.toLowerCase().endsWith(".apk")) {
							this.apkCleaner.addApkItem(false, path, childPath, null, 3);
							break;
						}

					}
					if (this.mediaCleaner != null) {
						if (this.mediaCleaner.reportBigFile(false, entry, path, childPath, 3)) {
							break;
						}
					}
					break;
				}

				continue;
			}
			if (!(entry.isDirectory())) {
				continue;
			}
			// This skipPaths is the per-root exclusion list parameter, not the skipPaths field.
			if (skipPaths != null && ListUtils.matchesAny(skipPaths, childPath)) {
				continue;
			}
			if (!".tmfs".equals(entry.path)) {

				// name is lower-cased, so SubDirScanTask's "android" check matches any casing of
				// the directory name.
				this.executor.execute(new SubDirScanTask(this, name, maxSize, childPath, prefixLen, skipPaths));
			}

		}
	}

	/**
	 * Stops the sub-scanners and the rule scanner, then cancels the task; running directory walks
	 * see isCancelled and return.
	 */
	@Override
	public void cancel() {
		if (this.apkCleaner != null)
			this.apkCleaner.stop();
		if (this.fileCleaner != null)
			this.fileCleaner.release();
		if (this.scanner != null)
			this.scanner.cancel();
		super.cancel();
	}

	/**
	 * Under the lock, an .apk is sent to the APK scanner. Otherwise, if the item's package is
	 * installed, the file is offered as a big file. Returns whether either scanner took the file.
	 */
	public boolean relocateFile(DirEntry entry, String dirPath, int prefixLen, TrashItem item){
		boolean handled = false;
		synchronized (this.lock) {
			String filePath = dirPath + File.separator + entry.path;
			String relpath = relativePath(dirPath, prefixLen);
			if (this.apkCleaner != null && entry.path.toLowerCase().endsWith(".apk")) {
				this.apkCleaner.addApkItem(true, relpath, filePath, item, 3);
				handled = true;
			} else if (this.mediaCleaner != null && DexScanUtils.isPackageInstalled(this.context, item.packageName)) {
				handled = this.mediaCleaner.reportBigFile(true, entry, relpath, filePath, item.path, 3);
			}

			return handled;
		}
	}

	/**
	 * Fills the item's rule fields from an exact match on the lower-cased dirName, or else from
	 * the first key that is a prefix of it. For example, "a/b/c" with keys "a/b" and "a" uses
	 * "a/b". With no match, the item is unchanged. pathRules and sortedPathKeys must not be null.
	 */
	void applyPathRule(TrashItem item) {
		String dirName = item.dirName.toLowerCase(Locale.US);
		CacheEntry rule = this.pathRules.get(dirName);
		if (rule == null) {
			// keys are sorted longest first, so the first prefix match is the most specific one
			Iterator<String> iterator = this.sortedPathKeys.iterator();
			while (true) {
				if (iterator.hasNext()) {
					String key = iterator.next();
					if (dirName.startsWith(key)) {
						rule = this.pathRules.get(key);
						item.sdPath = rule.sdPath;
						item.rootPath = rule.rootPath;
						item.extra = rule.extra;
						item.packageName = rule.packageName;
						return;
					}
					continue;
				}
				return;
			}
		}
		item.sdPath = rule.sdPath;
		item.rootPath = rule.rootPath;
		item.extra = rule.extra;
		item.packageName = rule.packageName;
	}
}

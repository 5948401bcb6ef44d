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
	private final Object lock = new Object();
	RuleFileScanner scanner;
	private ArrayList<String> selectedPaths;
	private List<PathInfo2> fileInfos;
	private List<String> whiteList;
	private ArrayList<String> skipPaths;
	private Set<Map.Entry<String, ArrayList<String>>> cacheEntries;
	public int finishedCount;

	private TrashScanner2 fileCleaner;
	private BigFileFilter mediaCleaner;
	private ApkScanner apkCleaner;
	private HashMap<String, CacheEntry> pathRules;
	public int totalCount;
	public ExecutorService executor;
	ArrayList<String> sortedPathKeys;
	private boolean mediaEnabled = false;
	private boolean apkEnabled = false;
	private boolean fileEnabled = false;

	private DexOptCache listener2 = null;
	final ResultListener scanListener = new ScanResultForwarder(this);

	public void setListener(DexOptCache listener)
	{
		listener2 = listener;
	}

	public JunkScanner(Context context) {
		super(context);
	}

	/**
	 * A null rule map disables path-rule lookup, because sortedPathKeys stays null.
	 */
	public void init(List<PathInfo2> paramList, ArrayList<String> paramArrayList, List<String> paramList1, HashMap<String, CacheEntry> paramHashMap) {
		this.fileInfos = paramList;
		this.selectedPaths = paramArrayList;
		this.whiteList = paramList1;
		this.pathRules = paramHashMap;
		if (paramHashMap != null) {
			ArrayList localArrayList = new ArrayList(this.pathRules.keySet());
			Collections.sort(localArrayList, new LengthComparator(this));
			this.sortedPathKeys = localArrayList;
		} else {
			this.sortedPathKeys = null;
		}
	}

	public void startScan() {
		this.skipPaths = new ArrayList<>();
		this.skipPaths.add(".360MobileSafeStrongbox");
		this.skipPaths.add(".360MobileSafeStrongbox-importing1");
		this.skipPaths.add(".360MobileSafeStrongbox-importing2");
		this.skipPaths.add(".360MobileSafeStrongbox-importing3");
		this.skipPaths.add("360/MobileSafe/strongbox");
		this.skipPaths.add("360/.360MobileSafeStrongbox-importing-backup");
		// Keeps the scan from reporting directories that TempDirManager moved aside.
		this.skipPaths.add(TempDirManager.getTempDirPath(this.context));
		this.skipPaths.add("autonavidata60");
		this.skipPaths.add(".tmfs");
		this.skipPaths.addAll(ConfigProvider.getInstance().getSkipDirs());
		this.skipPaths.addAll(ConfigProvider.getInstance().getExtraSkipDirs());
		List<String> localList4 = ConfigStore.getInstance(this.context).getIgnorePaths();
		if (localList4 != null) {
			this.skipPaths.addAll(localList4);
		}
		this.totalCount = 0;
		this.finishedCount = 0;
		// When selectedPaths is given, only package roots listed in it are kept.
		HashMap<String,ArrayList<String>> localObject = DexScanUtils.getPackageSubdirMap(this.context);
		if(selectedPaths!=null && localObject!=null) {
			for(Iterator<Map.Entry<String, ArrayList<String>>> localIterator4 = localObject.entrySet().iterator();localIterator4.hasNext();) {
				Map.Entry<String, ArrayList<String>> localEntry = localIterator4.next();
				String str1 = localEntry.getKey();
				if(!(this.selectedPaths.contains(str1))) {
					localIterator4.remove();
				}
			}

		}
		if (localObject != null) {
			this.cacheEntries = localObject.entrySet();
			for(Map.Entry<String, ArrayList<String>> localEntry : this.cacheEntries) {
				String str1 = localEntry.getKey();
				File localFile = new File(str1);
				if (!(localFile.exists())) {
					continue;
				}

				// totalCount counts top-level subdirectories under each root, up to 2000 entries
				// per root, for progress reporting.
				List<CacheEntry2> localList5 =    TrashDatabaseReader.loadEntries(localFile.getAbsolutePath(), 2000);
				if (localList5 == null) {
					continue;
				}

				for(CacheEntry2 localObject3 : localList5) {

					if (!(localObject3.isDirectory())) {
						continue;
					}
					this.totalCount += 1;
				}
			}
		}
		// At least 1, so progress ratios never divide by zero.
		if (this.totalCount == 0) {
			this.totalCount = 1;
		}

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
		this.scanner.configure(-1, null, new ScanCallbackAdapter(this));
	}

	public void finishScan() {
		if(cacheEntries==null) return;

		for(Map.Entry<String, ArrayList<String>> localEntry1 : this.cacheEntries) {
			String str3 = localEntry1.getKey();
			if (new File(str3).exists() && this.fileCleaner != null) {
				this.fileCleaner.scanThumbnails(str3, this.fileInfos, 3);
			}
		}
		if (this.fileCleaner != null) {
			List<TrashItem>  localList4 =   this.fileCleaner.getThumbnailItems();
			if(localList4!=null) {
				for(TrashItem item:localList4) {
					this.listener.onItemResult(item);
				}
			}
			this.fileCleaner.clear();
		}

		// Subdirectory tasks from scanFiles run on this pool. Results from the file cleaner are
		// collected only after it drains or after 600 seconds.
		this.executor = Executors.newFixedThreadPool(DexScanUtils.getCpuCount());
		for(Iterator localIterator7 = cacheEntries.iterator();localIterator7.hasNext();) {
			Map.Entry localEntry2 = (Map.Entry)localIterator7.next();
			String str4 = localEntry2.getKey().toString();
			ArrayList<String> localArrayList = (ArrayList<String>)localEntry2.getValue();
			File localFile3 = new File(str4);
			if (!(localFile3.exists())) {
				continue;
			}
			int k = str4.length();
			scanFiles(localFile3, k, localArrayList);
			if (this.apkCleaner != null) {
				this.apkCleaner.scanStorageDirs(str4, k, 3);
			}
		}

		this.executor.shutdown();
		try {
			this.executor.awaitTermination(600L, TimeUnit.SECONDS);
		} catch (InterruptedException localInterruptedException) {
		}

		if (this.fileCleaner != null) {
			this.fileCleaner.loadRuntimeTrash(3);
			List<TrashItem>  localList5 =   this.fileCleaner.getAllItems();
			if(localList5!=null) {
				for(TrashItem item:localList5) {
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
	 * Recursion stops past depth 4. A start depth of -1 (used for "android") allows two extra
	 * levels.
	 */
	final void scanDirectory(long paramLong, String paramString, int paramInt1, int paramInt2, List<String> paramList) {
		if (paramInt1 > 4) {
			return;
		}

		String str2 = relativePath(paramString, paramInt2);

		boolean bool = str2.startsWith("DCIM");
		boolean skipped = isWhitelisted(str2);
		if (skipped) {
			return;
		}
		long[] arrayOfLong = new long[1];
		// Files are skipped when the listed size total in arrayOfLong exceeds paramLong.
		List<CacheEntry2> list1 = TrashDatabaseReader.loadEntriesWithSize(paramString, 5000, arrayOfLong);
		if (list1 == null) {
			return;
		}
		// An empty directory outside DCIM is reported as an empty-dir item, and recursion ends
		// there.
		if (this.fileCleaner != null && !bool && list1.size() == 0) {
			try {
				this.fileCleaner.addEmptyDir(true, null, paramString, 3);
			} catch (Exception localException) {
				return;
			}
			return;
		}
		for(CacheEntry2 entry:list1) {
			if (isCancelled()) {
				return;
			}
			String str1 = paramString + File.separator + entry.path;
			if (entry.isFile()) {
				if (arrayOfLong[0] > paramLong) {
					continue;
				}
				// Each file goes to the first cleaner that claims it: temp files, then APKs, then
				// big media files. DCIM is never offered to the temp-file cleaner.
				if (this.fileCleaner != null && !bool) {
					boolean bool3 = this.fileCleaner.addTempFile(true, entry, str1, 3);
					boolean bool4 = bool3;
					if(bool4) {
						continue;
					}
				}


				if (this.apkCleaner != null) {
					String str3 = entry.path.toLowerCase();
					boolean bool5 = str3.endsWith(".apk");
					boolean bool6 = bool5;
					if ( bool6) {
						this.apkCleaner.addApkItem(false, str2, str1, null, 3);
						continue;
					}

				}
				if (this.mediaCleaner != null) {
					this.mediaCleaner.reportBigFile(false, entry, str2, str1, 3);
				}

				continue;
			}
			if (entry.isDirectory()) {
				String str3 = relativePath(str1, paramInt2);
				boolean bool6 = isWhitelisted(str3);
				if (bool6) {
					continue;
				}

				if (paramList != null) {
					boolean bool7 = ListUtils.matchesAny(paramList, str1);
					if(bool7) {
						continue;
					}
				}
				System.currentTimeMillis();
				scanDirectory(paramLong, str1, paramInt1 + 1, paramInt2, paramList);
			}
		}
	}

	/* 去掉前缀绝对路径，返回相对路径 */
	public static synchronized String relativePath(String path, int prefixLen) {
		String result;
		result = path.substring(prefixLen);

		if (result.startsWith(File.separator)) {
			result = result.substring(1);
		}
		if (TextUtils.isEmpty(result)) {
			result = File.separator;
		}

		return result;
	}

	/**
	 * Exact matches only, against the built-in skip list and then the caller's white list.
	 */
	private synchronized boolean isWhitelisted(String dirName) {
		boolean bool = true;
		try {
			if (this.skipPaths != null && this.skipPaths.contains(dirName)) {
				return bool;
			}
			if (this.whiteList != null && this.whiteList.contains(dirName)) {
				return bool;
			}
		} catch (Exception localException) {
		}
		return false;
	}

	/**
	 * Top level of one root. Matching files are handled inline, and each subdirectory is handed to
	 * the executor as a SubDirScanTask.
	 */
	private void scanFiles(File file, int prefixLen, List<String> skipPaths) {
		long[] arrayOfLong = new long[1];
		List<CacheEntry2> list1 = TrashDatabaseReader.loadEntriesWithSize(file.getAbsolutePath(), 2000, arrayOfLong);
		if (list1 == null) {
			return;
		}

		String str1 = file.getAbsolutePath();
		String path = str1.substring(prefixLen);
		String str3= str1.substring(0, prefixLen);
		long maxSize = TrashScanner.findSize(this.fileInfos, str3);
		if (path.startsWith(File.separator)) {
			path = path.substring(1);
		}
		if (TextUtils.isEmpty(path)) {
			path = File.separator;
		}
		boolean  isDCIM = path.startsWith("DCIM");
		for(CacheEntry2 entry:list1) {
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
			// 10 MiB threshold, which is 10485760 bytes.
			match = match || entry.size > 10*1024*1024;  //大于10M

			if(!match ){
				continue;
			}

			String str5 = str1 + File.separator + entry.path;

			if (entry.isFile()) {
				// Runs at most once. The loop only exists so that break can stop the cleaner
				// chain.
				while(!(arrayOfLong[0] > maxSize)) {

					if (this.fileCleaner != null && !isDCIM) {
						boolean bool4 = this.fileCleaner.addTempFile(true, entry, str5, 3);
						boolean bool5 = bool4;
						if(bool5) {
							break;
						}
					}

					if (this.apkCleaner != null) {
						String str4 = entry.path.toLowerCase();
						boolean bool6 = str4.endsWith(".apk");
						boolean bool7 = bool6;
						if (bool7) {
							this.apkCleaner.addApkItem(false, path, str5, null, 3);
							break;
						}

					}
					if (this.mediaCleaner != null) {
						boolean bool3 = this.mediaCleaner.reportBigFile(false, entry, path, str5, 3);
						boolean bool4 = bool3;
						if(bool4) {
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
			if (skipPaths != null) {
				boolean bool5 = ListUtils.matchesAny(skipPaths, str5);
				if(bool5) {
					continue;
				}
			}
			// ".tmfs" is exact-name excluded at the top level, in addition to the skip list.
			boolean bool6 = ".tmfs".equals(entry.path);
			if(!bool6) {
				this.executor.execute(new SubDirScanTask(this, name, maxSize, str5, prefixLen, skipPaths));
			}

		}
	}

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
	 * Serialized on lock because it is called concurrently from scan tasks. APKs always go to the
	 * APK cleaner. Other files go to the media cleaner only when the item's package is installed.
	 */
	public boolean relocateFile(CacheEntry2 paramEntry, String paramString, int paramInt, TrashItem paramTrashItem){
		boolean bool = false;
		synchronized (this.lock) {
			String str = paramString + File.separator + paramEntry.path;
			String relpath = relativePath(paramString, paramInt);
			if (this.apkCleaner != null && paramEntry.path.toLowerCase().endsWith(".apk")) {
				this.apkCleaner.addApkItem(true, relpath, str, paramTrashItem, 3);
				bool = true;
			} else if (this.mediaCleaner != null && DexScanUtils.isPackageInstalled(this.context, paramTrashItem.packageName)) {
				bool = this.mediaCleaner.reportBigFile(true, paramEntry, relpath, str, paramTrashItem.path, 3);
			}

			return bool;
		}
	}

	/**
	 * An exact lowercased key match wins first. Otherwise the longest rule key that is a prefix of
	 * dirName is used. With no match, the item is left unchanged.
	 */
	void applyPathRule(TrashItem paramTrashItem) {
		String dirName = paramTrashItem.dirName.toLowerCase(Locale.US);
		CacheEntry localCacheEntry = this.pathRules.get(dirName);
		if (localCacheEntry == null) {
			// keys are sorted longest first, so the first prefix match is the most specific one
			Iterator<String> localIterator = this.sortedPathKeys.iterator();
			while (true) {
				if (localIterator.hasNext()) {
					String str = localIterator.next();
					if (dirName.startsWith(str)) {
						localCacheEntry = this.pathRules.get(str);
						paramTrashItem.sdPath = localCacheEntry.sdPath;
						paramTrashItem.rootPath = localCacheEntry.rootPath;
						paramTrashItem.extra = localCacheEntry.extra;
						paramTrashItem.packageName = localCacheEntry.packageName;
						return;
					}
					continue;
				}
				return;
			}
		}
		paramTrashItem.sdPath = localCacheEntry.sdPath;
		paramTrashItem.rootPath = localCacheEntry.rootPath;
		paramTrashItem.extra = localCacheEntry.extra;
		paramTrashItem.packageName = localCacheEntry.packageName;
		return;
	}
}

/*
 * Finds and sizes junk files for a cleanup scan. scan() reads per-root entries from TrashDatabase2
 * and marks each one type 321 when an extra path names an installed package or a rule file
 * matches, and type 33 otherwise. It merges rule-derived sub-items, filters by the enabled modes,
 * the exclusion store and the selection mode, then builds a path lookup map and a leaf total.
 * rescan() later sizes each result on a thread pool of DexOptTask workers. scanItem, scanPathIn
 * and the breadth-first scanDirectory do the sizing, reuse folderCache records and report sized
 * items to the listener. setScanParams must run before scan(), and scan() before rescan(), because
 * they supply pathList, rootDirs, ignoreList and results.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;

public class TrashScanner3 extends AbstractTaskConfig {
	private static final String TAG = TrashScanner3.class.getSimpleName();
	/**
	 * 默认扫描条目。
	 */
	private List<RootSizeLimit> filters;
	/**
	 * 需要扫描的路径的集合。
	 */
	private ArrayList<String> pathList;
	/**
	 * 扫描出的结果。
	 */
	public ArrayList<TrashItem> results;
	// Counted from the pool threads that scan entries side by side.
	private final AtomicInteger processedCount = new AtomicInteger();
	/**
	 * Denominator for progress notifications, set by countResults to the number of leaf entries;
	 * it stays 0 until scan() completes without cancellation.
	 */
	private int totalCount;
	private final PackageManager packageManager;
	/**
	 * Optional per-directory record store keyed by lower-cased absolute path; when null,
	 * scanDirectory lists every directory and writes no records.
	 */
	private DexOptCache folderCache;
	/**
	 * These flags are recomputed from fileTypes at the start of every scan(); scan() filters on
	 * three of them, and scanDirectory and scanPaths read the rest.
	 */
	private boolean cacheEnabled;
	private boolean tempEnabled;
	private boolean residualEnabled;
	private boolean largeFileEnabled;
	private boolean apkEnabled;
	private boolean emptyDirEnabled;
	/**
	 * Paths already present in results, used by scanPaths to drop duplicate rule entries; nothing
	 * here clears it, so it grows across repeated scans on one instance.
	 */
	private List<String> resultPaths;
	/**
	 * Relative paths that scanPathIn scans only when TrashScanner.hasJournal returns false for the
	 * item.
	 */
	private List<String> systemPaths;
	private List<String> ignoreList;
	/** 数据库实体。*/
	private TrashDatabase2 cacheDb;
	/** 缓存的白名单文件信息。*/
	private final ConfigStore exclusions;
	/** 待扫描的根路径。*/
	private List<String> rootDirs;
	/**
	 * Lower-cased path to CacheEntry map, replaced as a whole by each buildEntryMap call.
	 */
	public HashMap<String, CacheEntry> entries;
	/** 扫描删除逻辑。*/
	private JunkScanner fileFilter;
	/** 遍历时最多处理的目录数目。*/
	private static final int MAX_SCAN_COUNT = 2000;
	private static final String[] IMAGE_EXTENSIONS = {"jpeg", "jpg", "png", "raw"};
	/** 子条目超过此数目时使用预估大小。*/
	private static final int MAX_DIR_PROCESS_NUM = 50;

	/**
	 * 构造函数。
	 * @param context
	 */
	public TrashScanner3(Context context) {
		super(context);
		packageManager = this.context.getPackageManager();
		systemPaths = ConfigProvider.getInstance().getSkipPaths();
		resultPaths = new ArrayList<String>();

		this.filters = null;
		this.pathList = null;
		this.results = null;
		this.processedCount.set(0);
		this.totalCount = 0;

		this.folderCache = null;
		this.cacheEnabled = false;
		this.tempEnabled = false;
		this.residualEnabled = false;
		this.largeFileEnabled = false;
		this.apkEnabled = false;
		this.emptyDirEnabled = false;
		this.fileFilter = null;
		this.exclusions = ConfigStore.getInstance(this.context);
	}

	public void setFolderCache(DexOptCache folderCache) {
		this.folderCache = folderCache;
	}

	public List<String> getResultPaths() {
		return resultPaths;
	}

	/**
	 * The lists are kept by reference, and rootDirList is edited in place: every package name that
	 * is not installed is removed from the caller's list.
	 */
	public void setScanParams(List<RootSizeLimit> filters, ArrayList<String> pathList, List<String> configList, List<String> rootDirList) {
		this.filters = filters;
		this.pathList = pathList;
		this.ignoreList = configList;
		this.rootDirs = rootDirList;

		if (rootDirList != null) {
			Iterator<String> it = rootDirList.iterator();

			while (it.hasNext()) {
				String rootDir = it.next();

				if (!DexScanUtils.isPackageInstalled(context, rootDir)) {
					it.remove();
				}
			}
		}
	}

	public void setFileFilter(JunkScanner fileFilter) {
		this.fileFilter = fileFilter;
	}

	/**
	 * 扫描。
	 */
	public void scan() {
		// The mode numbers are passed to DexOptimizeTask.containsMode as they stand; changing
		// fileTypes between scans takes effect on the next call.
		cacheEnabled = DexOptimizeTask.containsMode(fileTypes, 32);
		tempEnabled = DexOptimizeTask.containsMode(fileTypes, 33);
		residualEnabled = DexOptimizeTask.containsMode(fileTypes, 323);
		largeFileEnabled = DexOptimizeTask.containsMode(fileTypes, 35);
		apkEnabled = DexOptimizeTask.containsMode(fileTypes, 34);
		emptyDirEnabled = DexOptimizeTask.containsMode(fileTypes, 36);

		results = new ArrayList<TrashItem>();
		scanPaths(pathList, results);

		// On cancellation, results keeps the unfiltered scanPaths output and totalCount keeps its
		// old value.
		if (!isCancelled()) {
			TrashItem item;
			TrashItem filteredItem;
			ArrayList<TrashItem> realResults = new ArrayList<TrashItem>();

			// Order per item: type gate, then the exclusion store (which may trim sub-items), then
			// the mode filter; both filters replace item.subItems in place rather than copying the
			// item.
			for (TrashItem i : results) {
				if (321 == i.type && !cacheEnabled) {
					continue;
				}

				if (323 == i.type && !residualEnabled) {
					continue;
				}

				if (33 == i.type && !tempEnabled) {
					continue;
				}

				filteredItem = filterExcluded(exclusions, i);

				if (null == filteredItem) {
					continue;
				}

				item = filterByType(filteredItem, mode);

				if (null != item) {
					realResults.add(item);
				}
			}

			results = realResults;
			// The entry map is built from the filtered results, before the later item filtering
			// and count propagation.
			buildEntryMap(results);
			// After the map is built, results are merged through TrashScanner, counts are
			// propagated, and totalCount is refreshed for later progress reports.
			results = new TrashScanner(context).mergeResults(results);
			TrashScanner.propagateCount(results);
			countResults();
		}
	}

	/**
	 * 根据Mode,决定是否保留item。
	 * @param item item
	 * @param mode mode
	 * @return 如果返回不为null, 则保留。
	 */
	private TrashItem filterByType(TrashItem item, int mode) {
		// Modes 11 and 14 keep everything, 12 keeps checked entries, 13 keeps unchecked ones, and
		// any other mode drops every item. A parent with sub-items is always returned, even when
		// none survive; for example, mode 12 with three unchecked sub-items yields the parent with
		// an empty list.
		if (11 == mode || 14 == mode) {
			return item;
		} else if (12 == mode) {
			if (item.subItems == null || item.subItems.size() == 0) {
				return item.checked ? item : null;
			} else {
				ArrayList<TrashItem> subItems = new ArrayList<TrashItem>();

				for (TrashItem sub: item.subItems) {
					if (sub.checked) {
						subItems.add(sub);
					}
				}

				item.subItems = subItems;
				return item;
			}
		} else if (13 == mode) {
			if (item.subItems == null || item.subItems.size() == 0) {
				return item.checked ? null : item;
			} else {
				ArrayList<TrashItem> subItems = new ArrayList<TrashItem>();

				for (TrashItem sub: item.subItems) {
					if (!sub.checked) {
						subItems.add(sub);
					}
				}

				item.subItems = subItems;
				return item;
			}
		} else {
			return null;
		}
	}

	/**
	 * 根据白名单,过滤垃圾条目。
	 * @param exclusions 白名单文件。
	 * @param item 垃圾条目。
	 * @return 如果返回不为null, 则保留。
	 */
	public static TrashItem filterExcluded(ConfigStore exclusions, TrashItem item) {
		// An ignored parent path drops the whole item. Otherwise ignored sub-items are removed,
		// and the item is dropped only if all of them were ignored; a leaf whose path is not
		// ignored is kept unchanged.
		if (exclusions.isIgnored(item.path)) {
			return null;
		} else if (item.subItems == null || item.subItems.size() <= 0) {
			return item;
		} else {
			ArrayList<TrashItem> subItems = new ArrayList<TrashItem>();

			for (TrashItem sub: item.subItems) {
				if (!exclusions.isIgnored(sub.path)) {
					subItems.add(sub);
				}
			}

			if (subItems.isEmpty()) {
				return null;
			} else {
				item.subItems = subItems;
				return item;
			}
		}
	}

	/**
	 * 扫描指定的路径。
	 * @param pathList 基本路径。
	 * @param results 扫描结果。
	 */
	public void scanPaths(ArrayList<String> pathList, ArrayList<TrashItem> results) {
		long start = System.currentTimeMillis();
		RuleConfigLoader otherChecker;
		otherChecker = new RuleConfigLoader(context, 1);
		otherChecker.fileNames = this.ignoreList;
		// cacheDb lives only between here and the finally block, so cancel() can flag it only
		// while this method runs, and scanByRules/mergeResults need it to be non-null.
		cacheDb = new TrashDatabase2(context);

		try {
			for (String rootDir: this.rootDirs) {
				List<TrashItem> cacheItems;
				// Fetches the stored entries for one installed root package with mode 1; roots
				// without entries are skipped.
				cacheItems = cacheDb.getTrashListByPath(rootDir, 1);

				if (cacheItems == null) {
					continue;
				}

				String filePath;
				String packageName;
				String itemPath;
				List<TrashItem> subItems;

				for (TrashItem item: cacheItems) {
					// A return here still passes through the finally block, so the database is
					// closed on cancellation.
					if (isCancelled()) {
						return;
					}

					// Type 323 entries are added as stored, with no installation check or sub-item
					// lookup.
					if (323 == item.type) {
						results.add(item);
					} else {
						boolean installed = false;
						filePath = null;
						packageName = null;
						// Lower-casing with Locale.US keeps the result independent of the device's
						// locale-specific case rules.
						itemPath = item.path.toLowerCase(Locale.US);

						// Entries with count 10 skip the installation check entirely, so the test
						// below always sends them to the type 321 branch.
						if (10 != item.count) {
							// 没有关联路径的条目直接跳过。
							if (item.extraPaths == null) {
								continue;
							}

							// The first extra path that is an installed package becomes the item's
							// package, and its label becomes the item name.
							for (String extraPath: item.extraPaths) {
								installed = DexScanUtils.isPackageInstalled(context, extraPath);

								if (installed) {
									filePath = extraPath;
									packageName = extraPath;
									item.name = AppLabelUtils.getAppLabel(packageName, packageManager);
									item.packageName = packageName;
									break;
								}
							}

							// As a fallback, a rule file matching itemPath counts as installed,
							// and its path is appended to extraPaths.
							if (!installed) {
								filePath = otherChecker.findFileByPattern(itemPath);

								if (filePath != null) {
									installed = true;

									if (item.extraPaths != null) {
										item.extraPaths.add(filePath);
									}
								}
							}
						}

						// Uninstalled branch: the item and every sub-item become type 33, stored
						// details are merged with rule results, and addUninstalledOther produces
						// the final list. If nothing is found, the first extra path serves as the
						// package name.
						if (!installed && 10 != item.count) {
							item.type = 33;
							subItems = cacheDb.getUninstalledTrashDetails(item, filePath, pathList, otherChecker, 1);
							subItems = scanByRules(pathList, otherChecker, item, filePath, itemPath, subItems);

							if (subItems != null) {
								for (TrashItem sub: subItems) {
									sub.type = 33;
								}

								item.subItems = cacheDb.addUninstalledOther(item, pathList, subItems, 1);
							} else if (TextUtils.isEmpty(item.packageName) && item.extraPaths != null && item.extraPaths.size() > 0) {
								item.packageName = item.extraPaths.get(0);
							}

							results.add(item);
						} else {
							// Installed branch: the item and its sub-items become type 321, using
							// the data directory found above as filePath.
							item.type = 321;
							subItems = cacheDb.getTrashDetails(item, filePath, pathList, otherChecker, 1);
							subItems = scanByRules(pathList, otherChecker, item, filePath, itemPath, subItems);

							if (subItems != null) {
								for (TrashItem sub: subItems) {
									sub.type = 321;
								}

								item.subItems = subItems;
							}

							results.add(item);
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// Any exception stops the remaining roots but keeps the items already added; the
			// database is closed on every exit.
			cacheDb.close();
			cacheDb = null;
		}

		if (emptyDirEnabled) {
			new TrashScanner2(context, null).addSystemLogItems(results, pathList, 1);
		}

		// Recorded before the rule-based entries are added, so that those entries can be checked
		// against the database-derived paths.
		collectResultPaths(results);

		if (!isCancelled()) {
			List<TrashItem> otherAppData;
			// Rule entries already present by path are skipped; new ones are recorded too, so a
			// repeat within this list is also dropped.
			otherAppData = otherChecker.findExistingEntries(pathList);

			if (otherAppData != null) {
				for (TrashItem item: otherAppData) {
					if (isCancelled()) {
						return;
					}

					if (!resultPaths.contains(item.path)) {
						resultPaths.add(item.path);
						TrashDatabase2.normalizeItem(item);
						results.add(item);
					}
				}
			}

			// The shared rule singleton is cleared only when the scan was not cancelled.
			TrashPathRules.getInstance().clear();

			if (DebugConfig.enabled) {
				DebugConfig.dump(context);
			}
		}
	}

	/**
	 * 合并规则文件中的内容。
	 * @param pathList 路径基本名集合。
	 * @param otherChecker 其他检测逻辑。
	 * @param item 当前垃圾条目。
	 * @param filePath 缓存有效的数据目录。
	 * @param itemPath 垃圾原始目录。
	 * @param subItems 已有的子条目。
	 * @return 合并后的子条目，subItems 为 null 时是规则找到的条目。
	 */
	public List<TrashItem> scanByRules(ArrayList<String> pathList, RuleConfigLoader otherChecker, TrashItem item, String filePath, String itemPath, List<TrashItem> subItems) {
		// Merges three rule sources in this order: formatted rules, sub-rule files, then glob rule
		// files. Each added list is first filled through cacheDb, and the result is appended to
		// whatever list came before.
		subItems = mergeResults(item, filePath, subItems, otherChecker.buildFormattedRules(itemPath, item));
		subItems = mergeResults(item, filePath, subItems, otherChecker.findSubRuleFiles(itemPath, pathList, item));
		return mergeResults(item, filePath, subItems, otherChecker.findGlobRuleFiles(itemPath, pathList, item));
	}

	/**
	 * Items with sub-items are sized per sub-item, and their totals replace the parent's; items
	 * without sub-items are scanned at their own path. Each sized entry advances the shared atomic
	 * progress counter.
	 */
	public void scanItem(ArrayList<String> pathList, TrashItem item) {
		List<TrashItem> subItems = item.subItems;
		boolean found;

		if (subItems != null && subItems.size() > 0) {
			ArrayList<TrashItem> snapshot = new ArrayList<TrashItem>(subItems);
			long modifiedTime = 0;
			long size = 0;
			List<TrashItem> expiredItems = null;

			for (TrashItem subItem: snapshot) {
				if (isCancelled()) {
					break;
				}

				// An entry with an expiry is split in two. The original gets inDate=true, so
				// scanDirectory counts only files modified within expireDays. The checked copy, of
				// kind 2 with the days appended to its name, counts only older files. For example,
				// with 7 days the cut-off is 604,800,000 ms before the scan time.
				if (subItem.expireDays > 0) {
					TrashItem expiredItem = subItem.copy();

					expiredItem.checked = true;
					expiredItem.kind = 2;
					expiredItem.inDate = false;
					subItem.inDate = true;
					expiredItem.name = expiredItem.name + "[[[" + expiredItem.expireDays + "]]]";

					if (expiredItems == null) {
						expiredItems = new ArrayList<TrashItem>(3);
					}

					expiredItems.add(expiredItem);
				}

				scanItemPaths(subItem, pathList, item);
				modifiedTime += subItem.modifiedTime;
				size += subItem.size;
				notifyItem(processedCount.incrementAndGet(), totalCount, item.name);
			}

			if (expiredItems != null) {
				for (TrashItem expiredItem: expiredItems) {
					if (isCancelled()) {
						break;
					}

					scanItemPaths(expiredItem, pathList, item);

					// A copy is kept only when older files were found, which keeps empty expired
					// halves out of the list.
					if (expiredItem.size > 0) {
						modifiedTime += expiredItem.modifiedTime;
						size += expiredItem.size;
						subItems.add(expiredItem);
					}
				}
			}

			item.modifiedTime = modifiedTime;
			item.size = size;
			// found stays false on this branch, so the kind-2 marking below applies only to items
			// without sub-items.
			found = false;
		} else {
			found = scanPathIn(item.path, pathList, item);
			notifyItem(processedCount.incrementAndGet(), totalCount, item.name);
		}

		// An existing but empty leaf directory is marked kind 2, except for the path
		// "autonavidata60".
		if (found && item.size == 0 && item.path != null && !item.path.equals("autonavidata60")) {
			item.kind = 2;
		}

		// Type 368 items are reported only when non-empty, without any sub-item trimming.
		if (368 == item.type) {
			if (item.size > 0) {
				notifyResult(item);
			}
		} else {
			// 从后往前找到第一个置后的节点,未扫描到时将其删除。
			if (item.type == 33 && item.subItems != null && item.subItems.size() > 0) {
				for (int i = item.subItems.size() - 1; i >= 0; i--) {
					TrashItem node = item.subItems.get(i);
					if (node.moveToEnd) {
						if (!node.scanned) {
							item.subItems.remove(i);
						}
						break;
					}
				}

			}

			// For other types with sub-items, zero-size sub-items are removed from the back so
			// that the remaining indices stay valid, and the parent is reported only if some
			// remain.
			if (item.size != 0) {
				if (subItems == null || item.type == 33) {
					notifyResult(item);
				} else {
					for (int i = subItems.size() - 1; i >= 0; i--) {

						// 删除大小为0的子条目。
						try {
							TrashItem subItem = subItems.get(i);
							long subItemSize = subItem.size;
							if (subItemSize == 0) {
								subItems.remove(subItem);
							}
						} catch (Exception e) {
						}
					}

					if (subItems.size() > 0) {
						notifyResult(item);
					}
				}
			} else if (item.type == 33) {
					if (item.size == 0) {
						item.size = 4096;
					}
				notifyResult(item);
			}
		}
	}

	/**
	 * 扫描自身的路径。
	 * @param item 垃圾条目。
	 * @param pathList 基本路径。
	 * @param parent    项目的父节点
	 * @return 自身路径不存在,返回false。
	 */
	private boolean scanItemPaths(TrashItem item, ArrayList<String> pathList, TrashItem parent) {
		// Sizes from every file path accumulate in the item through scanPathIn, but the returned
		// flag reflects only the last path. For example, if the first path exists and the last
		// does not, the method returns false.
		boolean found = false;

		if (item.filePaths != null) {
			for (String filePath : item.filePaths) {
				found = scanPathIn(filePath, pathList, item);
			}
		} else {
			found = scanPathIn(item.path, pathList, item);
		}

		// A found but empty type 33 entry is given 4096 bytes and kind 2, so it is not treated as
		// empty later.
		if (found && item.type == 33 && item.size == 0 && item.path != null) {
			item.kind = 2;
			item.size = 4096;
		}

		return found;
	}

	/**
	 * 将新的扫描结果合并到原有的列表中。
	 * @param item	垃圾条目。
	 * @param validPath	有效垃圾路径。
	 * @param original	原扫描结果。
	 * @param added	新增加的扫描结果。
	 * @return 合并的新集合。
	 */
	private List<TrashItem> mergeResults(TrashItem item, String validPath, List<TrashItem> original, List<TrashItem> added) {
		// Each added sub-item is filled against the parent and the valid path first. On
		// cancellation, original is returned without the additions; otherwise the additions are
		// appended to original in place.
		if (added != null) {
			for (TrashItem subItem: added) {
				if (isCancelled()) {
					return original;
				}

				cacheDb.fillItem(item, subItem, validPath, subItem.pkg);
			}

			if (original == null) {
				// When original is null the added list is returned.
				return added;
			} else {
				original.addAll(added);
				return original;
			}
		} else {
			return original;
		}
	}

	/**
	 * 多线程扫描。
	 * @param pathList 基本路径。
	 * @param results 扫描结果。
	 */
	public void scanInThreads(ArrayList<String> pathList, ArrayList<TrashItem> results) {
		// The pool has one thread per CPU and one task per result. awaitTermination waits at most
		// 600 s and does not stop tasks still running; folder records are saved afterwards even if
		// some tasks are still running.
		int coreCount = DexScanUtils.getCpuCount();
		ExecutorService executor = Executors.newFixedThreadPool(coreCount);

		for (TrashItem item: results) {
			executor.execute(new DexOptTask(this, pathList, item));
		}

		executor.shutdown();
		try {
			executor.awaitTermination(600L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		if (folderCache != null) {
			folderCache.saveEntries();
		}
	}

	/**
	 * 重新扫描。
	 */
	public void rescan() {
		// Needs pathList from setScanParams and results from a finished scan().
		if (pathList == null || pathList.size() < 1) {
			return;
		} else {
			scanInThreads(pathList, results);
		}
	}

	/**
	 * 计算结果集的总数目。
	 */
	public int countResults() {
		// Counts leaves. For example, results holding one leaf and one item with 3 sub-items give
		// 4.
		int count = 0;

		for (TrashItem item: results) {
			if (item.subItems == null || item.subItems.size() == 0) {
				++count;
			} else {
				count += item.subItems.size();
			}
		}

		totalCount = count;
		return count;
	}

	/**
	 * 收集结果数据。
	 * @param results
	 */
	private void collectResultPaths(ArrayList<TrashItem> results) {
		// For each sub-item, its filePaths are used when present and its path otherwise; empty
		// strings are skipped and duplicates are not checked here.
		for (TrashItem result: results) {
			if (result.subItems == null || result.subItems.size() <= 0) {
				if (!TextUtils.isEmpty(result.path)) {
					resultPaths.add(result.path);
				}
			} else {
				for (TrashItem node: result.subItems) {
					if (node.filePaths != null) {
						for (String subPath: node.filePaths) {
							if (!TextUtils.isEmpty(subPath)) {
								resultPaths.add(subPath);
							}
						}
					} else {
						if (!TextUtils.isEmpty(node.path)) {
							resultPaths.add(node.path);
						}
					}
				}
			}
		}
	}

	/**
	 * 通过listener, 返回扫描结果。
	 * @param item 扫描结果。
	 */
	private void notifyResult(TrashItem item) {
		if (isCancelled() || listener == null) {
			return;
		}

		listener.onItemResult(item);
	}

	/**
	 * 扫描指定路径的不同根目录。
	 * @param relativePath 相对路径。
	 * @param pathList 基本路径集合。
	 * @param item 垃圾条目。
	 * @return false表示不存在。
	 */
	public boolean scanPathIn(String relativePath, List<String> pathList, TrashItem item) {
		// Cache detection applies only to items whose kind is 0 on entry.
		boolean effectiveCache = (item.kind == 0);
		boolean found = false;
		long modifiedTime = 0;
		long size = 0;

		// A system path is scanned only when hasJournal returns false; every other path is scanned
		// unconditionally.
		if (systemPaths.contains(relativePath) ? !new TrashScanner(context).hasJournal(item, pathList) : true) {
			for (String basePath: pathList) {
				if (isCancelled()) {
					break;
				}

				// The relative path is tried under each base path; a base where it is not a
				// directory is ignored, so found is true only if at least one base holds it.
				final File dir = new File(basePath + File.separator + relativePath);

				if (dir.isDirectory()) {
					// 对目录进行扫描。
					ScanOptions options = scanDirectory(dir, effectiveCache, basePath.length(), item);

					// The first directory whose scan reports checkModified moves kind from 0 to 1
					// and stores scanDepth in flags if flags is unset; effectiveCache is then
					// turned off for the later bases. item.hidden is overwritten by each
					// directory, so the last one wins.
					if (effectiveCache && options.checkModified) {
						item.kind = 1;

						if (item.flags == 0) {
							item.flags = options.scanDepth;
						}
					}

					item.hidden = options.checkModified;
					// From scanDirectory, tolerance holds the entry tally and timestamp holds the
					// byte total, so they feed modifiedTime and size respectively.
					modifiedTime += options.tolerance;
					size += options.timestamp;
					found = true;

					if (item.kind == 2 && options.skipEmpty) {
						item.kind = 1;
					}

					if (effectiveCache) {
						effectiveCache = !options.checkModified;
					}
				}
			}
		}

		// Totals are added to the item's existing values rather than replacing them, so scanning
		// the same item twice doubles them.
		if (found) {
			item.modifiedTime += modifiedTime;
			item.size += size;
		}

		return found;
	}

	/**
	 * 按层次遍历扫描目录。
	 * @param dir 缓存目录。
	 * @param effectiveCache 是否检测有效缓存。
	 */
	public ScanOptions scanDirectory(File dir, boolean effectiveCache, int basePathLength, TrashItem item) {
		// Breadth-first walk starting at depth 1 and queuing subdirectories up to depth 20. It
		// stops after 2000 polled directories (cache hits included) or on cancellation, and
		// returns whatever has been summed so far.
		ScanOptions result = new ScanOptions();

		int type = 0;
		int imageCount = 0;

		boolean importantVaild = true;
		long currentMills = 0;
		long intervalMills = 0;
		boolean useInterval = false;
		boolean skipScan = false;
		boolean excludeFound = false;

		if (item.expireDays > 0) {
			useInterval = true;
			importantVaild = item.inDate;
			currentMills = System.currentTimeMillis();
			// Expiry window in milliseconds: 86,400,000 per day times expireDays.
			intervalMills = 86400000L * item.expireDays;
		}

		List<DirEntry> dbFiles;
		// Precondition: dir's absolute path starts with a base path of basePathLength characters.
		final String basePath = dir.getAbsolutePath().substring(0, basePathLength);
		final String basePathLower = basePath.toLowerCase(Locale.US);
		// Files are counted only while the value loadEntriesWithTimes writes into totalSize stays
		// at or below this per-base limit from filters.
		final long MAX_CACHY_FILE_SIZE = TrashScanner.findSize(filters, basePath);
		// 使用层次遍历。
		LinkedList<DexFileEntry> nextFiles = new LinkedList<DexFileEntry>();
		nextFiles.offer(new DexFileEntry(dir, 1));
		List<String> iconDirs = null;

		// 添加受保护的路径。
		if (item.dirFiles != null && item.dirFiles.size() > 0) {
			iconDirs = new ArrayList<String>();

			for (String dirName: item.dirFiles) {
				File current = new File(basePath + File.separator + dirName);

				if (current.isDirectory()) {
					iconDirs.add(dirName);
				}
			}
		}

		// One-element arrays act as out-parameters that loadEntriesWithTimes fills for each
		// directory.
		long[] totalSize = new long[1];
		long[] timestamp = new long[1];
		long elapsed = 0;
		long count = 0;
		long tolerance = 0;

		while (!nextFiles.isEmpty()) {
			++elapsed;

			if (elapsed > MAX_SCAN_COUNT || isCancelled()) {
				break;
			}

			DexFileEntry entry = nextFiles.poll();

			// 读取目录的缓存记录。
			if (folderCache != null) {
				FolderCacheEntry entryInfo = folderCache.getEntry(entry.file.getAbsolutePath().toLowerCase(Locale.US));

				if (entryInfo != null) {
					File dbFile = new File(entryInfo.path);

					// A record is reused only when the directory still exists with the same
					// modification time; its stored values are added, and its children are not
					// walked. On a mismatch the record is removed and the directory is listed
					// again.
					if (dbFile.isDirectory() && dbFile.lastModified() == entryInfo.modifiedTime) {
						tolerance += entryInfo.size;
						count += entryInfo.scanTime;

						if (type == 0 && entryInfo.type != 0) {
							type = entryInfo.type;
						}

						if (!skipScan && entryInfo.valid) {
							skipScan = entryInfo.valid;
						}

						continue;
					} else {
						// 如果记录与实际不符合。
						folderCache.removeEntry(entry.file.getAbsolutePath().toLowerCase(Locale.US));
					}
				}
			}

			totalSize[0] = 0;
			timestamp[0] = 0;
			long now = System.currentTimeMillis();
			dbFiles = TrashDatabaseReader.loadEntriesWithTimes(entry.file.getAbsolutePath(), 10000, totalSize, timestamp);

			// 无法读取目录时计数后跳过。
			if (dbFiles == null) {
				++tolerance;
				continue;
			}

			String dbRootPath = entry.file.getAbsolutePath();
			int subCount = dbFiles.size();

			// 数据库记录为空,代表其下无文件。
			if (subCount == 0) {
				++tolerance;
				continue;
			} else if (subCount > MAX_DIR_PROCESS_NUM && !item.moveToEnd) {
				String subPath = entry.file.getAbsolutePath().substring(basePathLength + 1);
				now = System.currentTimeMillis();
				long realSize = TrashScanner.getSizeForPath(subPath);
				long gap = System.currentTimeMillis() - now;

				if (realSize >= 0) {
					long fileTime = (int) timestamp[0] * realSize;
					count += fileTime + totalSize[0];
					++tolerance;
					continue;
				}
			}

			// 检测当前目录的所有子条目。
			boolean parentAdded = false;
			boolean apkFlagFound = false;
			long subFileCount = 0;
			long subFileSizeCount = 0;

			for (DirEntry dbFile: dbFiles) {
				if (isCancelled()) {
					return result;
				}

				String subDbName = dbRootPath + File.separator + dbFile.path;
				File realFile = new File(subDbName);
				String key = subDbName.toLowerCase();
				String parentKey = entry.file.getAbsolutePath().toLowerCase();

				if (dbFile.isDirectory()) {
					boolean hasParent = false;
					boolean hasSubDir = false;
					if (iconDirs != null) {
						for (String iconDir: iconDirs) {
							String path = basePathLower + File.separator + iconDir;

							// An exact match with a protected directory stops descent into it; a
							// mere string-prefix match marks an ancestor, which is still walked
							// but not recorded as an exclude.
							if (path.equals(key)) {
								hasParent = true;
								break;
							} else if (path.startsWith(key)) {
								hasSubDir = true;
							}
						}
					}

					// For items moved to the end, each queued subdirectory that does not lead to a
					// protected one is recorded in excludes and marks the item scanned.
					if (entry.priority < 20 && !hasParent) {
						nextFiles.offer(new DexFileEntry(realFile, entry.priority + 1));
						if (item.moveToEnd && !hasSubDir) {
							excludeFound = true;
							if (!item.scanned) {
								item.scanned = true;
							}
							if (item.excludes == null) {
								item.excludes = new ArrayList<String>();
							}
							item.excludes.add(key);
						}
					}
				} else if (dbFile.isFile() && totalSize[0] <= MAX_CACHY_FILE_SIZE) {
					boolean matchDate = true;

					if (item.moveToEnd) {
						if (!item.scanned) {
							item.scanned = true;
						}

						excludeFound = true;

						// The first counted file of a directory adds that directory to excludes
						// once.
						if (!parentAdded) {
							parentAdded = true;

							if (item.excludes == null) {
								item.excludes = new ArrayList<String>();
							}

							if (!item.excludes.contains(parentKey)) {
								item.excludes.add(parentKey);
							}
						}
					}

					if (useInterval) {
						long interval = Math.abs(currentMills - dbFile.modified);

						// 时间相差足够大。
						if (interval > intervalMills) {
							matchDate = false;
						}

						// Skips files on the wrong side of the cut-off: in-date items keep recent
						// files and their copies keep older ones.
						if ((importantVaild && !matchDate) || (!importantVaild && matchDate)) {
							continue;
						}
					}

					long fileSize = dbFile.size;

					// The first file over its class threshold fixes the type and stops further
					// classification: class 0 over 60 KiB gives type 3, class 1 over 512 KiB gives
					// type 1, and class 2 over 1 MiB gives type 2. For example, a 700 KiB class-1
					// file gives type 1.
					if (effectiveCache && !skipScan) {
						switch (ExtensionType.classify(dbFile.path)) {
							case 0:

								if (fileSize > 60 * 1024) {
									skipScan = true;
									type = 3;
								}

								break;

							case 1:
								if (fileSize > 512 * 1024) {
									skipScan = true;
									type = 1;
								}

								break;

							case 2:
								if (fileSize > 1024 * 1024) {
									skipScan = true;
									type = 2;
								}

								break;

							default:
								break;
						}
					}

					if (isLargeImage(dbFile.path, fileSize)) {
						++imageCount;
					}

					if (fileFilter != null) {
						// APK files go to relocateFile and are left out of the totals; files over
						// 10 MiB go there too but are still counted. apkFlagFound becomes true
						// once any call returns true and then stays true.
						if (apkEnabled && dbFile.path.toLowerCase(Locale.US).endsWith(".apk")) {
							boolean deleted = fileFilter.relocateFile(dbFile, dbRootPath, basePathLength, item);
							apkFlagFound = !apkFlagFound && !deleted ? false : true;
							continue;
						}

						if (largeFileEnabled && dbFile.size > 10 * 1024 * 1024) {
							boolean deleted = fileFilter.relocateFile(dbFile, dbRootPath, basePathLength, item);
							apkFlagFound = !apkFlagFound && !deleted ? false : true;
						}
					}

					count += fileSize;
					++tolerance;
					++subFileCount;
					subFileSizeCount += fileSize;
				}
			}

			item.skipScan = item.skipScan || apkFlagFound;

			// 将结果加入缓存。
			if (folderCache != null && !apkFlagFound && timestamp[0] == 0 && subCount > 20) {
				folderCache.putEntry(entry.file.getAbsolutePath().toLowerCase(Locale.US), subFileCount, subFileSizeCount, type, skipScan);
			}
		}

		// checkModified carries skipScan, tolerance carries the entry tally, timestamp carries the
		// byte total, and skipEmpty requires at least 20 large images.
		result.scanDepth = type;
		result.checkModified = skipScan;
		result.tolerance = tolerance;
		result.timestamp = count;
		result.skipEmpty = imageCount >= 20;

		// The base path is appended on every call that found excludes, so repeated scans can add
		// it again.
		if (item.moveToEnd && item.scanned && excludeFound) {
			if (item.subPaths == null) {
				item.subPaths = new ArrayList<String>();
			}
			item.subPaths.add(basePath);
		}

		return result;
	}

	/**
	 * 是否为超过400K图片。
	 * @param path 文件路径。
	 * @param size 文件大小。
	 * @return 是否为大图片。
	 */
	private boolean isLargeImage(String path, long size) {
		int point = path.lastIndexOf(".");

		// A dot at index 0, as in ".png", or a trailing dot means no usable extension.
		if (point <= 0 || point >= path.length() - 1) {
			return false;
		}

		point = point + 1;
		path = path.substring(point);
		boolean found = false;

		for (String ext: IMAGE_EXTENSIONS) {
			if (path.equalsIgnoreCase(ext)) {
				found = true;
				break;
			}
		}

		// Large means over 409,600 bytes; for example, "a.JPG" at 500,000 bytes qualifies, since
		// extensions match ignoring case.
		if (!found || size <= 400 * 1024) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void cancel() {
		// The database flag is set before the base cancellation so that database work in progress
		// can see it.
		if (cacheDb != null) {
			cacheDb.cancelled = true;
		}

		super.cancel();
	}

	/**
	 * 创建传入item对应的数据元素。
	 * @param items 垃圾条目集合。
	 */
	public void buildEntryMap(ArrayList<TrashItem> items) {
		// Entries from parseKeyValues form the base of the map, with the value used as the name;
		// result entries then overwrite keys that collide after Locale.US lower-casing. A database
		// failure leaves whatever was read before the error.
		HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
		TrashDatabase2 db = null;

		try {
			db = new TrashDatabase2(context);
			HashMap<String, String> keyValues = db.parseKeyValues();

			if (keyValues != null) {
				for (Map.Entry<String, String> entry: keyValues.entrySet()) {
					CacheEntry cacheEntry = new CacheEntry(entry.getKey(), entry.getValue(), entry.getKey(), null);
					entries.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
				}
			}
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}

		for (TrashItem result: items) {
			if (result.subItems == null || result.subItems.size() <= 0) {
				CacheEntry cacheEntry = new CacheEntry(result.path, result.name, result.path, result.packageName);
				entries.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
			} else {
				ArrayList<String> paths = new ArrayList<String>();

				for (TrashItem node: result.subItems) {
					String name = node.name;
					if (node.moveToEnd) {
						name = null;
					}
					// A wildcard sub-item path also maps each of its concrete file paths to the
					// same names.
					if (node.path.contains("*") && node.filePaths != null) {
						for (String filePath : node.filePaths) {
							CacheEntry cacheEntry = new CacheEntry(filePath, name, result.name, result.packageName);
							entries.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
							paths.add(node.path);
						}
					}

					CacheEntry cacheEntry = new CacheEntry(node.path, name, result.name, result.packageName);
					entries.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
					paths.add(node.path);
				}

				// The parent path gets its own entry, with null name and package, only when no
				// sub-item has exactly that path.
				if (!paths.contains(result.path)) {
					CacheEntry cacheEntry = new CacheEntry(result.path, null, result.name, null);
					entries.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
				}
			}
		}

		this.entries = entries;
	}

}

/*
 * Works out cleanup items for app data. hasJournal sizes an item by reading journal files under
 * each storage root. scanResiduals lists Android/data folders on each root and, for each installed
 * package found there, adds cache and files items unless paths already in the list cover them; it
 * then passes the new items to RuleConfigLoader.addCacheRules. mergeResults folds items sharing a
 * package name under one parent. The static helpers look up size limits and spread counts from
 * child to parent. The stored Context is used only for app labels and string resources.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TrashScanner {

	private static final String TAG = TrashScanner.class.getSimpleName();

	protected Context context;

	public TrashScanner(Context context) {
		this.context = context;
	}

	/**
	 * Check available modifications in the journal folder of the path specified
	 * 
	 * @param item
	 *            The file we want to know if exist a valid journal in their
	 *            folder
	 * @return True if exist, false if not
	 */
	public boolean hasJournal(TrashItem item, List<String> rootExtPaths) {
		// An item with no path, or one flagged moveToEnd, is never checked for journals.
		if (TextUtils.isEmpty(item.path) || item.moveToEnd){
			return false;
		}
		boolean hasJournal = false;
		boolean hasOriginalJournal = false;
		boolean hasApiJournal = false;
		// Search on all storages
		for (String path : rootExtPaths) {
			// Every storage root is checked, and a journal under any of them counts. Sizes and
			// counts add up across all of them.
			File journal = new File(path + File.separator + item.path);
			// The three journal locations below are read independently, so one folder can add up
			// to three journals' totals to the item.
			if (journal.exists()) {// was found the folder!
				hasJournal |= readJournal(journal.getPath() + File.separator + "journal", item);
				hasOriginalJournal |= readJournal(journal.getPath() + File.separator + "original" + File.separator + "journal",
							item);
				hasApiJournal |= readJournal(journal.getPath() + File.separator + "api" + File.separator + "journal",
							item);
			}
		}

		// hasJournal, hasOriginalJournal or hasApiJournal
		if (hasJournal || hasOriginalJournal || hasApiJournal) {
			return true;
		} else {
			// No more journal found
			return false;
		}

	}

	/**
	 * Read each line of the journal and found the file size and number of files
	 * 
	 * @param path
	 *            The location of the journal that will open to read
	 * @param item
	 *            The item that we will measure the items
	 * @return True if the journal exists, false if not
	 */
	private boolean readJournal(String path, TrashItem item) {
		// Sums the sizes on lines beginning with "CL" and adds the total to item.size, and adds
		// the number of such lines to item.modifiedTime.
		boolean read = false;
		long totalSize = 0;
		int numFiles = 0;
		BufferedReader reader = null;
		File publicJournal = new File(path);
		if (publicJournal.exists()) {
			try {
				reader = new BufferedReader(new FileReader(publicJournal), 1024);
				String line = null;
				while ((line = reader.readLine())!= null) {
					if (line.startsWith("CL")) {
						// The size is the text after the last space, so "CL key 4096" adds 4096
						// and one file. A line without a space is skipped.
						int index = line.lastIndexOf(" ");
						if (index != -1) {
							totalSize += Long.parseLong(line.substring(index + 1));
							numFiles++;
						}
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Exception ignored) {
				}
			}
			
			// These run whenever the file exists, even if a read or parse error stopped the loop
			// early. In that case only the lines before the error are counted, and checked is
			// still set.
			item.size += totalSize;
			item.modifiedTime +=numFiles;
			item.checked = true;
			
			read = true;
		} else {
			read = false;
		}

		return read;
	}

    /**
     * Finds filePath among installedApps by exact, case-sensitive comparison. Only the first match
     * is used, and its position becomes the item's source index.
     */
    private void scanDataDir(String filePath, String fullPath, List<String> installedApps, List<TrashItem> items, List<String> exclusions, int level) {
        int size = installedApps.size();
        for(int i = 0; i < size; ++i) {

            String packageName = installedApps.get(i);
            if(packageName.equals(filePath)) {
                addResidualEntry(buildDataPath(packageName, fullPath, "cache"), packageName, i, items, exclusions, level);
                addResidualEntry(buildDataPath(packageName, fullPath, "files"), packageName, i, items, exclusions, level);
                break;
            }
        }

    }

    /**
     * Adds one item for fullPath unless an exclusion overlaps it in either direction or items
     * already holds the same path, compared case-insensitively. A null fullPath, meaning the
     * folder was absent, adds nothing.
     */
    private void addResidualEntry(String fullPath  ,String packageName, int index, List<TrashItem> items, List<String> exclusions, int level ) {
        if (fullPath != null) {
            String fullPathLower = fullPath.toLowerCase(Locale.US);
            boolean skip = false;

            // Exclusions are lowercase relative paths. With exclusion "android/data/p", the path
            // "Android/data/p/cache" is skipped because it lies inside it; the exclusion
            // "android/data/p/cache/img" also skips it because it lies inside the path.
            Iterator<String> found = exclusions.iterator();
            String entry;

            while (found.hasNext()) {
                entry = found.next();
                if (fullPathLower.startsWith(entry)) {
                    skip = true;
                    break;
                }

                if (entry.startsWith(fullPathLower)) {
                    skip = true;
                    break;
                }
            }

            if (!skip) {
                boolean exists = false;
                Iterator<TrashItem> iter = items.iterator();
                TrashItem trashItem;
                while (iter.hasNext()) {
                    trashItem = iter.next();
                    if (trashItem.path.toLowerCase(Locale.US).equals(fullPath.toLowerCase(Locale.US))) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    trashItem = new TrashItem();
                    TrashMeta meta = new TrashMeta();
                    meta.src = 2;
                    meta.tid = level;
                    meta.len = 0;
                    meta.sid = -1;
                    meta.x = "checkIsInstallFolder";
                    trashItem.meta = meta;
                    // The position in installedApps is offset by 15000, so package index 3 gets
                    // sourceId 15003.
                    trashItem.sourceId = index + 15000;
                    trashItem.name = AppLabelUtils.getAppLabel(packageName, this.context.getPackageManager());
                    trashItem.path = fullPath;
                    trashItem.packageName = packageName;
                    trashItem.type = 321;
                    trashItem.kind = 1;
                    trashItem.rank = 1;
                    trashItem.checked = false;
                    // The package name is stored as the first extra path, and mergeResults and
                    // propagateCount read it from there when grouping.
                    trashItem.extraPaths = new ArrayList<String>(1);
                    trashItem.extraPaths.add(packageName);

                    items.add(trashItem);
                }
            }
        }
    }

    /**
     * Returns without changes when either list is null or there are no roots. Otherwise, every
     * item created here is appended to list after addCacheRules has been applied to each one.
     */
    public void scanResiduals (List<String> rootsPath, List<TrashItem> list, List<String> installedApps, int rank, RuleConfigLoader loader) {
		if (rootsPath == null || installedApps == null) {
			return;
		}
        if(rootsPath != null && rootsPath.size() == 0) {
            return;
        }

        ArrayList<String> userPaths = new ArrayList<String>();

        // Existing Android/data paths in list, including those of direct subitems, become the
        // exclusions that stop duplicates from being added.
        this.collectDataPaths(userPaths, list);

        List<TrashItem> newItems = new ArrayList<TrashItem>();

            for(String rootPath : rootsPath) {
                String androidDataPath = "android" + File.separator + "data";
                File dataDir = new File(rootPath + File.separator + androidDataPath);
                if (dataDir.exists()) {
                    List<DirEntry> entries = TrashDatabaseReader.loadEntries(dataDir.getAbsolutePath(), 2000);
                    if (entries != null) {
                        for (DirEntry ent: entries) {
                            if (ent.isDirectory()) {
                                scanDataDir(ent.path, rootPath, installedApps, newItems, userPaths, rank);
                            }
                        }
                    }
                }

            }


        if(newItems.size() > 0) {

            for(TrashItem item: newItems) {
                try {
                    // A failure in addCacheRules for one item is ignored, and that item is still
                    // added.
                    loader.addCacheRules(item, rootsPath);
                } catch(Exception e) {
                }
            }

            list.addAll(newItems);
        }

    }

    //保存app data/files和data/cache
    private void collectDataPaths(List<String> userPaths, List<TrashItem> list) {
        // Collects lowercased paths of items and their direct subitems that start with
        // android/data, to be used as prefix exclusions.
        String androidDataPath = "android" + File.separator + "data";

        for (TrashItem item:list){
            if( item.path!=null && item.path.toLowerCase(Locale.US).startsWith(androidDataPath) ){
                userPaths.add(item.path.toLowerCase(Locale.US));
            }
            if( item.subItems!=null && item.subItems.size()>0 ){
                for(TrashItem ti: item.subItems){
                    if( ti.path!=null && ti.path.toLowerCase(Locale.US).startsWith(androidDataPath) ){
                        userPaths.add(ti.path.toLowerCase(Locale.US));
                    }
                }
            }
        }
    }

    /**
     * Returns the root-relative path Android/data/packageName/childPath, or null if that folder
     * does not exist under rootPath.
     */
    public String buildDataPath (String packageName, String rootPath, String childPath) {
        String ent = "Android" + File.separator + "data" + File.separator + packageName + File.separator + childPath;
        File file = new File(rootPath + File.separator + ent);
        if( !file.exists() ){
            ent = null;
        }
        return ent;
    }

	// Merges entries that belong to the same package into one parent item
    public ArrayList<TrashItem> mergeResults (ArrayList<TrashItem> items) {
        // Builds a new list from items, taking entries from the last one to the first and emptying
        // items along the way. Each entry joins the first collected item with the same package
        // name (extraPaths[0] when packageName is empty) or is appended as a new entry. Null or
        // empty input is returned as is.
        if(items != null && items.size() != 0) {
            int size = items.size();
            ArrayList<TrashItem> newList = new ArrayList<TrashItem>();
            TrashItem trashItem;
            List<String> packagesList;
            String itemPackageName;
            TrashItem merged;

            String cacheSuffix = DexScanUtils.getStringResource(context, "trash_clear_trash_cache", "Cache");
            String deletedSuffix = DexScanUtils.getStringResource(context, "trash_clear_trash_uninstalled_cache", "Residual cach");

            for(int i = size - 1; i >= 0; --i) {
                trashItem = items.get(i);
                items.remove(i);
                packagesList = trashItem.extraPaths;
                itemPackageName = trashItem.packageName;
                if((TextUtils.isEmpty(itemPackageName)) &&  (packagesList != null) && (!packagesList.isEmpty())) {
                    itemPackageName = packagesList.get(0);
                }

                if(itemPackageName != null) {
                    Iterator<TrashItem> found = newList.iterator();

                    TrashItem candidate;
                    String candidatePackage;
                    // Finds the first collected item whose package name, falling back to
                    // extraPaths[0], matches. merged is null when none does.
                    do {
                        // An empty package name never equals a candidate, so the loop runs to the
                        // end and merged comes out null. Such an item stays on its own.
                        if(!found.hasNext()) {
                            merged = null;
                            break;
                        }

                        candidate = found.next();

                        candidatePackage = candidate.packageName;
                        if((TextUtils.isEmpty(candidatePackage)) && (candidate.extraPaths != null) &&
                            (!candidate.extraPaths.isEmpty())) {
                            candidatePackage = candidate.extraPaths.get(0);
                        }
                        merged = candidate;
                    } while(TextUtils.isEmpty(itemPackageName) || !itemPackageName.equals(candidatePackage));

                    if(merged != null) {
                        // The first time an item becomes a parent, a copy of its own contents is
                        // added as its first child, renamed with one of the two suffixes when it
                        // carries the parent's name.
                        if((merged.subItems == null) || ((merged.subItems != null) && (merged.subItems.size() == 0))) {
                            TrashItem firstChild = merged.copy();
                            if(merged.subItems == null) {
                                merged.subItems = new ArrayList<TrashItem>(5);
                            }

                            if((firstChild.name != null) && (firstChild.name.equals(merged.name))) {
                                firstChild.name = 33 != firstChild.type ? cacheSuffix : deletedSuffix;
                            }

                            merged.subItems.add(firstChild);
                        }

                        // A merged item is a pure group, so its own path is cleared. The copy made
                        // above keeps the original path.
                        merged.path = null;
                        // An incoming item that already has children donates them directly;
                        // otherwise the item itself becomes a child.
                        if((trashItem.subItems != null) && (trashItem.subItems.size() > 0)) {
                            merged.subItems.addAll(trashItem.subItems);
                        } else {
                            if((trashItem.name != null) && (trashItem.name.equals(merged.name))) {
                                trashItem.name = 33 != trashItem.type ? cacheSuffix : deletedSuffix;
                            }

                            merged.subItems.add(trashItem);
                        }
                    } else {
                        newList.add(trashItem);
                    }
                } else {
                    newList.add(trashItem);
                }
            }

            items.clear();
            items = newList;
            return items;
        } else {
            return items;
        }
    }


    public static long getSizeForPath(String path) {
		long size = -1;
		Long len = ConfigProvider.getInstance().getSize(path);
		if (len != null) {
			return len;
		}
		if (path.startsWith("tencent/MicroMsg")) {
			String[] segs = path.split("\\/");
			if (segs.length == 4) {
				String genericPath = segs[0] + "/" + segs[1] + "/*/" + segs[3];
				len = ConfigProvider.getInstance().getSize(genericPath);
				if (len != null) {
					return len;
				}
			}
		}
		return size;
	}

	/**
	 * Returns defaultValue for any input Integer.valueOf rejects, including null. For example,
	 * "12" gives 12 and "x" gives defaultValue.
	 */
	public static int parseIntOr(String s, int defaultValue) {
		try {
			return Integer.valueOf(s);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Returns the size of the first limit whose path equals path ignoring case, after one trailing
	 * separator is removed. For example, "DCIM/" matches "dcim". With no match or a null argument
	 * the result is Long.MAX_VALUE.
	 */
	public static long findSize(List<RootSizeLimit> rootLimits, String path) {
		if (path != null && rootLimits != null) {
			if (path.endsWith(File.separator)) {
				path = path.substring(0, path.length() - 1);
			}
			for (RootSizeLimit limit : rootLimits) {
				if (limit.path.equalsIgnoreCase(path)) {
					return limit.size;
				}
			}
		}
		return Long.MAX_VALUE;
	}


    public static void propagateCount(List<TrashItem> items) {
            TrashItem parent;
            Iterator<TrashItem> iterator=items.iterator();
            while (iterator.hasNext()) {
                parent = iterator.next();
                if (parent != null && parent.subItems != null && !parent.subItems.isEmpty()) {
                    int pathCount = parent.count;
                    TrashItem child;
                    // Takes the positive count of the first child whose first extra path is the
                    // parent's package name. Otherwise parent.count is kept.
                    for (Iterator<TrashItem> childIterator = parent.subItems.iterator(); childIterator.hasNext(); ) {
                        child = childIterator.next();
                        if (child.extraPaths != null && !child.extraPaths.isEmpty() && child.extraPaths.get(0).equals(parent.packageName)) {
                            if (child.count > 0) {
                                pathCount = child.count;
                                break;
                            }
                        }
                    }
                    // When the chosen count is positive, the parent and every child get it. For
                    // example, a parent with count 0 and its own-package child at 5 leaves all of
                    // them at 5.
                    if (pathCount > 0) {
                        parent.count = pathCount;
                        for (Iterator<TrashItem> childIterator = parent.subItems.iterator(); childIterator.hasNext(); ) {
                            childIterator.next().count = pathCount;
                        }
                    }
                }
            }
    }
}

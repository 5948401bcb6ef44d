/*
 * Scans for leftovers of the given paths and cleans the items that stay checked. scanPaths reads
 * candidate items for each path from TrashDatabase2 and drops those still tied to another
 * installed package. It gathers target files from the database and three rule sources, filters and
 * scans them with JunkScanner2, and merges everything with TrashScanner. Finally it removes
 * whitelisted entries and preselects kind 2. cleanItems then walks every storage root, passes each
 * checked path to deleteMatching and reports progress through the inherited ScanListener methods.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrashScanTask extends AbstractTrashCleaner
{
    private List<TrashItem> results;
    private List<String> scanDirs;
    private List<String> cacheDirs = null;

    public TrashScanTask(final Context context) {
        super(context);
        logTag = TrashScanTask.class.getSimpleName();
        // Registers the context with the ConfigProvider singleton before any scan.
        ConfigProvider.getInstance().register(context);
    }

    public List<TrashItem> scanPaths(final List<String> paths) {
        if (paths == null || paths.size() <= 0) {
            // Returns the field as it stands: null before the first scan, otherwise the previous
            // result.
            return results;
        }
        scanDirs = CommonUtils.getStorageRoots(context);
        if (scanDirs == null) {
            return results;
        }
        results = new ArrayList<TrashItem>();
        TrashDatabase2 database = null;
        try {
            database = new TrashDatabase2(context);
            RuleConfigLoader ruleLoader = new RuleConfigLoader(context, -1);
            // Installed package names feed the rule loader as its fileNames list.
            cacheDirs = DexScanUtils.getInstalledPackageNames(context);
            ruleLoader.fileNames = cacheDirs;
            final ConfigStore excludeStore = ConfigStore.getInstance(context);
            for (final String path : paths) {
                final List<TrashItem> items = this.loadFilteredItems(path, database);
                if (items != null) {
                    for (final TrashItem item : items) {
                        final String itemPath = item.path.toLowerCase();
                        // Every database item and, further down, every target is tagged with type
                        // code 33, the same code cleanItems passes to deleteMatching.
                        item.type = 33;
                        // targets may be null. mergeResults then returns the added list, which
                        // becomes targets.
                        List<TrashItem> targets = database.getUninstalledTrashDetails(item, path, (ArrayList<String>)this.scanDirs, ruleLoader, -1);
                        final List<TrashItem> formattedRules = ruleLoader.buildFormattedRules(itemPath, item);
                        targets = this.mergeResults(database, item, path, targets, formattedRules);
                        final List<TrashItem> subRuleItems = ruleLoader.findSubRuleFiles(itemPath, this.scanDirs, item);
                        targets = this.mergeResults(database, item, path, targets, subRuleItems);
                        final List<TrashItem> globItems = ruleLoader.findGlobRuleFiles(itemPath, this.scanDirs, item);
                        targets = this.mergeResults(database, item, path, targets, globItems);
                        if (targets != null) {
                            for (final TrashItem target : targets) {
                                target.type = 33;
                            }
                            // The subItems set here replace whatever the item had, and only when
                            // some target was found.
                            final List<TrashItem> uninstalled = database.addUninstalledOther(item, (ArrayList<String>)this.scanDirs, targets, -1);
                            item.subItems = uninstalled;
                        }
                    }
                    final ArrayList<TrashItem> scanItems = new ArrayList<TrashItem>();
                    if (items != null) {
                        for (final TrashItem ruleItem : items) {
                            // Items that filterPath maps to null are dropped before the scan.
                            final TrashItem scanItem = JunkScanner2.filterPath(excludeStore, ruleItem);
                            if (scanItem == null) {
                                continue;
                            }
                            scanItems.add(scanItem);
                        }
                    }
                    final JunkScanner2 scanner = new JunkScanner2(context);
                    scanner.executeScan((ArrayList<String>)this.scanDirs, scanItems);
                    this.results.addAll(scanItems);
                }
            }
        } catch (Exception e) {
            // Any failure discards all progress and returns null; the finally block still closes
            // the database.
            return null;
        } finally {
            if (database != null) {
                database.close();
            }
        }
        final TrashScanner trashScanner = new TrashScanner(this.context);
        this.results = trashScanner.mergeResults((ArrayList<TrashItem>)this.results);
        final ConfigStore excludeStore2 = ConfigStore.getInstance(context);
        excludeStore2.reload();
        if (this.results != null && this.results.size() > 0) {
            String secondMd5 = "";
            // Walks backwards so that removing index i leaves the indices still to visit
            // unchanged.
            for (int i = this.results.size() - 1; i >= 0; --i) {
                final TrashItem result = this.results.get(i);
                if (TextUtils.isEmpty(secondMd5)) {
                    secondMd5 = result.name;
                }
                if (result.subItems != null) {
                    for (int j = result.subItems.size() - 1; j >= 0; --j) {
                        final TrashItem subItem = result.subItems.get(j);
                        if (excludeStore2.isWhiteListed(subItem)) {
                            result.subItems.remove(j);
                        }
                        else {
                            // Only kind 2 entries start checked; all others are left for the user
                            // to pick.
                            subItem.checked = (subItem.kind == 2);
                        }
                    }
                    // A parent whose children were all whitelisted is dropped even if it was not
                    // whitelisted itself.
                    if (result.subItems.size() == 0) {
                        this.results.remove(i);
                    }
                }
                else if (excludeStore2.isWhiteListed(result)) {
                    this.results.remove(i);
                }
                else {
                    result.checked = (result.kind == 2);
                }
            }
        }
        return results;
    }

    public void cleanItems(final List<TrashItem> items) {
        results = items;
        // Sets state to running, so a cancel issued before this call has no effect.
        this.begin();
        if (this.results != null) {
            this.scanDirs = CommonUtils.getStorageRoots(this.context);
            if (this.scanDirs == null) {
                this.notifyFinished(this.isCancelled() ? 0 : 1);
                return;
            }
            int scanned = 0;
            final int size = this.results.size();
            for (final TrashItem item : this.results) {
                ++scanned;
                for (final String dir : this.scanDirs) {
                    // Fired once per storage root, so the listener sees the same current and total
                    // values repeated for each root.
                    this.notifyItem(scanned, size, item);
                    List<String> exts;
                    if (item.subItems != null && item.subItems.size() != 0) {
                        for (final TrashItem subItem : item.subItems) {
                            if (!subItem.checked || subItem.path == null || subItem.path.length() <= 0) {
                                continue;
                            }
                            exts = null;
                            if (subItem.dirFiles != null) {
                                // Each directory gets its own list of the protected paths under
                                // it, lowercased as deleteMatching compares them.
                                exts = new ArrayList<String>();
                                for (final String name : subItem.dirFiles) {
                                    exts.add((dir + File.separator + name).toLowerCase());
                                }
                            }
                            // force is true and there is no time check. dir is passed as the
                            // watched path, so the recycler decides per root whether files are
                            // recycled or deleted.
                            this.deleteMatching(dir + File.separator + subItem.path, true, true, 0, false, 33, false, false, 0L, 0L, dir, exts);
                        }
                    }
                    else {
                        if (!item.checked) {
                            continue;
                        }
                        if (item.path == null || item.path.length() <= 0) {
                            continue;
                        }
                        this.deleteMatching(dir + File.separator + item.path, true, true, 0, false, 33, false, false, 0L, 0L, dir, null);
                    }
                    if (this.isCancelled()) {
                        // Leaves only the root loop; later items still report once each, but
                        // deleteMatching returns at once because the state stays cancelled.
                        break;
                    }
                }
            }
        }
        // isCancelled is read before notifyFinished overwrites the state: 0 reports a cancelled
        // run, 1 a completed one.
        this.notifyFinished(this.isCancelled() ? 0 : 1);
    }

    /**
     * Drops items whose count is 10 and items with no extraPaths. When more than one extra path is
     * listed, it also drops items where any of them other than path names a package that is still
     * installed. Backward iteration keeps removal by index valid.
     */
    private List<TrashItem> loadFilteredItems(final String path, final TrashDatabase2 database) {
        List<TrashItem> allItems = new ArrayList<TrashItem>();
        if (database != null) {
            try {
                allItems = database.getTrashListByPath(path, -1);
                if (allItems != null) {
                    for (int i = allItems.size() - 1; i >= 0; --i) {
                        final TrashItem item = allItems.get(i);
                        if (10 == item.count) {
                            allItems.remove(i);
                            continue;
                        }
                        final List<String> exePaths = item.extraPaths;
                        if (exePaths == null) {
                            allItems.remove(i);
                            continue;
                        }
                        if (exePaths.size() > 1) {
                            for (final String temPath : exePaths) {
                                if (!path.equals(temPath) && DexScanUtils.isPackageInstalled(context, temPath)) {
                                    allItems.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        // If the database call or the filtering throws, whatever list exists at that point is
        // returned; the result is null when the database returns null.
        return allItems;
    }

    private List<TrashItem> mergeResults(final TrashDatabase2 db, final TrashItem parent, final String basePath, List<TrashItem> mainList, final List<TrashItem> subList) {
        if (subList != null) {
            for (final TrashItem item : subList) {
                // Each added item is filled from the parent, the base path and its own pkg before
                // joining the list.
                db.fillItem(parent, item, basePath, item.pkg);
            }
            if (mainList == null) {
                // The sub-list itself becomes the result, so later merges append into that same
                // list object.
                mainList = subList;
            }
            else {
                mainList.addAll(subList);
            }
        }
        return mainList;
    }
}

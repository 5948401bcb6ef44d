/*
 * Keeps a whitelist of trash items grouped by a numeric type, plus an in-memory list of ignored
 * path prefixes, and stores the whitelist as encoded semicolon-separated lines in a file under the
 * app's files directory. The constructor runs load, which parses that file and passes each item
 * through addItem into itemsByType, where mapType gives type 33 the same key as 321. reload then
 * builds lowercase path lists per type from getItems, and isWhiteListed looks paths up in those
 * lists. Until reload runs the lists are null, so every lookup returns false. save merges new
 * items, writes one line per done item, and compact drops the rest from memory.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ConfigStore {

    private static final String TAG = ConfigStore.class.getSimpleName();
    /**
     * Created once by getInstance and reused for the life of the process.
     */
    private static ConfigStore instance;
    /**
     * Items keyed by mapType(type); addItem and compact put in new lists rather than growing the
     * old ones, though save and relocateItem edit entries in place.
     */
    private SparseArray<List<TrashItem>> itemsByType = null;

    /**
     * Prefixes kept in memory only and never written by save; null until the first addIgnorePath.
     */
    private List<String> ignorePaths = null;

    private final Context context;

    private ApkParser prefixInfo;

    private CloudWhiteList cloudWhiteList;
    /**
     * Root list cached by getCloudList; load strips a leading '/' from its entries in place, so
     * the cache holds the stripped form.
     */
    private List<String> cloudList;

    /**
     * Lowercase path lists built by reload for isWhiteListed; after reload list32 and list33 refer
     * to one shared list holding both sets of paths.
     */
    private List<String> list32 = null;
    private List<String> list323 = null;
    private List<String> list34 = null;
    private List<String> list35 = null;
    private List<String> list33 = null;

    private List<String> list322 = null;
    private List<String> list361 = null;
    private List<String> list362 = null;
    private List<String> list363 = null;
    private List<String> list364 = null;
    private List<String> list365 = null;

    /**
     * Maps a lowercase path to its item for 321 and 33 items whose moveToEnd is set; lowerPaths
     * fills it and each reload rebuilds it.
     */
    private HashMap<String, TrashItem> fixedItems = null;

    /**
     * Fills itemsByType from the file, while the path lists stay null until reload is called.
     */
    private ConfigStore(Context ctx) {
        this.context = ctx;
        load();
    }

    /**
     * Only the first caller's Context is kept; later calls get the same instance whatever Context
     * they pass.
     */
    public static synchronized ConfigStore getInstance(Context ctx) {
        if (instance == null)
            instance = new ConfigStore(ctx);
        return instance;
    }

    // for ignore list
    public List<String> getIgnorePaths() {
        return ignorePaths;
    }

    /**
     * Empty paths are skipped; a path added twice is stored twice, and removeIgnorePath drops only
     * one copy per call.
     */
    public void addIgnorePath(String path) {
        if (TextUtils.isEmpty(path))
            return;
        if (ignorePaths == null)
            ignorePaths = new ArrayList<String>();
        ignorePaths.add(path);
    }

    public void removeIgnorePath(String path) {
        if (TextUtils.isEmpty(path))
            return;
        if (ignorePaths != null)
            ignorePaths.remove(path);
    }

    public final boolean isIgnored(String path) {
        if (ignorePaths != null) {
            for (String ignored : ignorePaths) {
                // A plain prefix test, so an ignored "/a/b" also covers "/a/bc/d", not only paths
                // inside the "/a/b/" directory.
                if (path.startsWith(ignored))
                    return true;
            }
        }
        return false;
    }

    // for trashitems
    public synchronized List<TrashItem> getItems(int i) {

        // Type 32 gathers the lists of eleven types in a fixed order, with 321 filtered by
        // getItemsOfType; any other type reads one list. When nothing is stored an empty list is
        // returned, never null.
        List<TrashItem> list = null;

        if (32 == i) {
            list = new ArrayList<TrashItem>();
            addItemsOfType(list, 32);
            addItemsOfType(list, 321);
            addItemsOfType(list, 323);
            addItemsOfType(list, 324);
            addItemsOfType(list, 322);
            addItemsOfType(list, 36);
            addItemsOfType(list, 361);
            addItemsOfType(list, 362);
            addItemsOfType(list, 363);
            addItemsOfType(list, 364);
            addItemsOfType(list, 365);
        } else {

            // For types other than 321 and 33 this is the stored list itself, so removals made by
            // filterItems reach itemsByType.
            list = getItemsOfType(i);
        }

        if (list != null && list.size() > 0) {
            list = filterItems(list);
        }
        return list == null ? new ArrayList<TrashItem>(0) : list;
    }

    private List<TrashItem> filterItems(List<TrashItem> list) {
        Iterator<TrashItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            TrashItem item = iterator.next();
            // Only type 324 items are checked: one is dropped when the package named by its first
            // extra path is not installed, and items whose first extra path is empty stay.
            if (item.type == 324 && item.extraPaths != null && item.extraPaths.size() > 0) {
                if (!TextUtils.isEmpty(item.extraPaths.get(0))) {
                    boolean installed = DexScanUtils.isPackageInstalled(context, item.extraPaths.get(0));
                    if (!installed) {
                        iterator.remove();
                    }
                }
            }
        }
        return list;
    }

    public synchronized void save(List<TrashItem> items) {
        if (items == null)
            return;

        List<TrashItem> copy = new ArrayList<TrashItem>(items);
        // Each item is merged under its own type, so a done item marks a stored entry with the
        // same path as done and a not-done item replaces it.
        for (TrashItem item : copy) {
            addItem(item.type, item);
        }
        final PackageManager pm = context.getPackageManager();
        String key;
        String path, name, packageName, namePath;
        int end;
        ArrayList<String> filtered = new ArrayList<String>();
        int cnt = itemsByType.size();

        // Walks every stored type and writes one line per done item in the form
        // type;key;path;name;done, with packageName and a moveToEnd flag added for the first group
        // of types.
        for (int idx = 0; idx < cnt; idx++) {
            int keyInSpArray = itemsByType.keyAt(idx);
            List<TrashItem> lst = itemsByType.valueAt(idx);
            if (lst == null)
                continue;
            for (int i = 0; i < lst.size(); i++) {
                TrashItem item = lst.get(i);
                if (!item.done)
                    continue;

                key = "";
                path = item.path;
                name = item.name;
                packageName = "";
                end = 0;

                switch (item.type) {
                case 32:
                case 321:
                case 33:
                case 323:
                case 324:

                    if (item.extraPaths != null) {
                        for (String s : item.extraPaths) {
                            // Joins extraPaths with '+', e.g. ["a","b"] gives "+a+b", trimmed to
                            // "a+b"; load splits it back on '+'.
                            key += "+" + s;
                        }
                        if (key.startsWith("+"))
                            key = key.substring(1);
                    }
                    // For 32 and 321 the app label replaces the package name in the line, and the
                    // stored entry is replaced by item.copy() with that label as its packageName;
                    // when there is no label the raw package name, or "", is written.
                    packageName = (item.type == 321 || item.type == 32) ? AppLabelUtils
                            .getAppLabel(item.packageName, pm) : "";
                    if (TextUtils.isEmpty(packageName)) {
                        packageName = item.packageName == null ? "" : item.packageName;
                    } else {
                        TrashItem copyItem = item.copy();
                        copyItem.packageName = packageName;
                        lst.set(i, copyItem);
                    }
                    // Type 324 keeps its own number and the others use the map key, so a type 33
                    // item stored under 321 is written as 321 and split out again by
                    // getItemsOfType after loading.
                    int savedType = item.type == 324 ? item.type : keyInSpArray;
                    end = (item.moveToEnd ? 1 : 0);
                    // Example: type 321, extraPaths ["a"], path "p", name "n", label "L",
                    // moveToEnd false gives "321;a;p;n;1;L;0".
                    namePath = savedType + ";" + key + ";" + path + ";" + name + ";" + ((item.done ? 1 : 0))
                            + ";" + packageName + ";" + end;
                    filtered.add(namePath);
                    break;

                case 361:
                case 365:
                case 363:
                case 322:
                case 36:
                    // key is still "" here, so an item without a path is written as "361;;;;1" and
                    // one with a path as "361;;p;;1", both with the five fields load requires.
                    if (TextUtils.isEmpty(path)) {
                        filtered.add(keyInSpArray + ";" + key + ";" + ";;" + ((item.done ? 1 : 0)));
                    } else {
                        filtered.add(keyInSpArray + ";" + key + ";" + path + ";" + "" + ";" + ((item.done ? 1 : 0)));
                    }
                    break;
                case 34:
                case 35:
                    filtered.add(keyInSpArray + ";" + key + ";" + path + ";" + name + ";" + ((item.done ? 1 : 0)));
                    break;
                // Written the same way as 34 and 35.
                case 364:
                case 362:
                    filtered.add(keyInSpArray + ";" + key + ";" + path + ";" + name + ";" + ((item.done ? 1 : 0)));

                default:
                    break;
                }
            }
        }

        // The lines are already collected, so compact only drops not-done items from memory.
        compact();

        // The same file that load reads when the instance is built.
        saveLines(new File(context.getFilesDir().getAbsolutePath(), "o_c_u_w").getAbsolutePath(), filtered);
    }

    public synchronized boolean isWhiteListed(TrashItem item) {
        if (item == null)
            return false;

        // Lowercased because reload stores lowercase paths; a null or empty path is looked up as
        // File.separator, which is how lowerPaths records items that have no path.
        String match = (item.path == null ? null : item.path.toLowerCase());
        List<String> lst = null;
        // Types without a case, 32 among them, leave lst null and are therefore never reported as
        // whitelisted.
        switch (item.type) {
        case 321:
        case 324:
            lst = list32;
            break;
        case 33:
            lst = list33;
            break;
        case 323:
            lst = list323;
            break;
        case 34:
            lst = list34;
            break;
        case 35:
            lst = list35;
            break;
        case 322:
            lst = list322;
            break;
        case 361:
            lst = list361;
            break;
        case 362:
            lst = list362;
            break;
        case 363:
            lst = list363;
            break;
        case 364:
            lst = list364;
            break;
        case 365:
            lst = list365;
            break;
        }

        boolean flag = false;
        if (lst != null) {
            if (TextUtils.isEmpty(match))
                match = File.separator;
            flag = lst.contains(match);
            // also match any of the item's alternative paths, then move the stored entry to the item's path
            if (!flag && item.filePaths != null
                    && (item.type == 321 || item.type == 33 || item.type == 324)) {
                Iterator<String> iterator = item.filePaths.iterator();
                while (iterator.hasNext()) {
                    String filePath = iterator.next();
                    if (!TextUtils.isEmpty(filePath) && lst.contains(filePath.toLowerCase())) {
                        flag = true;
                        // On a hit the stored entry takes the item's path, save with no new items
                        // rewrites the file, and reload rebuilds the lists so the next lookup
                        // matches item.path directly; these calls re-enter the monitor this thread
                        // already holds.
                        relocateItem(item);
                        save(new ArrayList<TrashItem>());
                        reload();
                        break;
                    }
                }
            }
            if (flag) {
                // fixed entries follow the item's own flag
                if (fixedItems != null && fixedItems.containsKey(match)) {
                    flag = item.moveToEnd;
                }
            }
        }
        return flag;
    }

    // 重新移动到正确的位置
    protected synchronized void relocateItem(TrashItem item) {
        if (item.filePaths == null || item.filePaths.size() == 0) {
            return;
        }
        // Through mapType, 321 and 33 share this one stored list.
        List<TrashItem> list = itemsByType.get(mapType(item.type));
        TrashItem itemRt = null;
        // Each non-empty file path is compared case-insensitively with stored paths, newest first,
        // and the first equal entry is removed; itemRt keeps the entry removed for the last path
        // that matched.
        for (String str : item.filePaths) {
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            str = str.toLowerCase();
            for (int i = list.size() - 1; i >= 0; i--) {
                TrashItem temp = list.get(i);
                String match0 = temp.path;
                match0 = match0 == null ? null : match0.toLowerCase();
                if (str.equals(match0)) {
                    itemRt = list.remove(i);
                    break;
                }
            }
        }
        // The entry goes back at the end of the list, carrying the item's current path.
        if (itemRt != null) {
            itemRt.path = item.path;
            list.add(itemRt);
        }
    }

    /**
     * Empties only the lowercase path lists, leaving itemsByType, fixedItems and the file as they
     * are; because list32 and list33 share a list after reload, clearing list32 empties list33
     * too.
     */
    public synchronized void clearAll() {
        clearList(list32);
        clearList(list323);
        clearList(list34);
        clearList(list35);
        clearList(list33);

        clearList(list322);
        clearList(list361);
        clearList(list362);
        clearList(list363);
        clearList(list364);
        clearList(list365);
    }

    // Initialization and extraction of internal data
    private List<String> lowerPaths(int type) {

        // Builds the lowercase path list for a type and, for 321/33 items with moveToEnd, records
        // them in fixedItems keyed by the same lowercase path.
        List<String> allStripedPath = null;

        // getItems applies the installed-package split for 321 and 33 and the 324 filter, so these
        // lists reflect package state at the moment reload runs.
        List<TrashItem> items = this.getItems(type);
        if (items != null) {
            allStripedPath = new ArrayList<String>();
            for (TrashItem item : items) {
                // Lowered, and an item without a path as File.separator, as isWhiteListed matches.
                String lowerPath = TextUtils.isEmpty(item.path) ? File.separator : item.path.toLowerCase();
                allStripedPath.add(lowerPath);
                boolean modify = (type == 321 || type == 33);
                if (modify && item.moveToEnd && fixedItems != null) {
                    fixedItems.put(lowerPath, item);
                }
            }
        }

        return allStripedPath == null ? null : new ArrayList<String>(allStripedPath);
    }

    public synchronized void reload() {
        // Reset first, because lowerPaths records fixed items only into a non-null map.
        fixedItems = new HashMap<String, TrashItem>();

        list32 = lowerPaths(32);
        list323 = lowerPaths(323);
        list34 = lowerPaths(34);
        list35 = lowerPaths(35);
        list33 = lowerPaths(33);
        // lowerPaths always returns a list, so list33's paths are appended to list32 and both
        // fields then point to that merged list, letting lookups for 321, 324 and 33 see all of
        // them.
        if (list32 != null) {
            if (list33 != null)
                list32.addAll(list33);
            list33 = list32;
        } else {
            list32 = list33;
        }

        list322 = lowerPaths(322);
        list361 = lowerPaths(361);
        list362 = lowerPaths(362);
        list363 = lowerPaths(363);
        list364 = lowerPaths(364);
        list365 = lowerPaths(365);

        prefixInfo = DexScanUtils.getPathPrefixInfo(context);
    }

    private void addItemsOfType(List<TrashItem> list, int type) {
        List<TrashItem> items = getItemsOfType(type);
        if (items != null) {
            list.addAll(items);
        }

    }

    /**
     * Returns null when the type has nothing stored; for 321 and 33, which share one stored list,
     * it returns a filtered copy, and other types get the stored list itself.
     */
    private List<TrashItem> getItemsOfType(int type) {
        List<TrashItem> items = null;
        if (itemsByType != null)
            items = itemsByType.get(mapType(type));
        if (items == null) {
            return items;
        }
        if ((type == 321 || type == 33)) {
            items = new ArrayList<TrashItem>(items);

            // 321 keeps items whose packages are installed, 33 keeps the others
            for (int index = items.size() - 1; index >= 0; index--) {
                List<String> extraPaths = items.get(index).extraPaths;
                // installed holds the item's moveToEnd flag, not the result of a package check.
                boolean installed = items.get(index).moveToEnd;
                boolean found = false;
                // found is true when any extra path names an installed package, or when extraPaths
                // is null or empty.
                if (extraPaths != null) {
                    for (String key : extraPaths) {
                        found = DexScanUtils.isPackageInstalled(context, key);
                        if (found)
                            break;
                    }

                    if (extraPaths.size() == 0)
                        found = true;
                } else {
                    found = true;
                }
                // Example: extraPaths ["x"] with x not installed gives found false, so the item
                // leaves 321 and stays in 33; moveToEnd true with no extra paths gives found true,
                // so the item leaves both.
                if (type == 321) {
                    if (installed || !found) {
                        items.remove(index);
                    }
                } else if (type == 33) {
                    if (found) {
                        items.remove(index);
                    } else {
                        // The copy shares its item objects, so this also sets type 33 on the
                        // stored item.
                        items.get(index).type = 33;
                    }
                }
            }
            return items;
        }
        return items;
    }

    /**
     * Folds 33 into 321 so both types use one entry in itemsByType.
     */
    private int mapType(int type) {
        if (type == 33) {
            return 321;
        }
        return type;
    }

    private void clearList(List<String> list) {
        if (list == null || list == null)
            return;
        list.clear();
    }

    /**
     * Each line is passed through AssetCopier.encode with the current process name, and loadLines
     * decodes with the reading process's name.
     */
    protected void saveLines(String fileAsString, List<String> filtered) {

        List<String> items = new ArrayList<String>();
        for (String item : filtered) {
            items.add(AssetCopier.encode(item, CommonUtils.getProcessName(context)));
        }

        ListUtils.writeLines(fileAsString, items);

    }

    /**
     * Returns null when ListUtils.readLines gives null, and load then adds nothing.
     */
    protected List<String> loadLines(String file) {

        List<String> lines = ListUtils.readLines(file);

        List<String> out = null;
        if (lines != null) {
            out = new ArrayList<String>();
            for (String line : lines) {
                out.add(AssetCopier.decode(line, CommonUtils.getProcessName(context)));
            }
        }

        return out;
    }

    protected List<String> getCloudList() {

        // Built lazily; once cloudList is set it is reused for the life of the instance.
        if (cloudWhiteList == null) {
            cloudWhiteList = new CloudWhiteList(context);
        }
        if (cloudList == null) {

            // The cached roots are cleared so the roots are listed afresh.
            cloudWhiteList.cachedPaths = null;
            List<String> list = cloudWhiteList.getPaths();
            cloudList = list;
        }
        return cloudList;
    }

    /**
     * Reads the store file into addItem, one item per line laid out as save writes it:
     * type;extraPaths;path;name;done, optionally followed by packageName and moveToEnd.
     */
    private synchronized void load() {

        List<String> filenamesToLoad = getCloudList();
        // A leading '/' is dropped so these prefixes compare with item paths stripped the same way
        // below.
        for (int i = 0; i < filenamesToLoad.size(); i++) {
            String temp = filenamesToLoad.get(i);
            if (temp.startsWith("/")) {
                filenamesToLoad.set(i, temp.substring(1));
            }
        }

        List<String> lines = loadLines(new File(context.getFilesDir().getAbsolutePath(), "o_c_u_w").getAbsolutePath());

        if (lines != null) {

            for (String line : lines) {
                if (TextUtils.isEmpty(line) == false) {

                    String[] params = line.split(";");

                    // Lines with fewer than five fields are skipped; String.split drops only
                    // trailing empty fields, so "361;;;;1" still yields five.
                    if (params != null && params.length >= 5) {

                        ArrayList<String> extraPaths = null;
                        String apkNamePath = params[1];
                        if (!TextUtils.isEmpty(apkNamePath)) {
                            // Field 1 holds the '+'-joined extra paths written by save; an empty
                            // field gives an empty list.
                            String[] tmps = apkNamePath.split("\\+");
                            if (tmps != null && tmps.length > 0) {
                                extraPaths = new ArrayList<String>(tmps.length);
                                for (String tmp : tmps) {
                                    extraPaths.add(tmp);
                                }
                            }
                        } else {
                            extraPaths = new ArrayList<String>();
                        }

                        TrashItem item = new TrashItem();
                        TrashMeta meta = new TrashMeta();
                        meta.tid = -1;
                        meta.len = 0;
                        meta.x = "loadWhiteListFile";
                        meta.src = 3;
                        meta.sid = -1;

                        item.meta = meta;

                        item.extraPaths = extraPaths;
                        item.path = params[2];
                        item.name = params[3];
                        // parseInt returns -1 for a bad field, so done becomes false, and an
                        // unreadable type makes addItem skip the item.
                        item.done = parseInt(params[4]) == 1;

                        int type = parseInt(params[0]);

                        // 320 is read as 33.
                        if (type == 320)
                            type = 33;

                        // Paths of types 34 and 35 are kept exactly as read.
                        if (type != 35 && type != 34) {
                            String result = item.path;
                            if (result.startsWith("/")) {
                                result = result.substring(1);
                            }
                            // store the path relative to the first matching cloud prefix
                            for (String fn : filenamesToLoad) {
                                // Example: prefix "storage/emulated/0" and path
                                // "/storage/emulated/0/android/data" give "android/data" once the
                                // prefix and its separator are cut, then "Android/data"; when no
                                // prefix matches, item.path keeps its leading '/'.
                                if (result.startsWith(fn) && result.length() > fn.length()) {
                                    result = result.substring(fn.length() + 1);
                                    if (result.startsWith("android")) {
                                        result = "Android" + result.substring("android".length());
                                    }
                                    item.path = result;
                                    break;
                                }
                            }

                        }
                        item.type = type;

                        if (params.length >= 6) {
                            item.packageName = params[5];
                        }
                        if (params.length >= 7) {
                            item.moveToEnd = parseInt(params[6]) == 1;
                        }

                        if (item.extraPaths != null && item.extraPaths.size() > 0) {
                            // A "~!other@#" first extra path sets moveToEnd and is then removed,
                            // so it never reaches the package checks.
                            if ("~!other@#".equals(item.extraPaths.get(0))) {
                                item.moveToEnd = true;
                                item.extraPaths.remove(0);
                            }
                        }
                        // Without field 5 the first extra path is used as the package name.
                        if (TextUtils.isEmpty(item.packageName) && item.extraPaths != null
                                && item.extraPaths.size() > 0) {
                            item.packageName = item.extraPaths.get(0);
                        }
                        // addItem merges by path, so a later line with the same path and done
                        // unset replaces an earlier entry.
                        addItem(type, item);
                    }
                }
            }
        }
    }

    /**
     * Returns -1 for null or non-numeric input, the same as for "-1".
     */
    private int parseInt(String numberAsString) {
        int number = -1;
        try {
            number = Integer.valueOf(numberAsString);
        } catch (Exception exc) {
        }

        return number;
    }

    /**
     * -1 marks an unparsable type, and such an item is dropped.
     */
    private void addItem(int type, TrashItem item) {
        if (type == -1)
            return;
        if (itemsByType == null)
            itemsByType = new SparseArray<List<TrashItem>>();
        List<TrashItem> items = itemsByType.get(mapType(type));
        if (items == null) {
            items = new ArrayList<TrashItem>(8);
        } else {
            // The list is copied and then put back as a new list, while its entries stay shared.
            items = new ArrayList<TrashItem>(items);
        }

        boolean exists = false;
        for (TrashItem temp : items) {
            // Matching uses the exact path, so items with a null path never match and are always
            // appended.
            if (temp.path != null && temp.path.equals(item.path)) {

                // Example: with a stored not-done "p", a new done "p" keeps the stored entry and
                // marks it done, while a new not-done "p" replaces it.
                if (item.done) {
                    temp.done = item.done;
                    exists = true;
                } else {

                    // The break right after the removal keeps the for-each from stepping through
                    // the changed list.
                    items.remove(temp);
                    exists = false;
                }
                break;
            }
        }

        if (!exists) {
            items.add(item);
        }
        itemsByType.put(mapType(type), items);
    }

    /**
     * Rebuilds itemsByType keeping only done items per type, so not-done items merged by save do
     * not last beyond it.
     */
    private void compact() {
        if (itemsByType == null)
            return;
        SparseArray<List<TrashItem>> types = new SparseArray<List<TrashItem>>(itemsByType.size());
        int cnt = itemsByType.size();
        for (int idx = 0; idx < cnt; idx++) {
            types.append(itemsByType.keyAt(idx), itemsByType.valueAt(idx));
        }
        cnt = types.size();
        for (int idx = 0; idx < cnt; idx++) {
            List<TrashItem> list = types.valueAt(idx);
            if (list == null)
                continue;
            List<TrashItem> newlist = new ArrayList<TrashItem>(list.size());
            for (TrashItem item : list) {
                if (item.done) {
                    newlist.add(item);
                }
            }
            // put on an existing key replaces the value in place, so the indices this loop walks
            // stay valid.
            types.put(types.keyAt(idx), newlist);
        }
        itemsByType = types;
    }

}

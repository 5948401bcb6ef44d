/*
 * Wraps a natively opened trash-rule database. The constructor reads the chosen language from
 * preferences, builds the per-language data file path and opens the native handle, extracting a
 * bundled asset first when that file is missing. Every query checks isDatabaseOpen, passes
 * dbHandle to a native call and decodes the returned byte buffer with DataInputStream, turning
 * failures into null. loadEntry decodes categories and caches them in entryCache; the list
 * builders use it to turn matched path keys or ids into TrashItem rows, and getTrashDetails and
 * getUninstalledTrashDetails expand one item into sub-items. The public cancelled flag stops the
 * list builders between entries, and close clears the cache and releases the handle.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.qihoo360.mobilesafe.opti.jni.dex.TrashClearDatabaseNative;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TrashDatabase2 {
    private static final String simpleName = TrashDatabase2.class
            .getSimpleName();

    private final Context context;

    /**
     * Per-language data file in the app files directory. loadDexFile extracts the asset only when
     * this file is absent, and openDatabase deletes it when the native open returns 0.
     */
    private File dbFile;

    /**
     * Checked by buildTrashList, buildItems and buildTrashListByIds between entries; once it is
     * set they return null instead of a partial list.
     */
    public boolean cancelled;

    /**
     * Language code from preferences that forms the data file name, e.g. "fr" gives
     * o_c_m_db_fr.dat.
     */
    private String language = "en";

    /**
     * Native handle, where 0 means not open; isDatabaseOpen and close both test against 0.
     */
    private int dbHandle = 0;

    /**
     * Decoded categories keyed by entry id, filled by loadEntry and emptied by close. Only
     * categories with at least one sub-item are stored.
     */
    private final SparseArray<ScanCategory> entryCache = new SparseArray<ScanCategory>();

    /**
     * Any Throwable during setup is swallowed, so construction always completes; with dbHandle
     * still 0 every query then returns null.
     */
    public TrashDatabase2(Context context) {
        this.context = context;
        try {
            language = PrefsStore.getInstance().getString(context,
                    "cloud_data_language", "en");
            // The file name depends on the language just read, so a changed preference selects a
            // different file the next time an instance is built.
            dbFile = new File(this.context.getFilesDir(), getDataFileName());
            openDatabase();
        } catch (Throwable e) {
        }
        cancelled = false;
    }

    /**
     * Returns the result of the native library load for this context; loadDexFile calls it before
     * any extraction.
     */
    public static boolean checkNativeReady(Context context) {
        return TrashClearDatabaseNative.loadLibrary(context);
    }

    public static boolean isNativeReady() {
        return TrashClearDatabaseNative.isLoaded();
    }

    /**
     * Returns null when the database is not open or the buffer is malformed, and an empty list
     * when the native call gives no buffer. The buffer is a big-endian int count followed by that
     * many ints, so bytes 00 00 00 02 00 00 00 07 00 00 00 09 yield [7, 9].
     */
    public ArrayList<Integer> getCloudIds() {
        ArrayList<Integer> arrayList = null;
        try {
            if (!isDatabaseOpen()) {
                return arrayList;
            }
            arrayList = new ArrayList<Integer>();
            byte[] buf = TrashClearDatabaseNative.f7(this.dbHandle);
            if (buf != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                int size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    arrayList.add(dis.readInt());
                }
            }
        } catch (Exception e) {
            arrayList = null;
        }
        return arrayList;
    }

    /**
     * Same null and empty rules as getCloudIds. After the int count, each string is read with
     * readUTF, which expects a two-byte length followed by modified UTF-8 bytes.
     */
    public ArrayList<String> getCloudStrings() {
        ArrayList<String> arrayList = null;
        try {
            if (!isDatabaseOpen()) {
                return arrayList;
            }
            arrayList = new ArrayList<String>();
            byte[] buf = TrashClearDatabaseNative.f6(this.dbHandle);
            if (buf != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                int size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    arrayList.add(dis.readUTF());
                }
            }
        } catch (Exception e) {
            arrayList = null;
        }
        return arrayList;
    }

    /**
     * Collects the returned ints into a set, so duplicate ids collapse. Returns null when the
     * database is closed or decoding fails.
     */
    public HashSet<Integer> getIdsByKey(String path) {
        HashSet<Integer> list = null;
        try {
            if (!isDatabaseOpen()) {
                return list;
            }
            list = new HashSet<Integer>();
            byte[] buf = TrashClearDatabaseNative.f3(this.dbHandle, path);
            if (buf != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                int size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    list.add(dis.readInt());
                }
            }
        } catch (Exception e) {
            list = null;
        }
        return list;
    }

    /**
     * Decodes one category record in a fixed field order: rule id, path keys, title, description,
     * labels, type, kind, level, flags, then sub-items. A change in the buffer layout must be
     * mirrored here field by field. A cache hit returns before the open check, so cached entries
     * stay readable while the handle is 0.
     */
    public ScanCategory loadEntry(int id) {
        ScanCategory category = null;
        try {
            category = this.entryCache.get(id);
            if ((category != null) || (!isDatabaseOpen()))
                return category;
            byte[] buf = null;
            try {
                // OutOfMemoryError is an Error, not an Exception, so the outer catch would miss
                // it; it is caught here and treated like a missing record, giving null.
                buf = TrashClearDatabaseNative.f4(this.dbHandle, id);
            } catch (OutOfMemoryError e) {
            }
            if (buf != null) {
                category = new ScanCategory();
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                category.ruleId = dis.readInt();
                int pathSize = dis.readInt();
                category.pathKeys = new ArrayList<PathKey>(pathSize);
                for (int i = 0; i < pathSize; i++) {
                    // Each path key is an int length that must be 16, followed by 16 bytes. Any
                    // other length throws, and the outer catch turns the whole record into null.
                    if (dis.readInt() != 16) {
                        throw new RuntimeException("invalidate md5 len");
                    } else {
                        byte[] md5 = new byte[16];
                        dis.read(md5);
                        category.pathKeys.add(new PathKey(md5));
                    }
                }
                category.title = dis.readUTF();
                category.description = dis.readUTF();
                category.labels = new ArrayList<String>();
                int keySize = dis.readInt();
                for (int i = 0; i < keySize; i++) {
                    category.labels.add(dis.readUTF());
                }
                category.type = dis.readInt();
                category.kind = dis.readInt();
                category.level = dis.readInt();
                category.flags = dis.readInt();
                int matchSize = dis.readInt();
                // A record with zero sub-items leaves subItems null, which is why getTrashDetails
                // and getDownloadDirNames test it for null.
                if (matchSize != 0) {
                    category.subItems = new ArrayList<ScanSubItem>(matchSize);
                    for (int i = 0; i < matchSize; i++) {
                        ScanSubItem subItem = new ScanSubItem();
                        int rulePathSize = dis.readInt();
                        subItem.pathKeys = new ArrayList<PathKey>(rulePathSize);
                        for (int j = 0; j < rulePathSize; j++) {
                            if (dis.readInt() != 16) {
                                throw new RuntimeException("invalidate md5 len");
                            } else {
                                byte[] md5 = new byte[16];
                                dis.read(md5);
                                subItem.pathKeys.add(new PathKey(md5));
                            }
                        }
                        subItem.title = dis.readUTF();
                        subItem.description = dis.readUTF();
                        subItem.kind = dis.readInt();
                        subItem.level = dis.readInt();
                        subItem.code = dis.readInt();
                        subItem.uninstalledLevel = dis.readInt();
                        category.subItems.add(subItem);
                    }
                    // Caching happens only here, so a category without sub-items is decoded again
                    // on every call.
                    this.entryCache.put(id, category);
                }
            }
        } catch (Exception e) {
            // A truncated buffer throws EOFException, which lands here and yields null rather than
            // a half-filled category.
            category = null;
        }
        return category;
    }

    /**
     * Packs every key's 16 bytes end to end and sends them in one native call; for example, three
     * keys make a 48-byte array with the second key at offset 16. Each returned group carries its
     * matched path keys and the entry id for loadEntry. Null or empty input returns an empty list
     * without a native call, and a closed database or decode error returns null.
     */
    public ArrayList<ScanGroup> matchMd5s(ArrayList<PathKey> list) {
        ArrayList<ScanGroup> groups = null;
        try {
            if (!isDatabaseOpen()) {
                return groups;
            }
            groups = new ArrayList<ScanGroup>();
            if ((list != null) && (list.size() != 0)) {
                byte[] md5s = new byte[list.size() * 16];
                for (int i = 0; i < list.size(); i++) {
                    byte[] md5 = list.get(i).getData();
                    // Exactly 16 bytes are copied per key, so a key whose data is shorter throws
                    // and the whole call returns null.
                    System.arraycopy(md5, 0, md5s, i * 16, 16);
                }
                byte[] buf = TrashClearDatabaseNative.f5(this.dbHandle, md5s);
                if (buf == null) {
                    return groups;
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                int matchSize = dis.readInt();
                for (int i = 0; i < matchSize; i++) {
                    ScanGroup group = new ScanGroup();
                    group.pathKeys = new ArrayList<PathKey>();
                    int pathSize = dis.readInt();
                    for (int j = 0; j < pathSize; j++) {
                        if (dis.readInt() != 16) {
                            throw new RuntimeException("invalidate md5 len");
                        } else {
                            byte[] md5 = new byte[16];
                            dis.read(md5);
                            group.pathKeys.add(new PathKey(md5));
                        }
                    }
                    group.entryId = dis.readInt();
                    groups.add(group);
                }
            }
        } catch (Exception e) {
            groups = null;
        }
        return groups;
    }

    /**
     * Returns -1 when no entry is found, the database is closed or decoding fails.
     */
    public int getIdByName(String name) {
        int id = -1;
        PathInfo info = getEntryByName(name);
        if (info != null) {
            id = info.id;
        }
        return id;
    }

    /**
     * The buffer holds a UTF name followed by an int id; a null buffer gives null.
     */
    public PathInfo getEntryByName(String name) {
        PathInfo info = null;
        try {
            if (!isDatabaseOpen()) {
                return info;
            }
            byte[] buf = TrashClearDatabaseNative.f20(this.dbHandle, name);
            if (buf != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                info = new PathInfo();
                info.name = dis.readUTF();
                info.id = dis.readInt();
            }
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    /**
     * Ensures the data file exists, then opens it by directory and file name. If the open yields
     * 0, the file is deleted, extracted again from the asset and opened once more, so a damaged
     * file on disk gets replaced. When the native library is not loaded, dbHandle is left
     * unchanged.
     */
    public void openDatabase() {
        loadDexFile();
        try {
            if (isNativeReady()) {
                String filesDir = this.context.getFilesDir()
                        .getAbsolutePath();
                String dataFileName = getDataFileName();
                dbHandle = TrashClearDatabaseNative.f1(
                        filesDir, dataFileName);
                if (dbHandle == 0) {
                    if (dbFile.exists()) {
                        dbFile.delete();
                    }
                    loadDexFile();
                    dbHandle = TrashClearDatabaseNative.f1(
                            filesDir, dataFileName);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when dbFile already exists. Otherwise it copies the asset to a temporary file
     * and passes that path and hasLanguageSuffix to a native call. The finally block deletes the
     * temporary file whether or not these steps succeed.
     */
    private void loadDexFile() {
        checkNativeReady(this.context);

        // The millisecond suffix gives each extraction its own temporary name next to the data
        // file.
        File unzipTemp = new File(dbFile.getAbsolutePath() + ".dex"
                + System.currentTimeMillis());
        if (!this.dbFile.exists()) {
            try {
                AssetCopier.extractToFile(this.context, "o_c_m_db.dat", unzipTemp);
                TrashClearDatabaseNative.f9(unzipTemp.getAbsolutePath(),
                        hasLanguageSuffix());
            } catch (Exception e) {
            } finally {
                if (unzipTemp.exists()) {
                    unzipTemp.delete();
                }
            }
        }
    }

    /**
     * Inserts the language before the last dot of the asset name: "de" gives o_c_m_db_de.dat and
     * "en" gives o_c_m_db_en.dat.
     */
    public String getDataFileName() {
        String dbPatternNoSuffix = "o_c_m_db.dat";
        int index = dbPatternNoSuffix.lastIndexOf(".");
        // The constant name has its dot at index 8, so this branch is the one taken and the
        // fallback below is not reached.
        if (index > 0 && index < dbPatternNoSuffix.length()) {
            return dbPatternNoSuffix.substring(0, index) + "_" + language
                    + ".dat";
        }
        return "o_c_m_db_en.dat";
    }

    /**
     * True for every language except "en", because only the English file name equals the fixed
     * default.
     */
    private boolean hasLanguageSuffix() {
        return !getDataFileName().equals("o_c_m_db_en.dat");
    }

    /**
     * Reads the same preference the constructor uses, with the same "en" default.
     */
    public static String getCloudLanguage(Context context) {
        return PrefsStore.getInstance().getString(context,
                "cloud_data_language", "en");
    }

    /**
     * Requires both the loaded library and a nonzero handle; every query method checks this first.
     */
    public boolean isDatabaseOpen() {
        return (isNativeReady()) && (dbHandle != 0);
    }

    /**
     * Clears the cache before releasing the handle, so cached categories do not outlive their
     * database. The handle is reset to 0 only when the native close does not throw.
     */
    public void close() {
        this.entryCache.clear();
        if (dbHandle != 0) {
            try {
                TrashClearDatabaseNative.f2(dbHandle);
                dbHandle = 0;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Walks two levels below node and matches each grandchild's key on its own with matchMd5s,
     * recording one ScanRecord with match mode 1 per matched group. buildItems then turns the
     * records into items. Returns null when node has no children, or when cancelled is seen
     * between first-level children.
     */
    public List<TrashItem> buildTrashList(FileNode node, int tid) {
        List<TrashItem> list = null;
        if (node.children != null) {
            ArrayList<ScanRecord> records = new ArrayList<ScanRecord>();
            ArrayList<PathKey> md5s = new ArrayList<PathKey>();
            for (FileNode i : node.children) {
                if (i.children != null) {
                    if (this.cancelled) {
                        return null;
                    }
                    for (FileNode j : i.children) {
                        byte[] md5 = j.key.getData();
                        if (md5 != null) {
                            // The list is reused for one key at a time, so it is cleared before
                            // each match call.
                            md5s.clear();
                            md5s.add(j.key);
                            ArrayList<ScanGroup> groups = matchMd5s(md5s);
                            // A null result, from a closed database or a decode error, skips only
                            // this node.
                            if (groups != null) {
                                for (ScanGroup k : groups) {
                                    ScanRecord record = new ScanRecord();
                                    record.entryId = k.entryId;
                                    record.matchMode = 1;
                                    record.node = j;
                                    records.add(record);
                                }
                            }
                        }
                    }
                }
            }
            // With no records this still returns an empty list, not null.
            list = buildItems(records, tid);
        }
        return list;
    }

    /**
     * Loads each record's category, resolves its path against the record's node and keeps at most
     * one item per entry id. A later record for an id already listed is dropped, so the first
     * resolved path wins. An exception ends the loop and returns the items built so far.
     */
    private List<TrashItem> buildItems(ArrayList<ScanRecord> arrayList, int tid) {
        List<TrashItem> list = null;
        try {
            list = new ArrayList<TrashItem>();

            for (ScanRecord mem : arrayList) {
                if (this.cancelled) {
                    return null;
                }
                ScanCategory category = loadEntry(mem.entryId);
                if (category == null) {
                    continue;
                }

                System.currentTimeMillis();
                String matchPathName = FileTreeScanner.resolvePath(
                        category.pathKeys, mem.node, mem.matchMode);
                // An empty resolved path means the category's keys did not match this node, so no
                // item is made.
                if (!TextUtils.isEmpty(matchPathName)) {
                    TrashItem item = null;
                    for (TrashItem item2 : list) {
                        if (item2.sourceId == mem.entryId) {
                            item = item2;
                            break;
                        }
                    }
                    if (item == null) {
                        item = new TrashItem();
                        TrashMeta meta = new TrashMeta();
                        meta.tid = tid;
                        meta.src = 1;
                        meta.sid = category.ruleId;
                        meta.len = 0;
                        meta.x = "getTrashListByPrefixPairs";
                        item.meta = meta;
                        item.path = matchPathName;
                        item.sourceId = mem.entryId;
                        item.name = category.title;
                        item.type = category.type;
                        item.type = category.type;
                        item.kind = category.kind;
                        item.level = category.level;
                        // normalizeItem runs before the type test below, so a category type of 4
                        // is already 323 here and its labels are not copied to extraPaths.
                        normalizeItem(item);
                        if (item.type != 323) {
                            item.extraPaths = category.labels;
                        }
                        list.add(item);
                    }
                }

            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Looks up entry ids for the key, scans folders into a fresh tree, builds items from it and
     * clears the tree afterwards. An empty path gives null. If getIdsByKey returns null, iterating
     * it throws inside buildTrashListByIds, which then returns an empty list.
     */
    public List<TrashItem> getTrashListByPath(String path, int tid) {
        List<TrashItem> list = null;
        if (!TextUtils.isEmpty(path)) {
            HashSet<Integer> ids = getIdsByKey(path);
            FileNode tree = FileTreeScanner.scanFolders(this.context, null);
            list = buildTrashListByIds(ids, tree, tid);
            tree.clear();
        }
        return list;
    }

    /**
     * Makes one item per id, with no deduplication because the ids come from a set, and finds each
     * path with findFirstMatch over the whole tree. Returns null when cancelled.
     */
    private List<TrashItem> buildTrashListByIds(HashSet<Integer> set,
            FileNode node, int tid) {
        List<TrashItem> list = null;
        try {
            list = new ArrayList<TrashItem>();
            Iterator<Integer> iterator = set.iterator();
            while (iterator.hasNext()) {
                int id = iterator.next();
                if (this.cancelled) {
                    return null;
                }
                ScanCategory category = loadEntry(id);
                if (category == null) {
                    continue;
                }
                String matchPathName = FileTreeScanner.findFirstMatch(
                        category.pathKeys, node);
                if (!TextUtils.isEmpty(matchPathName)) {
                    TrashItem item = new TrashItem();
                    TrashMeta meta = new TrashMeta();
                    meta.len = 0;
                    meta.tid = tid;
                    meta.src = 1;
                    meta.sid = category.ruleId;
                    meta.x = "getTrashListByRootIds";
                    item.meta = meta;
                    item.path = matchPathName;
                    item.sourceId = id;
                    item.name = category.title;
                    item.type = category.type;
                    item.type = category.type;
                    item.kind = category.kind;
                    item.level = category.level;
                    normalizeItem(item);
                    if (item.type != 323) {
                        item.extraPaths = category.labels;
                    }
                    list.add(item);
                }

            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Maps type 4 to 323 and level 0 to 1, then calls updateChecked after both changes so it sees
     * the final values.
     */
    public static void normalizeItem(TrashItem item) {
        if (item.type == 4) {
            item.type = 323;
        }
        if (item.level == 0) {
            item.level = 1;
        }
        item.updateChecked();
    }

    /**
     * For every cloud id, loads the category and, for each sub-item of kind 7, joins the
     * category's path keys with that sub-item's keys and adds the first matching folder from one
     * freshly scanned tree. The fixed folder names are appended at the end in every case, even
     * when the database is closed or the scan throws.
     */
    public List<String> getDownloadDirNames() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            ArrayList<Integer> ids = getCloudIds();
            if ((ids != null) && (ids.size() > 0)) {
                FileNode tree = FileTreeScanner.scanFolders(this.context, null);
                Iterator<Integer> idIterator = ids.iterator();
                while (idIterator.hasNext()) {
                    int id = idIterator.next();
                    ScanCategory category = loadEntry(id);
                    if ((category != null) && (category.subItems != null)
                            && (category.subItems.size() > 0)) {
                        Iterator<ScanSubItem> subItemIterator = category.subItems
                                .iterator();
                        while (subItemIterator.hasNext()) {
                            ScanSubItem subItem = subItemIterator
                                    .next();
                            if (subItem.kind == 7) {
                                // Category keys come first and sub-item keys after, and
                                // findFirstMatch receives them in that order.
                                ArrayList<PathKey> paths = new ArrayList<PathKey>(
                                        5);
                                for (PathKey path : category.pathKeys) {
                                    paths.add(path);
                                }
                                for (PathKey report : subItem.pathKeys) {
                                    paths.add(report);
                                }
                                String matchPathName = FileTreeScanner
                                        .findFirstMatch(paths, tree);
                                if (!TextUtils.isEmpty(matchPathName)) {
                                    list.add(matchPathName);
                                }
                            }
                        }
                    }
                }
                tree.clear();
            }
        } catch (Exception e) {
        }
        list.add("Download");
        list.add("360Download");
        list.add("360/download");
        list.add("QQSecureDownload");
        list.add("UCDownloads");
        list.add("UCDLFiles");
        list.add("wandoujia/app");
        return list;
    }

    /**
     * Builds one TrashItem per sub-item of the item's category. A first key equal to
     * PathKey.DEFAULT_KEY anchors the sub-item to the item's folder: alone it reuses item.path,
     * and with more keys those keys go to TrashPathRules.matchAll and fill filePaths. Other key
     * lists go through FileTreeScanner.matchPath, and an empty key list reuses item.path. The
     * folder under item.path is scanned at most once, lazily. Sub-items without a path are
     * dropped.
     */
    public List<TrashItem> getTrashDetails(TrashItem item, String uuid,
            ArrayList<String> storagePathList,
            RuleConfigLoader ruleConfigLoader, int tid) {
        List<TrashItem> subItems = null;
        // loadEntry sits outside the try but catches its own exceptions and returns null on
        // failure.
        ScanCategory category = loadEntry(item.sourceId);
        try {
            subItems = new ArrayList<TrashItem>();
            // A missing category, or one without sub-items, returns null, not an empty list.
            if ((category == null) || (category.subItems == null) || (category.subItems.size() == 0)) {
                return null;
            }
            int subCount = 0;
            // Rule groups are looked up by the lowercased item path. support is true when a group
            // exists and is also passed on to matchAll.
            List<TaskParams> rules = ruleConfigLoader
                    .getRuleGroup(item.path.toLowerCase(Locale.US));
            boolean support = rules != null;
            List<String> libs = null;
            // libs exists only with the debug flag on; it gathers scanned folders that no sub-item
            // covers.
            if (DebugConfig.DEBUG_AVI_DIR) {
                libs = new ArrayList<String>();
            }

            FileNode group1G = null;

            for (ScanSubItem mem : category.subItems) {
                TrashItem subItem = new TrashItem();
                TrashMeta meta = new TrashMeta();
                meta.len = 1;
                meta.sid = category.ruleId;
                meta.src = 1;
                meta.tid = tid;
                meta.x = "getTrashDetailList";
                subItem.meta = meta;
                // the sub-item index is packed above bit 20 of the parent id
                subItem.sourceId = item.sourceId | (++subCount << 20);
                subItem.name = mem.title;
                subItem.kind = mem.kind;
                subItem.level = mem.level;
                subItem.uninstalledLevel = mem.uninstalledLevel;
                String source;
                int type;
                if (mem.pathKeys.size() > 0) {
                    type = -1;
                    // The loop breaks after index 0, so only the first key is compared with
                    // DEFAULT_KEY; otherwise type stays -1.
                    for (int i = 0; i < mem.pathKeys.size(); i++) {
                        if (i >= 1) {
                            break;
                        }
                        if (((PathKey) mem.pathKeys.get(i)).equals(PathKey.DEFAULT_KEY)) {
                            type = 0;
                            break;
                        }
                    }
                    System.currentTimeMillis();
                    // For example, keys [DEFAULT_KEY] take item.path, [DEFAULT_KEY, a, b] send [a,
                    // b] to matchAll, and [a, b] go to matchPath.
                    if ((mem.pathKeys.size() == 1) && (type == 0)) {
                        subItem.path = item.path;
                    } else if (type == 0) {
                        if (group1G == null) {
                            group1G = FileTreeScanner.scanSubFolder(
                                    storagePathList, item.path);
                        }
                        // The keys after the marker, copied so the cached category keeps its own list.
                        subItem.filePaths = TrashPathRules.getInstance().matchAll(
                                new ArrayList<PathKey>(mem.pathKeys.subList(1, mem.pathKeys.size())), group1G, subItem, support);
                    } else {
                        if (group1G == null) {
                            group1G = FileTreeScanner.scanSubFolder(
                                    storagePathList, item.path);
                        }
                        subItem.path = FileTreeScanner.matchPath(mem.pathKeys,
                                group1G, libs);
                    }
                } else {
                    subItem.path = item.path;
                }
                // fillItem stores the sub-item's code, as a string, in pkg and stores uuid as the
                // package name.
                source = String.valueOf(mem.code);
                fillItem(item, subItem, uuid, source);
                if (!TextUtils.isEmpty(subItem.path)) {
                    // Without a rule group the sub-item is added unchanged. Otherwise the first
                    // rule whose path equals the lowercased sub-item path sets expireDays from its
                    // count and marks inDate, and the sub-item is added either way.
                    if ((!support) || (rules == null)) {
                        subItems.add(subItem);
                    } else {
                        String compareValue = subItem.path.toLowerCase(Locale.US);
                        for (TaskParams rule : rules) {
                            if (compareValue.equals(rule.path)) {
                                subItem.expireDays = rule.count;
                                subItem.inDate = true;
                                break;
                            }
                        }
                        subItems.add(subItem);
                    }
                }

            }
            if (DebugConfig.DEBUG_AVI_DIR) {
                // collect scanned folders that no sub-item covers
                if ((group1G != null) && (group1G.children != null)
                        && (group1G.children.size() != 0)) {
                    for (FileNode child : group1G.children) {
                        boolean added = false;
                        for (TrashItem sub : subItems) {
                            if (sub.filePaths != null) {
                                for (String path : sub.filePaths) {
                                    if (path.startsWith(child.path)) {
                                        added = true;
                                        break;
                                    }
                                }
                            } else if (sub.path.startsWith(child.path)) {
                                added = true;
                                break;
                            }
                        }

                        // A folder already in libs is not added twice.
                        if ((!added) && (!libs.contains(child.path))) {
                            libs.add(child.path);
                        }
                    }
                }

                // Trims file paths covered by other items before the second pass, so libs is
                // compared against the reduced lists.
                removeCovered(subItems);
                // Iterates backwards so removing index i leaves the entries still to be checked in
                // place. A folder exactly equal to any sub-item path or file path is dropped.
                for (int i = libs.size() - 1; i >= 0; i--) {
                    String path = (String) libs.get(i);
                    boolean hit = false;
                    for (TrashItem sub : subItems) {
                        if (sub.filePaths != null) {
                            for (String compared : sub.filePaths) {
                                if (compared.equals(path)) {
                                    hit = true;
                                    break;
                                }
                            }
                        } else if (sub.path.equals(path)) {
                            hit = true;
                            break;
                        }
                    }

                    if (hit) {
                        libs.remove(i);
                    }
                }
                // The folders still uncovered are saved under o_c_y_s.
                ListUtils.save(this.context, libs, "o_c_y_s");
            }

            // The scanned tree is cleared once, after every sub-item has used it.
            if (group1G != null) {
                group1G.clear();
            }
        } catch (Exception e) {
        }
        return subItems;
    }

    /**
     * Appends one catch-all item for the item's folder to list and returns the same list. A null
     * list, or one holding a single entry whose path equals item.path, is returned unchanged. The
     * new item is given type 33, kind 8 and moveToEnd, and it shares the parent's extra and path.
     */
    public List<TrashItem> addUninstalledOther(TrashItem item,
            ArrayList<String> storagePathList, List<TrashItem> list, int tid) {
        if ((list == null)
                || ((list.size() == 1) && (((TrashItem) list.get(0)).path
                        .equals(item.path)))) {
            return list;
        }
        TrashItem subItem = new TrashItem();
        TrashMeta meta = new TrashMeta();
        meta.tid = tid;
        meta.len = 0;
        meta.sid = -1;
        meta.x = "getUninstalledTrashOthers";
        meta.src = 2;
        subItem.meta = meta;
        subItem.sourceId = (item.sourceId | 0x3E900000);
        subItem.name = DexScanUtils.getStringResource(context,
                "trash_clear_uninstalled_trash_other", "Other files");
        subItem.kind = 8;
        // With no sub-items on item, the level is uninstalledLevel when nonzero and item.level
        // otherwise; for example, uninstalledLevel 0 and level 3 give 3. With sub-items, the level
        // is 1.
        if ((item.subItems == null) || (item.subItems.size() == 0)) {
            subItem.level = item.uninstalledLevel == 0 ? item.level
                    : item.uninstalledLevel;
        } else {
            subItem.level = 1;
        }
        subItem.extra = item.extra;
        subItem.path = item.path;
        subItem.type = 33;
        subItem.moveToEnd = true;
        // The other sub-items' folders, lowercased as the scanners compare them, are no other
        // files: the scan skips them and a clean keeps them.
        subItem.dirFiles = new ArrayList<String>();
        for (TrashItem sibling : list) {
            subItem.dirFiles.add(sibling.path.toLowerCase(Locale.US));
        }

        // extraPaths is copied into a new list. While packageName is empty each entry is tried in
        // turn, so the first non-empty entry becomes the package name.
        List<String> sigs = item.extraPaths;
        if (sigs != null) {
            subItem.extraPaths = new ArrayList<String>();
            for (String sig : sigs) {
                subItem.extraPaths.add(sig);
                if (TextUtils.isEmpty(subItem.packageName)) {
                    subItem.packageName = sig;
                }
            }
        }
        list.add(subItem);
        return list;
    }

    /**
     * Resolves sub-items the same way as getTrashDetails, but without expiry rules or debug folder
     * collection: support only tells matchAll whether a rule group exists, and matchPath gets null
     * instead of a folder list. A null category throws at the first line of the try, and the
     * method returns null.
     */
    public List<TrashItem> getUninstalledTrashDetails(TrashItem item,
            String uuid, ArrayList<String> storagePathList,
            RuleConfigLoader ruleConfigLoader, int tid) {
        List<TrashItem> subItems = null;
        ScanCategory category = loadEntry(item.sourceId);
        try {
            if ((category.subItems == null) || (category.subItems.size() == 0)) {
                return null;
            }
            subItems = new ArrayList<TrashItem>();
            int subCount = 0;
            boolean support = ruleConfigLoader.getRuleGroup(item.path
                    .toLowerCase(Locale.US)) != null;

            FileNode group1G = null;

            for (ScanSubItem mem : category.subItems) {
                TrashItem subItem = new TrashItem();
                TrashMeta meta = new TrashMeta();
                meta.len = 1;
                meta.sid = category.ruleId;
                meta.tid = tid;
                meta.x = "getUninstalledTrashDetailList";
                meta.src = 1;
                subItem.meta = meta;
                // Sub-item ids count from 1 above bit 20; for example, parent id 5 gives 5 | (1 <<
                // 20) = 1048581 for the first sub-item.
                subItem.sourceId = (item.sourceId | (++subCount << 20));
                subItem.name = mem.title;
                subItem.kind = mem.kind;
                subItem.level = mem.level;
                subItem.uninstalledLevel = mem.uninstalledLevel;

                String source;
                if (mem.pathKeys.size() > 0) {
                    int type = -1;
                    for (int i = 0; i < mem.pathKeys.size(); i++) {
                        if (i >= 1) {
                            break;
                        }
                        if (((PathKey) mem.pathKeys.get(i)).equals(PathKey.DEFAULT_KEY)) {
                            type = 0;
                            break;
                        }
                    }

                    System.currentTimeMillis();
                    if ((mem.pathKeys.size() == 1) && (type == 0)) {
                        subItem.path = item.path;
                    } else if (type == 0) {
                        if (group1G == null) {
                            group1G = FileTreeScanner.scanSubFolder(
                                    storagePathList, item.path);
                        }
                        subItem.filePaths = TrashPathRules.getInstance().matchAll(
                                new ArrayList<PathKey>(mem.pathKeys.subList(1, mem.pathKeys.size())), group1G, subItem, support);
                    } else {
                        if (group1G == null) {
                            group1G = FileTreeScanner.scanSubFolder(
                                    storagePathList, item.path);
                        }
                        subItem.path = FileTreeScanner
                                .matchPath(mem.pathKeys, group1G, null);
                    }
                } else {
                    subItem.path = item.path;
                }
                source = String.valueOf(mem.code);
                fillItem(item, subItem, uuid, source);
                // fillItem already set packageName from uuid. When uuid is null, this replaces it
                // with the first extraPaths entry, or with null when that list is empty.
                if ((uuid == null) && (item.extraPaths != null)) {
                    subItem.packageName = (item.extraPaths.size() > 0 ? (String) item.extraPaths.get(0)
                            : null);
                }
                if (!TextUtils.isEmpty(subItem.path)) {
                    subItems.add(subItem);
                }
            }
            if (group1G != null) {
                group1G.clear();
                group1G = null;
            }
        } catch (Exception e) {
        }
        return subItems;
    }

    /**
     * Removes from each item's filePaths every path that starts with some listed item's path, then
     * drops items left with no file paths. Both loops run backwards so removals keep pending
     * indexes valid. Items whose filePaths is null are never removed.
     */
    private void removeCovered(List<TrashItem> trashList) {
        if (trashList.size() > 0) {
            for (int i = trashList.size() - 1; i >= 0; i--) {
                TrashItem subItem = (TrashItem) trashList.get(i);
                if (subItem.filePaths != null) {
                    for (int j = subItem.filePaths.size() - 1; j >= 0; j--) {
                        String path = (String) subItem.filePaths.get(j);
                        List<TrashItem> whitelist = trashList;
                        for (TrashItem white : whitelist) {
                            if (path.startsWith(white.path)) {
                                subItem.filePaths.remove(j);
                                break;
                            }
                        }
                    }

                    if (subItem.filePaths.size() == 0)
                        trashList.remove(i);
                }
            }
        }
    }

    /**
     * Copies the parent's type to the sub-item and assigns it the parent's extraPaths list object,
     * not a copy. It stores storageRootPath as packageName and rule as pkg, and raises level 0 to
     * 1. For a parent of type 33, an empty packageName falls back to the first extraPaths entry
     * and a nonzero uninstalledLevel overrides level. updateChecked runs last so it sees all of
     * these values.
     */
    public static void fillItem(TrashItem item, TrashItem subItem,
            String storageRootPath, String rule) {
        subItem.packageName = storageRootPath;
        subItem.extraPaths = item.extraPaths;
        subItem.type = item.type;
        subItem.type = item.type;
        subItem.pkg = rule;
        if (subItem.level == 0) {
            subItem.level = 1;
        }
        if (item.type == 33) {
            if ((TextUtils.isEmpty(subItem.packageName)) && (item.extraPaths != null)
                    && (item.extraPaths.size() > 0)) {
                subItem.packageName = (String) item.extraPaths.get(0);
            }
            if (subItem.uninstalledLevel != 0)
                subItem.level = subItem.uninstalledLevel;
        }
        subItem.updateChecked();
    }

    /**
     * Splits each cloud string on ";" and keeps only two-part entries whose key starts with "&",
     * storing the key without that character. "&foo;Bar" maps foo to Bar, while "foo;Bar" and
     * "&a;b;c" are skipped. A later duplicate key overwrites an earlier one, and a closed database
     * gives an empty map.
     */
    public HashMap<String, String> parseKeyValues() {
        HashMap<String, String> mapNames = null;
        try {
            mapNames = new HashMap<String, String>();
            ArrayList<String> strings = getCloudStrings();
            if ((strings != null) && (strings.size() > 0)) {
                for (String data : strings) {
                    String[] array = data.split(";");
                    if (array.length == 2) {
                        String key = array[0];
                        String value = array[1];
                        if ((!TextUtils.isEmpty(key))
                                && (!TextUtils.isEmpty(value))
                                && (key.startsWith("&"))) {
                            mapNames.put(key.substring(1), value);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return mapNames;
    }
}

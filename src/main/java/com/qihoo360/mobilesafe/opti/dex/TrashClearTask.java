/*
 * Deletes the trash items the user picked. clearTrash logs media paths to stats, moves items
 * flagged moveToEnd to the end, stamps start and status times in preferences, counts the work and
 * gives the items to the result sink, then deleteItems walks the item tree. Items with file lists
 * and listed types are queued on a MultiPathTrashDeleter running on its own thread; other checked
 * items are passed to deleteMatching under each root path from the recycler; system cache items go
 * to SystemCacheCleaner and type 366 items to TrashScanner2. cancel stops the walk and empties the
 * deleter's queue, while hasPendingDeletes and getPendingItems expose what is still queued.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrashClearTask extends AbstractTrashCleaner {
    /**
     * Matched case-insensitively anywhere in the path, since find is used rather than matches.
     */
    private static final Pattern MEDIA_PATTERN = Pattern.compile(
            "dcim|WhatsApp|facebook|Viber|kakao|simcitymobile", Pattern.CASE_INSENSITIVE);
    /**
     * Created on the first clearTrash with the recycler as its white list and kept afterwards, so
     * queued deletes outlive a single clear.
     */
    private MultiPathTrashDeleter deleter;
    /**
     * totalCount is set by notifyScanSummary; deletedCount is raised per finished item and, in
     * deleteFileList, per file, and both feed notifyItem.
     */
    private int totalCount;
    private int deletedCount;

    public TrashClearTask(Context context) {
        super(context);

        this.logTag = TrashClearTask.class.getSimpleName();
    }

    /**
     * False before the first clearTrash; afterwards true while the deleter's thread is alive,
     * meaning queued items are not all done.
     */
    public boolean hasPendingDeletes() {
        boolean result = false;
        if (this.deleter != null) {
            result = this.deleter.isRunning();
        }
        return result;
    }

    /**
     * Null before the first clearTrash, otherwise a copy of the deleter's queue.
     */
    public ArrayList<TrashItem> getPendingItems() {
        ArrayList<TrashItem> result = null;
        if (this.deleter != null) {
            result = this.deleter.getQueueSnapshot();
        }
        return result;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Emptying the queue keeps items queued before the cancel from being deleted later; an
        // item whose files are being deleted still finishes.
        if (this.deleter != null)
            this.deleter.clearQueue();
    }

    /**
     * Any exception is swallowed so stats logging never stops the clear. Example:
     * "/sdcard/DCIM/Camera/a.jpg" matches "dcim" and has no "thumb", so it is logged under 18500;
     * a ".../DCIM/.thumbnails/..." path is not.
     */
    private void reportTrashItems(List<TrashItem> items) {
        try {
            if (items == null)
                return;

            for (TrashItem item : items) {
                String path = item.path;

                if (path == null)
                    continue;

                Matcher matcher = MEDIA_PATTERN.matcher(path);
                if (matcher.find()) {
                    String lower_path = path.toLowerCase();
                    if (!lower_path.contains("thumb")) {
                        StatLogger.logToStats(18500, lower_path,
                                TrashMeta.format(item.meta, item));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void clearTrash(List<TrashItem> items) {
        this.reportTrashItems(items);

        // Built only once, before begin and the walk, so deleteItems always finds a deleter when
        // called from here.
        if (this.deleter == null) {
            this.deleter = new MultiPathTrashDeleter(this.recycler);
        }

        long start = System.currentTimeMillis();
        PrefsStore.getInstance().putLong(this.context, "clear_trashclear_last_time",
                System.currentTimeMillis());
        PrefsStore.getInstance().putLong(this.context, "clear_trashclear_status",
                System.currentTimeMillis());
        if (items != null && items.size() > 0) {
            // items flagged to be moved are handled last
            List sortedItems = new ArrayList();
            // Walking backwards keeps removals from shifting unvisited indices, and flagged items
            // end up in reverse order: [A*, B, C*] becomes [B, C*, A*]. The caller's list is
            // changed in place.
            for (int i = items.size() - 1; i >= 0; i--) {
                TrashItem item = items.get(i);
                if (item.moveToEnd) {
                    sortedItems.add(item);
                    items.remove(i);
                }
            }
            items.addAll(sortedItems);
        }

        this.begin();
        // These roots are joined with item paths in deleteFiles and also passed to the result
        // sink.
        ArrayList<String> scanPaths = this.recycler.getPaths();
        this.notifyScanSummary(items, scanPaths);

        this.deleteItems(0, items, scanPaths, true);
        if (this.recycler != null) {
            this.recycler.save();
        }

        // The status stamp is set before deletion and reset to 0 here, so a nonzero value left
        // behind marks a clear that never got this far.
        PrefsStore.getInstance().putLong(this.context, "clear_trashclear_status", 0L);
        this.notifyFinished(isCancelled() ? 0 : 1);

        // Runs after the finish notice, with the same root paths used for deletion.
        if (this.resultSink != null) {
            this.resultSink.deleteEntries(scanPaths);
        }

        long time = System.currentTimeMillis() - start;
    }

    /**
     * An item without sub-items, or a null item, counts 1; one with sub-items counts their number.
     * Example: [A with none, B with 3] gives 4. Deeper sub-items are not counted.
     */
    private void notifyScanSummary(List<TrashItem> items, List<String> paths) {
        this.deletedCount = 0;
        this.totalCount = 0;

        for (TrashItem result : items) {
            if (result == null || result.subItems == null || result.subItems.size() == 0)
                ++this.totalCount;
            else
                this.totalCount += result.subItems.size();
        }

        if (this.resultSink != null) {
            long time = System.currentTimeMillis();
            this.resultSink.processSafely(items, paths, this.recycler);
        }
    }

    /**
     * depth is 0 for the top list and grows by one per recursion; the loop works on a copy and
     * stops at the first check that finds the task cancelled.
     */
    private void deleteItems(int depth, List<TrashItem> items, List<String> paths, boolean arg) {
        if (items == null || items.size() <= 0)
            return;

        ArrayList<TrashItem> itemList = new ArrayList<TrashItem>(items);

        int count = itemList.size();

        ArrayList<TrashItem> handleForSpecifiedItems = new ArrayList<TrashItem>();
        ArrayList<TrashItem> sysCacheItems = new ArrayList<TrashItem>();

        for (int i = 0; (i < count) && !isCancelled(); i++) {
            TrashItem item = itemList.get(i);
            String packageName = null;

            if (366 == item.type) { // handle for specified items
                if (item.checked) {
                    handleForSpecifiedItems.add(item);
                }
            } else if (322 == item.type) {
                if (item.subItems == null) {
                    sysCacheItems.add(item);
                } else {
                    sysCacheItems.addAll(item.subItems);
                }
            } else {
                boolean IsCheckDate = false;
                boolean IsInDate = true;
                long current = 0;
                long distance = 0;
                if (item.expireDays > 0) {
                    IsCheckDate = true;
                    IsInDate = item.inDate;
                    current = java.lang.System.currentTimeMillis();
                    // Example: expireDays 3 gives 3 × 86,400,000 = 259,200,000 ms; the long cast
                    // is applied before multiplying, so large day counts do not overflow.
                    distance = (long) 86400000 * item.expireDays;
                }

                // An item with sub-items is handled through them, not through its own files,
                // except for the type 33 step below.
                if (item.subItems != null && item.subItems.size() > 0) {
                    this.deleteItems(1 + depth, item.subItems, paths, arg);
                } else if (item.filePaths != null
                        && item.filePaths.size() > 0
                        && (item.type == 361 || item.type == 362
                                || item.type == 367 || item.type == 363
                                || item.type == 364 || item.type == 365 || item.type == 324)) {
                    // Unchecked or done items are skipped without raising the progress count.
                    if (!item.checked || item.done) {
                        continue;
                    }

                    if (this.deleter != null) {
                        // Queued items are deleted later on the deleter's thread, so progress is
                        // reported before their files are gone.
                        this.deleter.enqueue(item, IsCheckDate, IsInDate, distance);
                    } else {
                        item.filePaths = this.deleteFileList(item.filePaths, IsCheckDate, IsInDate,
                                current, distance);
                    }

                    ++this.deletedCount;
                    this.notifyItem(this.deletedCount, this.totalCount, item);
                } else {
                    if (!item.checked || item.done) {
                        continue;
                    }

                    if (item.type == 34 || item.type == 35) {
                        // Types 34 and 35 use item.path as given, with no root prefix, and pass it
                        // as its own root.
                        this.deleteMatching(item.path, true, arg, 0, true, item.type,
                                IsCheckDate, IsInDate, current, distance, item.path, null);
                    } else if (item.filePaths == null
                            || !(item.type == 321 || item.type == 33)) {
                        // Only types 321 and 33 with a file list go through each listed path;
                        // every other item uses item.path under each root.
                        this.deleteFiles(item.path, paths, arg, item,
                                IsCheckDate, IsInDate, current, distance);
                    } else {
                        int filesCount = item.filePaths.size();
                        for (int fileIndex = 0; fileIndex < filesCount; ++fileIndex) {
                            String filePath = item.filePaths.get(fileIndex);
                            this.deleteFiles(filePath, paths, arg, item, IsCheckDate, IsInDate,
                                    current, distance);
                        }
                    }

                    ++this.deletedCount;
                    this.notifyItem(this.deletedCount, this.totalCount, item);
                }

                if (item.type == 33 && item.checked) {
                    // Type 33 items that have sub-items and sit at depth 0 or 1 also get their own
                    // paths deleted after the recursion; deeper ones do not.
                    if (depth <= 1 && item.subItems != null && item.subItems.size() > 0) {
                        if (item.filePaths != null) {
                            Iterator fileIter = item.filePaths.iterator();
                            while (fileIter.hasNext()) {
                                packageName = (String) fileIter.next();
                                this.deleteFiles(packageName, paths, arg, item, IsCheckDate,
                                        IsInDate, current, distance);
                            }
                        } else {
                            this.deleteFiles(item.path, paths, arg, item, IsCheckDate, IsInDate,
                                    current, distance);
                        }
                    }
                }
            }
        }

        // Each call, including each recursive one, hands on only the system cache and type 366
        // items it collected itself, and skips both once cancelled.
        if (!isCancelled()) {
            if (sysCacheItems.size() > 0) {
                SystemCacheCleaner systemCacheCleaner = new SystemCacheCleaner(this.context);
                systemCacheCleaner.clearCaches(sysCacheItems);
            }
            if (!isCancelled()) {
                TrashScanner2.cleanTrashItems(this.context, handleForSpecifiedItems);
            }
        }
    }

    private void deleteFiles(String fileName, List<String> paths, boolean arg, TrashItem item,
            boolean isCheckDate, boolean isInDate, long current, long distance) {
        // Without this check the joined path would name the root folder itself.
        if ((fileName == null) || (fileName.length() == 0)) {
            return;
        }

        for (String path : paths) {
            // Example: root "/sdcard" and "tencent/cache" give "/sdcard/tencent/cache"; the same
            // name is tried under every root.
            String DeletePath = (String) new StringBuilder(String.valueOf(path))
                    .append(File.separator).append(fileName).toString();
            if (item.type == 33) {
                List dirFiles = null;
                if (item.dirFiles != null) {
                    // Each root gets its own list of the protected paths under it, lowercased as
                    // deleteMatching compares them.
                    dirFiles = new ArrayList<String>();
                    for (String name : item.dirFiles) {
                        dirFiles.add((path + File.separator + name).toLowerCase());
                    }
                }
                // Type 33 differs from other types only in passing false and the per-root
                // protected list instead of true and null.
                this.deleteMatching(DeletePath, true, arg, 0, false, item.type, isCheckDate,
                        isInDate, current, distance, path, dirFiles);
            } else {
                this.deleteMatching(DeletePath, true, arg, 0, true, item.type, isCheckDate,
                        isInDate, current, distance, path, null);
            }
        }
    }

    /**
     * Follows the same date and white-list rules as MultiPathTrashDeleter, but stops when
     * cancelled and returns a copy of the full input list.
     */
    private ArrayList<String> deleteFileList(ArrayList<String> fileList, boolean isCheckDate,
            boolean isInDate, long current, long distance) {
        if (fileList != null) {
            ArrayList<String> result = new ArrayList<String>(fileList);
            long start = System.currentTimeMillis();
            int fileCount = result.size();

            for (int i = 0; i < fileCount && !isCancelled(); i++) {
                long deleteStart = System.currentTimeMillis();

                String fileName = result.get(i);
                File file = new File(fileName);

                if (isCheckDate) {
                    boolean IsDeleteFile = Math.abs(current - file.lastModified()) > distance;
                    if ((isInDate && IsDeleteFile) || (!isInDate && !IsDeleteFile)) {

                        Log.v(this.logTag,
                                "TrashCLearTask debug : isCheckDate skip delete");
                        continue;
                    }
                }

                if (this.recycler != null && this.recycler.isWhiteListed(fileName)) {
                    this.recycler.preserve(file);
                } else {
                    long delete_start = System.currentTimeMillis();
                    file.delete();
                }

                // Counts each path deleted or preserved; paths skipped by the date check are not
                // counted.
                ++this.deletedCount;
            }

            return result;
        } else {
            return new ArrayList<String>();
        }
    }
}

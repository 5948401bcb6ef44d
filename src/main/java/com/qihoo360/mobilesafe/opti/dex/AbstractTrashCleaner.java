/*
 * Base for cleaners that report progress to a ScanListener and remove files found through the
 * native directory listing in TrashDatabaseReader. A single state field carries the lifecycle:
 * begin sets 1, notifyFinished 2 and cancel 3, and isCancelled is true only for 3. deleteMatching
 * walks a path recursively. It either deletes a file or hands it to the CloudWhiteList recycler
 * when the recycler contains the watched root.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public abstract class AbstractTrashCleaner
{
    protected Context context;
    protected String logTag;
    protected ScanListener listener;
    protected int state = 0;
    protected CloudWhiteList recycler = null;
    protected TempDirManager resultSink = null;
    
    public AbstractTrashCleaner(final Context context) {
        this.context = context;
    }
    
    public void setRecycler(final CloudWhiteList recycler) {
        this.recycler = recycler;
    }
    
    public void setListener(final ScanListener listener) {
        this.listener = listener;
    }
    
    public void setResultSink(final TempDirManager resultSink) {
        this.resultSink = resultSink;
    }
    
    public void begin() {
        state = 1;
        if (this.listener != null) {
            this.listener.onStarted();
        }
    }
    
    public void notifyItem(final int current, final int total, final TrashItem item) {
        if (this.listener != null) {
            this.listener.onItemFound(current, total, item);
        }
    }
    
    public void notifyFinished(final int exitCode) {
        // Overwrites a cancelled state, so isCancelled turns false after this call; read it first,
        // as TrashScanTask.cleanItems does when choosing the exit code.
        state = 2;
        if (this.listener != null) {
            this.listener.onFinished(exitCode);
        }
    }
    
    public void cancel() {
        state = 3;
    }
    
    public boolean isCancelled() {
        return state == 3;
    }
    
    /**
     * Children are always visited with isRoot true and skipEmpty false, so those two flags shape
     * only the starting path: with isRoot false the starting path itself is never removed, only
     * what lies under it. Depth counts up from the caller's value; a call started at 0 covers
     * eleven levels (0 to 10) before the check below stops it.
     */
    public void deleteMatching(final String filePath, final boolean isRoot, final boolean force, final int depth, final boolean skipEmpty, final int fileType, final boolean timeCheck, final boolean invertTime, final long timestamp, final long tolerance, final String watchPath, final List<String> immuneList) {
        if (depth > 10) {
            return;
        }
        if (TextUtils.isEmpty((CharSequence)filePath)) {
            return;
        }
        if (this.isCancelled()) {
            return;
        }
        // Decided once from watchPath and reused for every removal under this call, including the
        // recursive calls, which receive the same watchPath.
        boolean inQuarantine = false;
        if (watchPath != null && this.recycler != null) {
            inQuarantine = this.recycler.contains(watchPath);
        }
        final File target = new File(filePath);
        if (target.exists()) {
            if (target.isDirectory()) {
                // A null listing ends the call without touching the directory or anything in it.
                final List<String> children = TrashDatabaseReader.loadPaths(target.getAbsolutePath());
                if (children == null) {
                    return;
                }
                for (final String child : children) {
                    if (this.isCancelled()) {
                        return;
                    }
                    final String childPath = target.getAbsolutePath() + File.separator + child;
                    // children under an immune prefix are left untouched
                    boolean blocked = false;
                    if (immuneList != null) {
                        // Only the child path is lowercased, so immune entries must already be
                        // lowercase to match.
                        final String lower = childPath.toLowerCase();
                        for (final String name : immuneList) {
                            if (lower.startsWith(name)) {
                                blocked = true;
                                break;
                            }
                        }
                    }
                    if (!blocked) {
                        this.deleteMatching(childPath, true, force, depth + 1, false, fileType, timeCheck, invertTime, timestamp, tolerance, watchPath, immuneList);
                    }
                }
            }
            if (isRoot) {
                boolean eligible = true;
                if (target.isDirectory()) {
                    // Re-lists after the children were handled, so a directory emptied by the loop
                    // above is removed in the same pass. A directory whose listing is null or
                    // still has entries is kept, and every directory returns here.
                    final List<DirEntry> innerItems = TrashDatabaseReader.loadEntries(target.getAbsolutePath(), 10000);
                    if (innerItems != null && innerItems.size() == 0 && !skipEmpty) {
                        if (inQuarantine && this.recycler != null) {
                            this.recycler.recycle(target);
                        }
                        else {
                            target.delete();
                        }
                    }
                    return;
                }
                if (!force && ExtensionType.isExcludedType(target)) {
                    eligible = false;
                }
                // For these four type codes an .apk file is kept even when force is set.
                if (fileType == 321 || fileType == 32 || fileType == 323 || fileType == 33) {
                    if (target.getName().toLowerCase(Locale.US).endsWith(".apk")) {
                        eligible = false;
                    }
                }
                if (!eligible) {
                    return;
                }
                if (timeCheck) {
                    // True when the modification time lies more than tolerance away from
                    // timestamp. Example: timestamp 1000, tolerance 100, lastModified 950 gives a
                    // gap of 50, so false; without invertTime the file is kept, with invertTime it
                    // is removed.
                    final boolean inRange = Math.abs(timestamp - target.lastModified()) > tolerance;
                    if ((invertTime && inRange) || (!invertTime && !inRange)) {
                        return;
                    }
                }
                if (inQuarantine && this.recycler != null) {
                    this.recycler.recycle(target);
                }
                else {
                    target.delete();
                }
            }
        }
    }
}

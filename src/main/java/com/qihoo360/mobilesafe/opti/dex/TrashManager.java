/*
 * Wires one scanner and one TrashClearTask to a shared CloudWhiteList and drives them. Options set
 * through putOption turn features on only when their value equals "1". scanTrash counts the scan,
 * may attach a folder cache, configures the scanner, gives it the clearer's still-queued items or
 * null, and runs it. clearTrash counts the clear, sets the listener, may set a TempDirManager
 * result sink, and runs the clear in the calling thread.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrashManager {
    private final DexOptimizeTask scanner;
    private final CloudWhiteList filter;
    private final TrashClearTask trashClearer;
    private final Context context;
    /**
     * Empty or null names are ignored; a null value is stored but never equals "1".
     */
    private Map<String, String> options;

    public TrashManager(Context context) {
        super();

        this.options = new HashMap<String, String>();

        this.context = context;
        this.scanner = new DexOptimizeTask(this.context);
        this.filter = new CloudWhiteList(this.context);
        this.scanner.setRecycler(this.filter);
        this.trashClearer = new TrashClearTask(this.context);
        this.trashClearer.setRecycler(this.filter);
    }

    public void putOption(String name, String value) {
        if (!TextUtils.isEmpty(name)) {
            options.put(name, value);
        }
    }

    /**
     * Always returns 1, whatever the scan finds.
     */
    public int scanTrash(int sceneIndex, int[] categoryIndices, List<String> filterList, TaskListener callback) {
        StatReporter.reportCount(this.context, StatKey.TRASH_SCAN_COUNT.code);

        // The folder cache of the fast scan is only attached when the option is exactly "1". Any other value
        // leaves the scanner unchanged.
        if (this.options.containsKey("BigFolderFastScan")
                && "1".equals(options.get("BigFolderFastScan"))) {
            this.scanner.setFolderCache(new DexOptCache(this.context));
        }

        this.scanner.configureWithFilters(sceneIndex, categoryIndices, filterList, callback);
        // Pending items are passed only while the deleter's thread is alive; otherwise null is set
        // explicitly.
        if ((this.trashClearer != null) && (this.trashClearer.hasPendingDeletes())) {
            this.scanner.setQueue(this.trashClearer.getPendingItems());
        } else {
            this.scanner.setQueue(null);
        }

        this.scanner.execute();
        StatReporter.flush(this.context);

        return 1;
    }

    public void setScanCallback(TaskListener listener) {
        this.scanner.setListener(listener);
        this.scanner.cancel();
    }

    public int clearTrash(List<TrashItem> items, ScanListener listener) {
        StatReporter.reportCount(this.context, StatKey.TRASH_CLEAR_COUNT.code);

        this.trashClearer.setListener(listener);
        // Once set, nothing here removes the sink, so a later clear keeps it even if the option
        // changes.
        if (this.options.containsKey("MoveClear") && "1".equals(options.get("MoveClear"))) {
            this.trashClearer.setResultSink(new TempDirManager(this.context));
        }

        // The walk runs in the calling thread and returns after it; queued file deletions may
        // still be running.
        this.trashClearer.clearTrash(items);

        return 1;
    }

    public void cancelClear() {
        this.trashClearer.cancel();
    }

    public void onDestroy() {
    }
}

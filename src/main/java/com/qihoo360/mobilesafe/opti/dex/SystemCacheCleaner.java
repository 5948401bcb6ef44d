/*
 * Clears apps' system caches and remembers which packages were cleared recently. clearCaches takes
 * one of two routes: when the ConnectionState helper is ready, clearSelected clears the checked
 * packages through AppCacheClearer; otherwise, when every item is checked, freeStorage asks the
 * package manager to free storage and CacheClearObserver sends the finish notice later. Both
 * routes update a preference time stamp and add the packages to a static list, emptying it first
 * when the previous stamp is too old. isRecentlyCleared reads the list and the stamp together.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SystemCacheCleaner extends AbstractTrashCleaner {
    private static final String TAG = SystemCacheCleaner.class.getSimpleName();
    /**
     * Static, so shared by every instance and readable by isRecentlyCleared without one; it only
     * grows until resetClearedRecords empties it.
     */
    private static List<String> cachedPackages = new ArrayList<String>();
    private final PackageManager packageManager;
    /**
     * One observer per cleaner, so the finish notice goes back to the cleaner that made the
     * request.
     */
    private final IPackageDataObserver packageObserver;
    private final ConnectionState helper;

    public SystemCacheCleaner(Context context) {
        super(context);
        this.packageObserver = new CacheClearObserver(this);
        this.packageManager = this.context.getPackageManager();
        this.helper = new ConnectionState();
    }

    public void clearCaches(List<TrashItem> items) {
        this.begin();

        // When connected, only the checked packages are cleared, one by one, and the finish notice
        // is sent here. Otherwise the finish notice comes from CacheClearObserver once storage is
        // freed, or from here when nothing is freed.
        if (this.helper.isReady()) {
            this.clearSelected(items);
            this.notifyFinished(this.isCancelled() ? 0 : 1);
            return;
        }

        // The checked packages are recorded as cleared only once storage has been freed.
        ArrayList<String> selected = new ArrayList<String>();
        // Ends false as soon as any item is unchecked. Example: items [A checked, B unchecked]
        // leave it false, so nothing is freed or recorded.
        boolean queryRecentTime = true;
        for (TrashItem item : items) {
            if (!item.checked) {
                queryRecentTime = false;
                continue;
            }
            selected.add(item.packageName);
        }

        // The short-circuit means freeStorage runs only when every item is checked; an empty item
        // list also counts as all checked.
        if (!queryRecentTime || !this.freeStorage()) {
            this.notifyFinished(this.isCancelled() ? 0 : 1);
            return;
        }

        String TAG = "clear_app_system_cache_last_time";
        long currentTime = System.currentTimeMillis();
        // records of cleared packages are kept for 12 hours
        if ((currentTime - PrefsStore.getInstance().getLong(this.context, TAG, 0L) > 43200000L)) {
            this.resetClearedRecords();
        }

        // The stamp is written after the age check, so the check always compares against the
        // previous clear.
        PrefsStore.getInstance().putLong(this.context, TAG, System.currentTimeMillis());
        this.recordCleared(selected);
    }

    /**
     * Called by CacheClearObserver and by both routes of clearCaches.
     */
    @Override
    public void notifyFinished(int flag) {
        super.notifyFinished(flag);
    }

    private boolean freeStorage() {
        // Asks for as much free space as the whole data partition holds.
        long size = getDataPartitionSize();
        try {
            // This call can fail with an exception. In that case the observer never fires, so
            // false tells the caller to send the finish notice itself.
            this.packageManager.freeStorageAndNotify(size, this.packageObserver);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private long getDataPartitionSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // The cast happens before the multiplication, so the product stays in long; 4096 ×
        // 3,000,000 = 12,288,000,000 would overflow an int.
        return (long) statFs.getBlockSize() * statFs.getBlockCount();
    }

    private void clearSelected(final List<TrashItem> items) {
        if (items != null) {
            int count = items.size();
            if (count > 0) {
                // Only checked items are passed on; with none checked, AppCacheClearer gets an
                // empty list and the stamp is still updated.
                ArrayList<String> selected = new ArrayList<String>(count);

                for (TrashItem item : items) {
                    if (item.checked) {
                        selected.add(item.packageName);
                    }
                }
                AppCacheClearer.clearPackages(this.helper, this.context, selected);

                String TAG = "clear_app_system_cache_last_time";
                long currentTime = System.currentTimeMillis();
                if ((currentTime - PrefsStore.getInstance().getLong(this.context, TAG, 0L) > 43200000L)) {
                    this.resetClearedRecords();
                }

                PrefsStore.getInstance().putLong(this.context, TAG, System.currentTimeMillis());
                this.recordCleared(selected);
            }
        }
    }

    /**
     * Appends without removing duplicates, so a package cleared twice is listed twice, which
     * contains tolerates.
     */
    private void recordCleared(List<String> packageNames) {
        if (packageNames != null) {
            Iterator<String> iterator = packageNames.iterator();
            while (iterator.hasNext()) {
                cachedPackages.add(iterator.next());
            }
        }
    }

    private void resetClearedRecords() {
        cachedPackages.clear();
    }

    public static boolean isRecentlyCleared(Context context, String packageName) {
        boolean result = cachedPackages.contains(packageName);
        if (!result) {
            return false;
        }

        String key = "clear_app_system_cache_last_time";
        long currentTime = System.currentTimeMillis();
        // Example: A is cleared at T and B at T+11h with no reset; at T+20h A still counts as
        // recent, since the stamp is T+11h and only 9 hours have passed.
        boolean LastCleared = currentTime - PrefsStore.getInstance().getLong(context, key, 0L) <= 43200000L;

        return (result && LastCleared);
    }
}

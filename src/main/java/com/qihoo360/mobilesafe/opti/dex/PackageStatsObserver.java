/*
 * Binder callback that drives AppCacheScanner's walk through packageNames one package at a time:
 * each call handles one package's stats, then requests the next with this same observer, so only
 * one request is outstanding. All progress lives in the task: currentIndex, startTime, isPending,
 * isSkipped and the results list. When the walk is cancelled or complete, the collected results
 * are sent to the listener and the task finishes with code 0 if cancelled, 1 otherwise.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

class PackageStatsObserver extends IPackageStatsObserver.Stub {
    final AppCacheScanner task;
    
    PackageStatsObserver(AppCacheScanner task) {
        this.task = task;
    }

    @Override
    public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
        // On cancellation, the results gathered so far are still delivered, then the walk ends
        // with code 0 and no further request is made.
        if (task.isCancelled()) {
            for (TrashItem result : task.results) {
                if (task.isSkipped) {
                    result.kind = 1;
                }
                if (task.listener != null) {
                    task.listener.onItemResult(result);
                }
            }
            task.notifyFinished(0);
            return;
        }

        // A callback arriving after the index has already passed the end flushes the results and
        // finishes instead of recording stats.
        if (task.currentIndex < task.packageCount) {
            task.notifyItem(task.currentIndex, task.packageCount,
                    stats.packageName);
        } else {
            for (TrashItem result : task.results) {
                if (task.isSkipped) {
                    result.kind = 1;
                }
                if (task.listener != null) {
                    task.listener.onItemResult(result);
                }
            }
            task.notifyFinished(task.isCancelled() ? 0
                    : 1);
            return;
        }

        long cacheSize = task.getCacheSize(stats);

        // Only caches strictly larger than 20480 bytes (20 KiB) become items.
        if (cacheSize > 20480L) {
            TrashItem item = new TrashItem();
            TrashMeta meta = new TrashMeta();
            meta.src = 2;
            meta.sid = -1;
            meta.tid = 4;
            meta.len = 0;
            meta.x = "onGetStatsCompleted";
            item.meta = meta;

            item.packageName = stats.packageName;
            item.type = 322;
            item.size = cacheSize;
            item.kind = 2;
            item.checked = true;

            // Once applySizeRule returns true while the queue is not ready, isSkipped latches on
            // and every result is delivered with kind 1 at the end.
            if(task.applySizeRule(item) && !task.taskQueue.isReady() && !task.isSkipped) {
                task.isSkipped = true;
            }
            task.results.add(item);
            // Caches over 52428800 bytes (50 MiB) are also logged under stat id 18503.
            if (cacheSize > 52428800L) {
                StatLogger.logToStats(
                        18503,
                        stats.packageName, Long.toString(cacheSize));
            }
        }

        task.currentIndex++;
        // 单次查询耗时过长时直接跳到最后10个包
        if (task.currentIndex > 9
                && System.currentTimeMillis() - task.startTime > 500L
                && !task.isPending) {
            task.isPending = true;
            task.currentIndex = Math.max(task.currentIndex, task.packageCount - 10);
        }

        if (task.currentIndex < task.packageCount) {
            // Reset before each request so the next timing covers only that package.
            task.startTime = System.currentTimeMillis();
            
            String name = task.packageNames.get(task.currentIndex);
            // Passing the same observer makes the next result re-enter this method.
            task.packageManager.getPackageSizeInfo(name,
                    task.statsObserver);
        } else {
            for (TrashItem result : task.results) {
                if (task.isSkipped) {
                    result.kind = 1;
                }
                if (task.listener != null) {
                    task.listener.onItemResult(result);
                }
            }
            task.notifyFinished(task.isCancelled() ? 0
                    : 1);
        }
    }
}

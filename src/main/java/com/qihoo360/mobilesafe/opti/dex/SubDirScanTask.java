/*
 * Runnable that scans one top-level subdirectory on JunkScanner's thread pool, then reports
 * progress as finished tasks out of totalCount.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.List;

class SubDirScanTask implements Runnable {
    final JunkScanner owner;

    private final String fileName;//文件名

    private final long maxSize;//大小

    private final String filePath;//文件路径

    private final int prefixLen;//前缀长度

    private final List<String> excludeList;//排除

    SubDirScanTask(JunkScanner scanner, String name, long size, String path, int prefixLen, List<String> excludeList) {
        this.owner = scanner;
        fileName = name;
        maxSize = size;
        filePath = path;
        this.prefixLen = prefixLen;
        this.excludeList = excludeList;
    }

    @Override
    public void run() {
        // Starting at -1 gives a directory named android six levels before scanDirectory's depth
        // limit of 4; other directories get four.
        int depth = fileName.equals("android") ? -1 : 1;
        owner.scanDirectory(maxSize, filePath, depth, prefixLen, excludeList);
        // Pool threads count under the owner's lock, so no increment is lost.
        int finished;
        synchronized (owner) {
            finished = ++owner.finishedCount;
        }
        // Reports the count taken while holding the lock, so each task sends its own number even
        // if another task increases the count first.
        owner.listener.onPathFound(finished, owner.totalCount, filePath);
    }

}

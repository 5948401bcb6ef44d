/*
 * Runnable that executeScan submits once per item. run measures that item through scanItem on the
 * shared scanner unless the scanner is already cancelled, so queued tasks end right away after
 * cancel.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;

/**
 * ScanItem任务<br/>
 * 在线程池中扫描时使用到此类
 *
 */
class ScanItemTask implements Runnable {
    
    /**
     * 所属的扫描仪
     */
    final JunkScanner2 scanner;
    /**
     * 需要扫描的路径列表
     */
    private final ArrayList<String> paths;
    /**
     * 此任务需要扫描路径的条目信息
     */
    private final TrashItem item;

    ScanItemTask(JunkScanner2 scanner, ArrayList<String> paths, TrashItem item) {
        this.scanner = scanner;
        this.paths = paths;
        this.item = item;
    }
    
    @Override
    public void run()
    {
      if (!scanner.isCancelled()) {
          scanner.scanItem(paths, item);
      }
    }
}

/*
 * Finds junk folders and files for removal, then measures their sizes. startScan reads the enabled
 * modes from fileTypes and calls scanDirectories, which builds rule-based TrashItems from a folder
 * tree and the database. Items whose package is found are tagged 321 and the rest 33, and each
 * gets sub-items merged from three rule sources. Ignored paths and entries not allowed by the mode
 * are then dropped, a lowercase path→CacheEntry map is built, and the remaining items are merged
 * and counted. rescanItems and executeScan later run scanItem for each item on a thread pool;
 * scanPath and scanDirectory size each item, reuse DexOptCache entries and may pass APKs and large
 * files to apkHandler. Call setScanConfig before startScan, and startScan before rescanItems,
 * because items and totalCount come from startScan.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class JunkScanner2 extends AbstractTaskConfig
{
  private static final String TAG = JunkScanner2.class.getSimpleName();
  
  /**
   * 用于查询文件大小上限的路径配置
   */
  private List<RootSizeLimit> filterList = null;
  /**
   * 需要扫描的给定路径
   */
  private ArrayList<String> pathList;
  /**
   * Assigned to the rule loader's fileNames and passed to scanResiduals; this class does not
   * compare paths against it itself.
   */
  private List<String> excludeList;
  
  /**
   * 安装包与大文件处理器
   */
  private JunkScanner apkHandler = null;
  
  /**
   * 需要跳过的路径列表
   */
  private List<String> skipPaths = null;
  /**
   * 扫描仪最终成功找到的路径列表
   */
  private List<String> resultPaths = null;
  
  /**
   * 要扫描的条目集合
   */
  public ArrayList<TrashItem> items = null;
  
  // Counted from the pool threads that scan entries side by side.
  private final AtomicInteger processedCount = new AtomicInteger();
  /**
   * 全部条目的数量
   */
  private int totalCount = 0;
  
  /**
   * Set in startScan: the 321, 33 and 323 flags decide which item types survive filtering, the
   * large-file and APK flags gate apkHandler calls in scanDirectory, and the extra flag adds
   * system log items in scanDirectories.
   */
  private boolean enableType321 = false;
  private boolean enableType33 = false;
  private boolean enableType323 = false;
  private boolean enableLargeFile = false;
  private boolean enableApk = false;
  private boolean enableExtra = false;
  
  /**
   * Open only inside scanDirectories and closed and nulled in its finally block. mergeResults uses
   * it, so it may only run within that window. cancel() also reads it.
   */
  private TrashDatabase2 dexHelper;
  
  /**
   * Optional. When set, scanDirectory reuses per-folder results keyed by lowercase absolute path,
   * and executeScan saves them once the pool finishes.
   */
  private DexOptCache folderCache = null;
  
  /**
   * 映射关系表
   */
  public HashMap<String, CacheEntry> resultMap;
  
  /**
   * 包管理器
   */
  private final PackageManager packageManager = context.getPackageManager();
  /**
   * 路径判断器
   */
  private final ConfigStore pathChecker;
  
  public JunkScanner2(Context context)
  {
    super(context);
    // Paths in this list are measured by scanPath only when TrashScanner reports no journal for
    // the item.
    skipPaths = ConfigProvider.getInstance().getSkipPaths();
    resultPaths = new ArrayList<String>();
    pathChecker = ConfigStore.getInstance(this.context);
  }

  public void setFolderCache(DexOptCache cache) {
      folderCache = cache;
  }
  
  /**
   * Returns the live list, which collectPaths and the rule-loader pass of scanDirectories fill;
   * repeated scans keep appending to it.
   */
  public List<String> getResults()
  {
    return resultPaths;
  }
  
  /**
   * 设置扫描配置
   * 
   * @param rootLimits 路径配置列表
   * @param pathList 给定的要扫描的路径集
   * @param excludeList 传给规则加载器的文件名列表
   */
  public void setScanConfig(List<RootSizeLimit> rootLimits,
      ArrayList<String> pathList, List<String> excludeList)
  {
    filterList = rootLimits;
    this.pathList = pathList;
    this.excludeList = excludeList;
  }
  
  /**
   * 设置扫描时处理Apk和大文件的处理器
   * 
   * @param handler 处理器
   */
  public void setApkHandler(JunkScanner handler) {
      apkHandler = handler;
  }
  
  /**
   * 扫描配置文件加载完毕, 调用此方法开始扫描
   */
  public void startScan() {
    // 设置扫描分支
    enableType321 = DexOptimizeTask.containsMode(fileTypes, 32);
    // Each flag is true when fileTypes contains the given mode code.
    enableType33 = DexOptimizeTask.containsMode(fileTypes, 33);
    enableType323 = DexOptimizeTask.containsMode(fileTypes, 323);
    enableLargeFile = DexOptimizeTask.containsMode(fileTypes, 35);
    enableApk = DexOptimizeTask.containsMode(fileTypes, 34);
    enableExtra = DexOptimizeTask.containsMode(fileTypes, 36);
    
    items = new ArrayList<TrashItem>();
    
    // Fills items in place; scan type 2 is passed through to every database and rule lookup.
    scanDirectories(pathList, items, 2);
    
    // On cancel, items stay unfiltered, resultMap stays unset and totalCount is not recomputed.
    if (isCancelled()) {
      return;
    }
    
    ArrayList<TrashItem> filtered = new ArrayList<TrashItem>();
    for (TrashItem t : items) {
        // Only types 321, 323 and 33 can be dropped here; items of any other type pass this check.
        if ((321 == t.type && !enableType321)
                || (323 == t.type && !enableType323)
                || (33 == t.type && !enableType33)) {
            continue;
        }
        // filterByType receives the inherited mode, so an item must pass both the ignore list and
        // the checked-state filter.
        TrashItem kept = filterPath(pathChecker, t); // 判断所扫描的目录是否为白名单中的目录
        if (kept != null) {
            kept = filterByType(kept, mode);
            if (kept != null) {
                filtered.add(kept);
            }
        }
    }
    items = filtered;
    
        // The map is built from the filtered list before merging, so every surviving sub-item path
        // gets its own entry.
        buildResultMap(items);
        
        // 合并TrashItem集合
        items = new TrashScanner(context).mergeResults(items);
        // countItems sets totalCount, which scanItem later uses as the denominator of its progress
        // reports.
        TrashScanner.propagateCount(items);
        
        countItems();
  }
  
  
  /**
   * 按扫描模式过滤条目
   * 
   * @param item 条目
   * @param scanMode 扫描的模式
   * @return 更新后的条目
   */
  private TrashItem filterByType(TrashItem item, int scanMode) {
    TrashItem result = item;
    // Mode 11 keeps everything, mode 12 keeps checked entries, mode 13 keeps unchecked ones, and
    // any other mode returns null for every item. A parent with sub-items is always kept, even if
    // its filtered list ends up empty. Example: in mode 12, subs checked [true, false, true] leave
    // 2 subs.
    if (11 == scanMode) {
        // 不过滤
        
    } else if (12 == scanMode) {
        if (item.subItems == null || item.subItems.size() == 0) {
            if (!item.checked) {
                result = null;
            }
        } else {
            ArrayList<TrashItem> subPkgs = new ArrayList<TrashItem>();
            for (TrashItem sub : item.subItems) {
                if (sub.checked) {
                    subPkgs.add(sub);
                }
            }
            item.subItems = subPkgs;
            result = item;
        }
    } else if (13 == scanMode) {
        if (item.subItems == null || item.subItems.size() == 0) {
            if (item.checked) {
                result = null;
            }
        } else {
            ArrayList<TrashItem> subPkgs = new ArrayList<TrashItem>();
            for (TrashItem sub : item.subItems) {
                if (!sub.checked) {
                    subPkgs.add(sub);
                }
            }
            item.subItems = subPkgs;
            result = item;
        }
    } else {
        result = null;
    }
    return result;
}


  /**
   * 判断需要扫描的目录
   * 
   * @return 返回null, 表示不需要扫描该目录; 否则返回过滤后的条目
   */
  public static TrashItem filterPath(ConfigStore checker, TrashItem item)
  {
    // An ignored parent is dropped whole. Otherwise ignored sub-items are removed in place, and
    // the parent is dropped if none remain. A parent with no sub-items is checked only by its own
    // path.
    if (checker.isIgnored(item.path)) {
      item = null;
    } else if ( item.subItems != null && item.subItems.size() > 0) {
        ArrayList<TrashItem> subItems = new ArrayList<TrashItem>();
        for (TrashItem sub : item.subItems) {
            if (!checker.isIgnored(sub.path)) {
                subItems.add(sub);
            }
        }
        if (subItems.isEmpty()) {
            item = null;
        } else {
            item.subItems = subItems;
        }
    }
    return item;
  }
  
  /**
   * <p>扫描目录</p>
   * <ul>
   * <li> 1. 遍历规则条目, 区分已安装应用的残留与卸载残留;</li>
   * <li> 2. 合并规则匹配到的子条目;</li>
   * <li> 3. 补充其他的扫描结果.</li>
   * </ul>
   * 
   * @param basePaths 给定的要扫描的路径集
   * @param items 新的条目列表, 用来保存处理后的条目
   * @param tp 扫描类型
   */
  public void scanDirectories(ArrayList<String> basePaths, ArrayList<TrashItem> items, int tp)
  {
    // 规则加载器
    RuleConfigLoader ruleLoader = new RuleConfigLoader(context, 2);
    
    // The folder tree must exist before buildTrashList, which matches rules against it.
    final FileNode tree = FileTreeScanner.scanFolders(context, basePaths);
    dexHelper = new TrashDatabase2(context);
    try
    {
        List<TrashItem> rules = dexHelper.buildTrashList(tree, tp);
        
        // Set before the loop so every findFileByPattern and rule lookup below sees the same
        // names.
        ruleLoader.fileNames = excludeList;
        
        if (rules != null)
        {
            for (TrashItem t : rules)
            {
                if (isCancelled())
                {
                    return;
                }
                
                // Type 323 items skip package resolution and sub-item collection entirely.
                if (323 == t.type) {
                    items.add(t);
                    continue;
                }
                
                String packageName = null;
                boolean gotPkg = false;
                
                String pathLower = t.path.toLowerCase(Locale.US);
                // Items whose count is 10 skip the package lookup and go straight to the 321
                // branch. Other items need extraPaths, or they are dropped.
                if (10 != t.count) {
                    if (t.extraPaths == null) {
                        continue;
                    }
                    // Tries each candidate package until one is installed. If none is, packageName
                    // still holds the last candidate tried.
                    Iterator<String> iterator = t.extraPaths.iterator();
                    while (iterator.hasNext()) {
                        packageName = iterator.next();
                        gotPkg = DexScanUtils.isPackageInstalled(context, packageName);
                        if (gotPkg) {
                            break;
                        }
                    }
                    
                    if (!gotPkg) {
                        // Falls back to a pattern match on the lowercase path. A hit counts as
                        // found and is appended to extraPaths, but name and packageName are left
                        // unset.
                        packageName = ruleLoader.findFileByPattern(pathLower);
                        if (packageName != null) {
                            gotPkg = true;
                        
                            if (t.extraPaths != null) {
                                t.extraPaths.add(packageName);
                            }
                        }
                    } else {
                        // Only an installed package gives the item its app label and packageName.
                        t.name = AppLabelUtils.getAppLabel(packageName, packageManager);
                        t.packageName = packageName;
                    }
                }
                
                // The 321 branch: database details are merged with the rule matches, and every
                // resulting sub is retagged 321 so that later type checks treat it like its
                // parent.
                if (gotPkg || 10 == t.count) {
                    // 已安装的
                    t.type = 321;
                    
                    // 读取表中关于目录下的子目录和文件后拼装TrashItem集合
                    List<TrashItem> subs = dexHelper.getTrashDetails(t, packageName, basePaths, ruleLoader, 2);
                    
                    // Rule matches are appended to subs, or become subs when it is null.
                    subs = collectResults(basePaths, ruleLoader, t, packageName, pathLower, subs);
                    
                    if (subs != null) {
                        for (TrashItem sub : subs) {
                            sub.type = 321;
                        }
                        t.subItems = subs;
                    }
                    items.add(t);
                } else {
                    // 未安装的
                    t.type = 33;
                    
                    // The 33 branch mirrors the 321 branch but uses the uninstalled-detail query,
                    // and addUninstalledOther may extend the sub list.
                    List<TrashItem> subs = dexHelper.getUninstalledTrashDetails(t, packageName, basePaths, ruleLoader, 2);
                    
                    subs = collectResults(basePaths, ruleLoader, t, packageName, pathLower, subs);
                    
                    if (subs != null) {
                        for (TrashItem sub : subs) {
                            sub.type = 33;
                        }
                        t.subItems = dexHelper.addUninstalledOther(t, basePaths, subs, 2);
                        items.add(t);// 卸载残留 
                    } else {
                        // With no subs, the first extraPaths entry becomes the packageName when
                        // none was set.
                        if (TextUtils.isEmpty(t.packageName) && t.extraPaths != null
                                && t.extraPaths.size() > 0) {
                            t.packageName = t.extraPaths.get(0);
                        }
                        items.add(t);// 卸载残留 
                    }
                }
            }
        }
    }
    catch (Exception ex)
    {
    }
    finally
    {
        // Nulling the field stops a later cancel() from flagging a closed helper.
        if (dexHelper != null)
        {
            dexHelper.close();
            dexHelper = null;
        }
    }
    
    // The extra and residual passes run even if the rule pass ended early through an exception.
    if (enableExtra) {
        TrashScanner2 scanner = new TrashScanner2(context, null);
        scanner.addSystemLogItems(items, basePaths, 2);
    }
    TrashScanner scanner = new TrashScanner(context);
    scanner.scanResiduals(basePaths, items, excludeList, 2, ruleLoader);
    
    // Must run before the existing-entries pass, so the contains check below skips paths already
    // collected.
    collectPaths(items);
    
    if (isCancelled()) {
      return;
    }
    
    // Adds rule-loader entries whose paths are not yet known, normalized first; a cancel here
    // leaves the earlier results in place.
    List<TrashItem> results = ruleLoader.findExistingEntries(basePaths);
    if (results != null) {
        for (TrashItem t : results) {
            if (isCancelled()) {
              return;
            }
            if (!resultPaths.contains(t.path)) {
              resultPaths.add(t.path);
              TrashDatabase2.normalizeItem(t);
              items.add(t);
            }
        }
    }
    
    // Clears the shared rule singleton once this scan no longer needs it.
    TrashPathRules.getInstance().clear();
    
    if (DebugConfig.enabled) {
      DebugConfig.dump(context);
    }
  }
  
  /**
   * 将规则匹配到的子条目合并到给定的列表中
   * 
   * @param basePaths 基础路径集合
   * @param loader 规则加载器
   * @param t 条目
   * @param packageName 包名
   * @param path 小写的条目路径
   * @param results 子条目列表
   * @return 合并后的子条目列表，results 为 null 时是规则找到的条目
   */
  private List<TrashItem> collectResults(ArrayList<String> basePaths, RuleConfigLoader loader, TrashItem t, String packageName, String path,
          List<TrashItem> results)
  {
      // The three rule sources are merged in a fixed order into results.
      List<TrashItem> matches;
      // The three rule sources are merged in a fixed order: formatted rules, then sub-rule files,
      // then glob rule files. Each match is filled through mergeResults.
      matches = loader.buildFormattedRules(path, t);
      results = mergeResults(t, packageName, results, matches);
      matches = loader.findSubRuleFiles(path, basePaths, t);
      results = mergeResults(t, packageName, results, matches);
      matches = loader.findGlobRuleFiles(path, basePaths, t);
      return mergeResults(t, packageName, results, matches);
  }
  
  /**
   * 再次进行扫描
   */
  public void rescanItems() {
      // Reuses the items left by startScan; nothing runs if no base paths are configured.
      if (pathList != null && pathList.size() >= 1) {
          executeScan(pathList, items);
      }
  }
  
  /**
   * 使用线程池扫描
   * 
   * @param basePaths
   * @param items
   */
  public void executeScan(ArrayList<String> basePaths, ArrayList<TrashItem> items) {
      // The pool is sized by CPU count, and one ScanItemTask is submitted per item; every task
      // shares processedCount and the listener.
      ExecutorService exec = Executors.newFixedThreadPool(DexScanUtils.getCpuCount());
      for (TrashItem item : items) {
          exec.execute(new ScanItemTask(this, basePaths, item));
      }
      
      exec.shutdown();
      try {
          // Waits at most 600 seconds. An interrupt is ignored, and the cache is saved either way.
          exec.awaitTermination(10 * 60L, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
      }
      
      if (folderCache != null) {
          folderCache.saveEntries();
      }
  }
  
  /**
   * 扫描一个扫描项目
   * 
   * @param pathList 需要扫描的路径列表
   * @param item 条目对象
   */
  public void scanItem(ArrayList<String> pathList, TrashItem item) {
      boolean scanned = false;
      List<TrashItem> subItems = item.subItems;
      
      if (subItems != null && subItems.size() > 0) {
          long fileSize = 0L;
          long day = 0L;
          // Iterates over a copy because the expiry copies below are appended to subItems itself.
          List<TrashItem> subItems2 = new ArrayList<TrashItem>(subItems);
          List<TrashItem> subItems3 = null;
          for (TrashItem sub : subItems2) {
              if (isCancelled()) {
                  break;
              }
              // A child with days > 0 also gets a copy that counts only files older than days,
              // labelled with the day count, e.g. days 7 gives "name[[[7]]]". The original is
              // marked to keep recent files.
              if (sub != null && sub.expireDays > 0) {
                  TrashItem newSub = sub.copy();
                  newSub.checked = true;
                  newSub.kind = 2;
                  newSub.inDate = false;
                  sub.inDate = true;
                  
                  newSub.name = new StringBuilder(String.valueOf(newSub.name)).append("[[[").append(newSub.expireDays).append("]]]").toString();
                  
                  if (subItems3 == null) {
                      subItems3 = new ArrayList<TrashItem>(3);
                  }
                  subItems3.add(newSub);
              }
              if (sub != null) {
                  // 实际扫描:
                  scanItemPaths(sub, pathList, item);
                  // modifiedTime is increased by file counts in scanPath, so day sums counts
                  // rather than times.
                  day += sub.modifiedTime;
                  fileSize += sub.size;
              }
              
              // One tick per original sub, matching countItems; the expiry copies add no ticks.
              notifyItem(processedCount.incrementAndGet(), totalCount, item.name);
          }
          
          // Copies are scanned after all the originals and attached only when they found data.
          if (subItems3 != null) {
              for (TrashItem sub : subItems3) {
                  if (isCancelled()) {
                      break;
                  } else {
                      scanItemPaths(sub, pathList, item);
                      if (sub.size > 0) {
                          day += sub.modifiedTime;
                          fileSize += sub.size;
                          subItems.add(sub);
                      }
                  }
              }
          }
          
          // The totals overwrite the parent's values rather than adding to them.
          item.modifiedTime = day;
          item.size = fileSize;
      } else {
          // Leaf items are measured directly from their own path.
          scanned = scanPath(item.path, pathList, item);
          notifyItem(processedCount.incrementAndGet(), totalCount, item.name);
      }
      
      // A folder that was found but is empty is marked kind 2, except for the path autonavidata60.
      if (scanned && item.size == 0 && item.path != null
              && !item.path.equals("autonavidata60")) {
          item.kind = 2;
      }
      
      // Type 368 items are reported only when they have data, and they skip the cleanup below.
      if (368 == item.type) {
          if (item.size > 0) {
              reportItem(item);
          }
          return;
      }
      
      // For type 33, finds the last moveToEnd sub. It is removed if scanDirectory never set its
      // scanned flag, and the search stops there either way.
      if (item.type == 33 && item.subItems != null
              && item.subItems.size() > 0) {
          for (int i = item.subItems.size() - 1; i >= 0; i--) {
              TrashItem sub = item.subItems.get(i);
              if (sub.moveToEnd) {
                  if (!sub.scanned) {
                      item.subItems.remove(i);
                  }
                  break;
              }
          }
      }
      
      // Empty type 33 items get a nominal 4096 bytes and are still reported; empty items of other
      // types are dropped silently.
      if (item.size == 0) {
          if (item.type == 33) {// 卸载残留
              
              if (item.size == 0) {
                  item.size = 4096;
              }
              reportItem(item);
          }
          return;
      }
      
      // Removes zero-size subs from the end so that earlier indexes stay valid, then reports the
      // item only if any subs remain.
      if (subItems != null && item.type != 33) {
          for (int i = subItems.size() - 1; i >= 0; i--) {
              try {
                  TrashItem sub = subItems.get(i);
                  if (sub.size == 0) {
                      subItems.remove(sub);
                  }
              } catch (Exception e) {
              }
          }
          if (subItems.size() > 0) {
              reportItem(item);
          }
      } else {
          reportItem(item);
      }
  }
  
  /**
   * 扫描条目路径
   * 
   * @param sub 要扫描的子条目
   * @param pathList 要扫描的全路径列表
   * @param parent 父条目
   */
  private boolean scanItemPaths(TrashItem sub, ArrayList<String> pathList, TrashItem parent) {
      boolean scanned = false;
      // With several filePaths, each one adds to the sizes, but the returned flag reflects only
      // the last path.
      if (sub.filePaths != null) {
          for (String filePath : sub.filePaths) {
              scanned = scanPath(filePath, pathList, sub);
          }
      } else {
          scanned = scanPath(sub.path, pathList, sub);
      }
      
      // A type 33 sub that was found but is empty is given kind 2 and a nominal 4096 bytes.
      if (scanned && sub.type == 33 && sub.size == 0 && sub.path != null) {
          sub.kind = 2;
          sub.size = 4096;
      }
      
      return scanned;
  }
  
  /**
   * 计算扫描数量
   */
  public int countItems() {
      // A leaf counts 1 and a parent counts its subs. Example: A with no subs and B with 3 subs
      // gives 4.
      int ncnt = 0;
      for (TrashItem t : items) {
          if (t.subItems == null || t.subItems.size() == 0) {
              ncnt++;
          } else {
              ncnt += t.subItems.size();
          }
      }
      totalCount = ncnt;
      return ncnt;
  }
  
  
  /**
   * Each new match is filled with the parent and package, then appended to results in place. If
   * results is null, matches is returned instead. On cancel, nothing is appended.
   */
  private List<TrashItem> mergeResults(TrashItem parent, String packageName, List<TrashItem> results, List<TrashItem> matches) {
      if (matches == null) {
          return results;
      }
      
      for (TrashItem t : matches) {
          if (isCancelled()) {
              return results;
          }
          // Each match is filled with the parent and package before it joins results.
          dexHelper.fillItem(parent, t, packageName, t.pkg);
      }
      if (results == null) {
          return matches;
      }
      
      results.addAll(matches);
      return results;
  }
  
  /**
   * Leaf items add their own path. Parents add each sub's filePaths, or the sub's path when
   * filePaths is null. Empty strings are skipped, and duplicates are kept.
   */
  private void collectPaths(ArrayList<TrashItem> items) {
      for (TrashItem t : items) {
          if (t.subItems == null || t.subItems.size() <= 0) {
              if (!TextUtils.isEmpty(t.path)) {
                  resultPaths.add(t.path);
              }
          } else {
              for (TrashItem sub : t.subItems) {
                  if (sub.filePaths != null) {
                      for (String path : sub.filePaths) {
                          if (!TextUtils.isEmpty(path)) {
                              resultPaths.add(path);
                          }
                      }
                  } else {
                      if (!TextUtils.isEmpty(sub.path)) {
                          resultPaths.add(sub.path);
                      }
                  }
              }
          }
      }
  }
  
  /**
   * 将扫描结果向外抛
   * 
   * @param item 扫描到的结果
   */
  private void reportItem(TrashItem item) {
      // Nothing reaches the listener after cancel, or when no listener is set.
      if (isCancelled() || listener == null) {
          return;
      }
      listener.onItemResult(item);
  }
  
  /**
   * 扫描路径
   * 
   * @param path 待扫描的路径
   * @param basePaths 基础路径集合, 待扫描的路径是path在基础路径下的目录
   * @param t TrashItem
   * @return 是否在某个基础路径下找到了该目录
   */
  public boolean scanPath(String path, List<String> basePaths, TrashItem t)
  {
    boolean needCheck;
    // Media detection runs only while the item is still kind 0.
    if (t.kind == 0) {
        needCheck = true;
    } else {
        needCheck = false;
    }
    boolean found = false;
    long totalSize = 0L;
    long fileCount = 0L;
    
    boolean shouldScan;
    // Skip-listed paths are measured only when hasJournal returns false.
    if (skipPaths.contains(path)) {
      shouldScan = !new TrashScanner(context).hasJournal(t, basePaths);
    } else {
      shouldScan = true;
    }
    if (shouldScan)
    {
      for (String basePath : basePaths)
      {
        if (isCancelled()) {
          break;
        }
        // The relative path is joined to every base path, and each base where it is a directory
        // adds to the totals.
        File file = new File(new StringBuilder(String.valueOf(basePath)).append(File.separator).append(path).toString());
        if (file.isDirectory())
        {
          ScanOptions options = scanDirectory(file, needCheck, basePath.length(), t);
          if (needCheck)
          {
            // The first media hit sets kind 1 and, if flags is unset, sets flags to the detected
            // file type; detection is then off for the remaining bases.
            if (options.checkModified)
            {
              t.kind = 1;
              if (t.flags == 0) {
                t.flags = options.scanDepth;
              }
            }
            needCheck = !options.checkModified;
          }
          // At least 20 large images promote a kind 2 item to kind 1.
          if ((t.kind == 2) && (options.skipEmpty)) {
            t.kind = 1;
          }
          // Overwritten on each base, so the last directory found decides the value.
          t.hidden = options.checkModified;
          // In ScanOptions, tolerance carries the file count and timestamp carries the byte total.
          fileCount += options.tolerance;
          totalSize += options.timestamp;
          found = true;
        }
      }
      
    }
    // Added rather than assigned, so repeated calls on the same item accumulate.
    if (found)
    {
      t.modifiedTime += fileCount;
      t.size += totalSize;
    }
    return found;
}
  
  /**
   * 扫描目录<br/>
   * 按层级遍历目录下的文件列表, 最多遍历2000个目录
   * @param dir 要扫描的目录
   * @param detectMedia 是否需要判断媒体文件类型
   * @param basePathLength 基础路径长度
   * @param item TrashItem
   */
  public ScanOptions scanDirectory(File dir, boolean detectMedia, int basePathLength, TrashItem item)
  {
    ScanOptions result = new ScanOptions();
    // 文件扫描类型,默认为0
    int fileScanType = 0;
    // 时间参数
    long now = 0L;
    long timeLimit = 0L;
    
    // 是否含有媒体文件
    boolean hasMedia = false;
    boolean keepRecent = true;// 时间参数
    
    boolean hasTime = false;// 是否按文件修改时间过滤
    if (item.expireDays > 0)
    {
      hasTime = true;
      keepRecent = item.inDate;
      now = System.currentTimeMillis();
      
      long oneDay = 1000 * 60 * 60 * 24L;
      // Example: 7 expiry days give 604,800,000 ms.
      timeLimit = oneDay * item.expireDays;
    }
    
    // 基础路径
    String appRootPath;
    // 文件数量
    long childFileLength = 0L;
    // 文件总大小
    long totalSize = 0L;
    long[] ref = new long[1];
    long[] aRef = new long[1];
    
    int cnt = 0;// 遍历目录数量达到2000个停止
    int largeImageCount = 0;// 大图片数量
    
    // 获取基础路径, 与给定的基础路径一致
    appRootPath = dir.getAbsolutePath().substring(0, basePathLength);
    // 小写目录路径
    String rootPathLower = appRootPath.toLowerCase(Locale.US);
    // The per-root limit is compared against each folder's ref value before its files are counted.
    long fileLowSizeLimit = TrashScanner.findSize(filterList, appRootPath);
    
    // 要扫描的目录队列
    LinkedList<FileSlot> itemList = new LinkedList<FileSlot>();
    // Breadth-first queue; the slot index is the depth, starting at 1.
    itemList.offer(new FileSlot(dir, 1));// 入队
    
    List<String> firstSubDirs = null;
    // 过滤出实际存在的排除目录
    if (item.dirFiles != null && item.dirFiles.size() > 0) {
        firstSubDirs = new ArrayList<String>();
        for (String subLevelDir : item.dirFiles) {
            File firstSubFile = new File(new StringBuilder(
                    String.valueOf(appRootPath)).append(File.separator)
                    .append(subLevelDir).toString());
            if (firstSubFile.isDirectory()) {
                firstSubDirs.add(subLevelDir);
            }
        }
    }
    
    while (!itemList.isEmpty())
    {
        ++cnt;
        
        // cnt counts every dequeued folder, cached ones included, so at most 2000 folders are
        // processed.
        if (cnt > 2000 || isCancelled())
        {
            break;
        }
        
        FileSlot fileSlot = itemList.poll();
        
        FolderCacheEntry entry = null;
        if (folderCache != null) {// 从缓存中读取目录的扫描结果
            entry = folderCache.getEntry(fileSlot.file.getAbsolutePath().toLowerCase(Locale.US));
        }
        
        // 目录未变化时使用缓存, 否则删除缓存
        if (entry != null) {
            File entryFile = new File(entry.path);
            if (entryFile.isDirectory() && entryFile.lastModified() == entry.modifiedTime) {
                childFileLength += entry.size;
                totalSize += entry.scanTime;
                if (fileScanType == 0 && entry.type != 0) {
                    fileScanType = entry.type;
                }
                if (!hasMedia && entry.valid) {
                    hasMedia = entry.valid;
                }
                continue;
            }
            
            folderCache.removeEntry(
                    fileSlot.file.getAbsolutePath().toLowerCase(Locale.US));
        }
        
        // Out-parameters filled by the listing call; they are reset for each folder.
        ref[0] = 0L;
        aRef[0] = 0L;

        long currTime = System.currentTimeMillis();
        
        // 获取目录的文件列表
        List<DirEntry> entries = TrashDatabaseReader.loadEntriesWithTimes(
                fileSlot.file.getAbsolutePath(), 10000, ref,
                aRef);
        
        // An unreadable folder counts as one file.
        if (entries == null) {
            ++childFileLength; // 当前遍历的目录的文件计数
            continue;
        }
        
        // 当前目录的路径
        String currDirPath = fileSlot.file.getAbsolutePath();
        int entryCount = entries.size();
        // An empty folder also counts as one file.
        if (entryCount == 0) {
            ++childFileLength; // 当前遍历的目录的文件计数
            continue; // 没有文件继续循环
        } else if (entryCount > 50 && !item.moveToEnd) {
            // 文件数大于50个
            String relPath = fileSlot.file.getAbsolutePath()
                    .substring(basePathLength + 1);
            long startTime = System.currentTimeMillis();
            long dirSize = TrashScanner.getSizeForPath(relPath);
            startTime = System.currentTimeMillis() - startTime;
            if (dirSize >= 0) {
                totalSize += (int)aRef[0] * dirSize + ref[0];
                ++childFileLength; // 当前遍历的目录的文件计数
                continue;
            }
        }
        
        boolean relocated = false;
        long batchCount = 0L;
        long batchSize = 0L;
        boolean dirRecorded = false;
        
        // 遍历目录下的条目
        for (DirEntry child : entries)
        {
            if (isCancelled()) {
                return result;
            }
            
            String childPath = new StringBuilder(String.valueOf(currDirPath))
                    .append(File.separator).append(child.path).toString();
            // 使用子文件构建一下file实例
            File childFile = new File(childPath);
            // 小写子目录路径
            String childPathLower = childPath.toLowerCase();
            // 小写的当前目录路径
            String currDirPathLower = fileSlot.file.getAbsolutePath().toLowerCase();
            
            if (child.isDirectory()) {
                boolean excludedMatch = false;
                boolean excludedParent = false;
                
                // 判断子目录是否为排除目录或其上级目录
                if (firstSubDirs != null) {
                     Iterator<String> subDirItr = firstSubDirs.iterator();
                     while (subDirItr.hasNext())
                     {
                         String subDir = subDirItr.next();
                         String fullSubDir = new StringBuilder(
                                 String.valueOf(rootPathLower))
                         .append(File.separator).append(subDir)
                         .toString();
                         // An exact match excludes the child. A child whose path begins another
                         // excluded path is marked as a parent, so its subfolders are still
                         // walked.
                         if (fullSubDir.equals(childPathLower)) {
                             excludedMatch = true;
                             break;
                         } else if (fullSubDir.startsWith(childPathLower)) {
                             excludedParent = true;
                         }
                     }
                } else {
                    excludedMatch = false;
                    excludedParent = false;
                }
                
                
                // Subfolders are enqueued down to depth 20 unless excluded. For moveToEnd items,
                // enqueued non-parent folders are also recorded in excludes and mark the item
                // scanned.
                if (fileSlot.index < 20 && !excludedMatch) {
                    itemList.offer(new FileSlot(childFile, fileSlot.index + 1));
                    if (item.moveToEnd && (!excludedParent)) {
                        if (!item.scanned) {
                            item.scanned = true;
                        }
                        if (item.excludes == null) {
                            item.excludes = new ArrayList<String>();
                        }
                        try {
                            item.excludes.add(childPathLower);
                        } catch (Exception e) {
                        }
                    }
                }
                
                continue;
            }
            // Directories never reach this point. Files count only while the folder's ref value
            // stays within the root limit.
            if ((child.isFile()) && (ref[0] <= fileLowSizeLimit))
            {
              if (item.moveToEnd)
              {
                if (!item.scanned) {
                    item.scanned = true;
                }
                // Records the current folder once per folder for moveToEnd items.
                if (!dirRecorded)
                {
                  dirRecorded = true;
                  if (item.excludes == null) {
                      item.excludes = new ArrayList<String>();
                  }
                  if (!item.excludes.contains(currDirPathLower)) {
                      item.excludes.add(currDirPathLower);
                  }
                }
              }
              if (hasTime)
              {
                boolean expired = false;
                // abs also treats future timestamps as old. Example: with 7 days, a 10-day-old
                // file is expired, so the original sub skips it and its copy (inDate false) counts
                // it.
                if (Math.abs(now - child.modified) > timeLimit) {
                  expired = true;
                }
                // keepRecent keeps only files within the limit; false keeps only expired files.
                if ((keepRecent && expired) || (!keepRecent && !expired)) {
                    continue;
                }
              }
              
              long fileSize = child.size;
              // Only the first qualifying file sets the type: class 0 over 60 KB gives 3, class 1
              // over 512 KB gives 1, class 2 over 1 MB gives 2.
              if (detectMedia && !hasMedia)
              {
                int extType = ExtensionType.classify(child.path);
                
                if (extType == 0 && fileSize > 60L * 1024L) {
                    hasMedia = true;
                    fileScanType = 3;
                } else if (extType == 1 && fileSize > 512L * 1024L) {
                    hasMedia = true;
                    fileScanType = 1;
                } else if (extType == 2 && fileSize > 1024L * 1024L) {
                    hasMedia = true;
                    fileScanType = 2;
                }
              }
              if (isLargeImage(child.path, fileSize)) {
                ++largeImageCount;
              }
              if (apkHandler != null) {
                // APKs are handed over and left out of the totals. Files over 10 MB are handed
                // over but still counted.
                if (enableApk && child.path.toLowerCase(Locale.US).endsWith(".apk")) {// 扫描到了Apk
                    boolean handled = apkHandler.relocateFile(child, currDirPath, basePathLength, item);
                    relocated = relocated || handled;
                    continue;
                }
                if (enableLargeFile && child.size > 10 * 1024L * 1024L) {// 扫描到了大文件
                    boolean handled = apkHandler.relocateFile(child, currDirPath, basePathLength, item);
                    relocated = relocated || handled;
                }
              }
              totalSize += fileSize;
              ++childFileLength; // 当前遍历的目录的文件计数
              batchCount++;
              batchSize += fileSize;
            }
        }// end 遍历目录下的条目
        
        // Stays true once any folder relocated a file.
        item.skipScan = item.skipScan || relocated;
        
        if ((folderCache != null) && (!relocated))
        {
          // Caches only this folder's own files, and only when nothing was relocated, aRef is 0
          // and there are more than 20 entries. The type and media flag stored are the running
          // values of the whole walk.
          if ((aRef[0] == 0L) && (entryCount > 20)) {
              folderCache.putEntry(fileSlot.file.getAbsolutePath().toLowerCase(Locale.US), batchCount, batchSize, fileScanType, hasMedia);
          }
        }
    }// end 遍历所有目录
    
    result.scanDepth = fileScanType;
    result.checkModified = hasMedia;
    result.tolerance = childFileLength;
    result.timestamp = totalSize;
    // 20 or more large images set skipEmpty, which lets scanPath promote a kind 2 item.
    if (largeImageCount >= 20) {
        result.skipEmpty = true;
    }
    else {
        result.skipEmpty = false;
    }
    // Records the base root whenever anything was counted; repeated scans can add the same root
    // again.
    if (childFileLength > 0) {
      
        if (item.subPaths == null) {
            item.subPaths = new ArrayList<String>();
        }
        
        try
        {
            item.subPaths.add(appRootPath);
        }
        catch (Exception e) { }
    }
    return result;
  }
  
  /**
   * 判断是否为大图片
   * 
   * @param fileName 图片文件名
   * @param fileSize 图片原始大小
   * @return 是否为大图片
   */
  private boolean isLargeImage(String fileName, long fileSize) {
      int lastDotIdx = fileName.lastIndexOf(".");
      // Rejects names with no dot, a leading dot or a trailing dot.
      if (lastDotIdx <= 0 || lastDotIdx >= fileName.length() - 1) {
          return false;
      }
      
      String fileExt = fileName.substring(lastDotIdx + 1);
      boolean isExtMatch = false;
      for (String ext : IMAGE_EXTENSIONS) {
          if (fileExt.equalsIgnoreCase(ext)) {
              isExtMatch = true;
              break;
          }
      }
      
      // Example: "a.JPG" at 500 KB returns true; the extension match ignores case and the size
      // must exceed 400 KB.
      if (isExtMatch && fileSize > 400 * 1024L) {
          return true;
      }
      
      return false;
  }
  
  @Override
  public void cancel()
  {
    // Reads the field once, because scanDirectories nulls it in its finally block.
    TrashDatabase2 helper = dexHelper;
    if (helper != null) {
      helper.cancelled = true;
    }
    super.cancel();
  }
  
  /**
   * 为每个条目配置map<key, value>关系
   * 
   * @param item 待处理的扫描项集合
   */
  public void buildResultMap(ArrayList<TrashItem> item)
  {
    HashMap<String, CacheEntry> map = new HashMap<String, CacheEntry>();
    TrashDatabase2 database = null;
    
    try
    {
        database = new TrashDatabase2(context);
        // Database pairs seed the map first, with the key used as both path and third argument;
        // item entries put later replace them.
        HashMap<String, String> keyValues = database.parseKeyValues();
        if (keyValues != null)
        {
            Iterator<Map.Entry<String, String>> iterator = keyValues.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, String> entry = iterator.next();
                CacheEntry cacheEntry = new CacheEntry(entry.getKey(), entry.getValue(), entry.getKey(), null);
                // Keys are lowercased, so lookups must lowercase too, and paths that differ only
                // in case collapse into one entry.
                map.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
            }
        }
    }
    catch (Exception e)
    {
    }
    finally
    {
        if (database != null) {
            database.close();
        }
    }
    
    // 遍历传入的条目集合
    for (TrashItem t : item) {
        if (t.subItems != null && t.subItems.size() > 0) {// 当前项目条目含有子条目
            // 一级目录的键值
            ArrayList<String> lst = new ArrayList<String>();
            // 遍历子条目
            for (TrashItem sub : t.subItems) {
                String label = sub.name;
                // moveToEnd subs get a null label.
                if (sub.moveToEnd) {
                    label = null;
                }
                // Wildcard subs add one entry for each expanded file path and also keep the
                // pattern entry.
                if (sub.path.contains("*") && sub.filePaths != null) {
                    // 路径包含*匹配符
                    for (String s : sub.filePaths) {
                        CacheEntry cacheEntry = new CacheEntry(s, label, t.name, t.packageName);
                        map.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
                        lst.add(sub.path);
                    }
                }
                CacheEntry cacheEntry = new CacheEntry(sub.path, label, t.name, t.packageName);
                map.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
                lst.add(sub.path);
            }
            // The parent entry is skipped when a sub has the same path, so the sub's label wins.
            if (lst.contains(t.path)) {
                continue;
            }
            CacheEntry cacheEntry = new CacheEntry(t.path, null, t.name, t.packageName);
            map.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
        } else { // 没有子条目
            // Leaf items use their path as the third argument, where parents use their name.
            CacheEntry cacheEntry = new CacheEntry(t.path, t.name, t.path, t.packageName);
            map.put(cacheEntry.key.toLowerCase(Locale.US), cacheEntry);
        }
    }
    
    // 指定成员变量
    resultMap = map;
}
  
  private static final String[] IMAGE_EXTENSIONS = new String[]{"jpeg","jpg", "png", "raw"};
}

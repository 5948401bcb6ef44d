/*
 * Finds junk files on storage and through a runtime service, and sorts them into lazily created
 * category items. The synchronized add and scan methods create a category on its first entry with
 * initCategory, add the path, and update its totals through accumulate. getAllItems and
 * getThumbnailItems return whichever categories exist, and clear drops them all. Runtime scans and
 * the static cleanTrashItems both connect to a service, call clearPackage before their work and
 * stopPackage afterwards. release stops the connector that the scanner owns.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrashScanner2 {
	private final static String logTag = TrashScanner2.class.getSimpleName();
    
	/**
	 * Each category field stays null until its first entry arrives, so the getters report only
	 * categories that received something.
	 */
	private TrashItem tempFiles;
	private TrashItem thumbnails;
	private TrashItem invalidThumbnails;
	private TrashItem appLogs;
	private TrashItem emptyDirs;
	private TrashItem lostDir;

	/**
	 * Created on the first loadRuntimeTrash; each later call appends another set of items instead
	 * of replacing the earlier ones.
	 */
	private List<TrashItem> runtimeItems;
	private final Context appContext;
	private final ResultListener callback;
	/**
	 * Reset to false at the start of scanRuntimeTrash and checked between service queries to end
	 * the scan early.
	 */
	private boolean scanAborted;
	/**
	 * One connector per scanner, created in the constructor; scanRuntimeTrash connects through it
	 * and release stops it.
	 */
	private final ClearServiceConnector connector;
	
	public TrashScanner2(Context context, ResultListener listener) {
		appContext = context;
		callback = listener;
		connector = new ClearServiceConnector();
	}

	public void release() {
	    if (connector != null) {
	        connector.stop();
	    }
	}
	
	/**
	 * Builds a new item whose meta stores sid in tid while meta.sid is always -1, then stores the
	 * item in the field that type selects. Each listed type gets an empty filePaths list. An
	 * unlisted type builds the item and discards it, so no field changes.
	 */
	private void initCategory(int type, int sid) {
	    TrashItem item = new TrashItem();
	    TrashMeta meta = new TrashMeta();
	    meta.tid = sid;
	    meta.x = "tsisinit";
	    meta.len = 0;
	    meta.sid = -1;
	    meta.src = 2;
	    item.meta = meta;
		switch (type) {
		case 361:
			tempFiles = item;
			tempFiles.type = 361;
			tempFiles.kind = 2;
			tempFiles.filePaths = new ArrayList<String>();
			break;
		case 362:
			thumbnails = item;
			thumbnails.path = "DCIM/.thumbnails";
			thumbnails.type = 362;
			thumbnails.kind = 1;
			// The name and the pkg warning text come from string resources, with the given text as
			// a fallback.
			thumbnails.name = DexScanUtils.getStringResource(appContext, "trash_type_thumbnail", "Thumbnails");
			thumbnails.pkg = DexScanUtils.getStringResource(appContext,
					"trash_clear_trash_gallery_thumbnail_warn", "删除后可能造成相机卡顿现象");
			thumbnails.filePaths = new ArrayList<String>();
			break;
		case 363:
		    appLogs = item;
		    appLogs.type = 363;
		    appLogs.kind = 2;
		    appLogs.name = DexScanUtils.getStringResource(appContext, "trash_type_applog", "App logs");
		    appLogs.filePaths = new ArrayList<String>();
		    break;
        case 364:
            lostDir = item;
            lostDir.path = "LOST.DIR";
            lostDir.type = 364;
            lostDir.kind = 2;
            lostDir.name = DexScanUtils.getStringResource(appContext, "trash_type_lostdir", "Useless files");
            lostDir.filePaths = new ArrayList<String>();
            break;
        case 365:
            emptyDirs = item;
            // If filling in the fields throws, the item is still stored with whatever was set
            // before the exception.
            try {
                emptyDirs.type = 365;
                emptyDirs.kind = 2;
                emptyDirs.name = DexScanUtils.getStringResource(appContext, "trash_type_emptydir", "Empty folders");
                emptyDirs.filePaths = new ArrayList<String>();
            } catch (Exception e) {
            }
            break;
        case 367:
            invalidThumbnails = item;
            invalidThumbnails.path = "DCIM/.thumbnails";
            invalidThumbnails.type = 367;
            invalidThumbnails.kind = 2;
            invalidThumbnails.name = DexScanUtils.getStringResource(appContext,
                    "trash_clear_trash_gallery_invalid_thumbnail", "无效图库缩略图");
            invalidThumbnails.filePaths = new ArrayList<String>();
            break;
		default:
			break;
		}
	}
	
	/**
	 * Paths ending in LOST.DIR or /Android/obb are refused with false and change nothing. Every
	 * other path is added, and accumulate receives null, so each folder counts 4096 bytes.
	 * Example: three folders give size 12288 and a count of 3.
	 */
	public synchronized boolean addEmptyDir(boolean isForce, DirEntry entry, String path, int sid) {
	    if (path.endsWith("LOST.DIR") || path.endsWith("/Android/obb")) {
	        return false;
	    }
	    
        if (emptyDirs == null) {
            initCategory(365, sid);
        }

        // Covers an item that exists without a list, for example when setting up its fields in
        // initCategory threw before the list was made.
        if (emptyDirs.filePaths == null) {
            emptyDirs.filePaths = new ArrayList<String>();
        }
        emptyDirs.filePaths.add(path);
        accumulate(null, emptyDirs);
	    return true;
	}
	
	/**
	 * Sorts one file by the lowercased entry.path but stores the caller's path. Example:
	 * "Cache/A.TMP" goes to temp files, and "x/dalvik-cache/y" also goes there because it contains
	 * dalvik-cache. Returns true only when the file was taken; directories and other names return
	 * false.
	 */
	public synchronized boolean addTempFile(boolean isForce, DirEntry entry, String path, int sid) {
		boolean found = true;
		if (entry.isFile()) {
			String name = entry.path.toLowerCase();
			
			if (name.endsWith(".tmp") || name.endsWith(".temp") || name.contains("dalvik-cache")) {
				if (tempFiles == null) {
					initCategory(361, sid);
				}

				tempFiles.filePaths.add(path);
				accumulate(entry, tempFiles);
			} else if (name.endsWith(".log")) {
			    // gps.log files are left out and reported as not taken, before any log category is
			    // created.
			    if (name.endsWith("gps.log")) {

			        return false;
			    }			    
			    
                if (appLogs == null) {
                    initCategory(363, sid);
                }

                appLogs.filePaths.add(path);
                accumulate(entry, appLogs);
			} else {
				found = false;
			}
			
		} else {
			found = false;
		}
		return found;
	}

	/**
	 * Splits the files under rootDir/DCIM/.thumbnails three ways. Non-jpg files go straight to
	 * thumbnails. A jpg whose MediaStore thumbnail record points to an original image that still
	 * exists also goes to thumbnails. Every other jpg goes to invalidThumbnails.
	 */
	public synchronized void scanThumbnails(String rootDir, List<RootSizeLimit> rootLimits, int sid) {
		File thumbnailsDir = new File(rootDir + "/DCIM/.thumbnails");
		
		if (thumbnailsDir.exists() && thumbnailsDir.isDirectory()) {
			
			long totalDirSize = TrashScanner.findSize(rootLimits, rootDir);
			
			// The one-element array lets loadEntriesWithSize hand back the total file size
			// together with the list.
			long totalFilesSize[] = new long[1];
			List<DirEntry> entries = TrashDatabaseReader.loadEntriesWithSize(thumbnailsDir.getAbsolutePath(), 
			        10000, 
			        totalFilesSize);
			// Bails out when loading fails, or when the listed files add up to more than the size
			// recorded for this root in rootLimits, so figures that disagree never reach the
			// categories.
			if ((entries == null) || totalFilesSize[0] > totalDirSize) {
				return;
			}
			
			// Keyed by absolute path so the keys match the DATA values of the thumbnail query.
			// Jpgs stay here until they are matched, and whatever is left at the end counts as
			// invalid.
			HashMap<String, DirEntry> map = new HashMap<String, DirEntry>();
			
			for (DirEntry entry : entries) {
				String absEntryPath = thumbnailsDir.getAbsolutePath() + File.separator + entry.path;
				// Only a lowercase or an all-uppercase .jpg suffix goes to the MediaStore check. A
				// name such as a.Jpg is filed as a plain thumbnail.
				if (entry.path.endsWith(".jpg") || entry.path.endsWith(".JPG")) {
					map.put(absEntryPath, entry);
				} else {
					if (thumbnails == null) {
						initCategory(362, sid);
					}
					
					thumbnails.filePaths.add(absEntryPath);
					accumulate(entry, thumbnails);				
				}
			}
			
			if (map.size() > 0) {
				ContentResolver resolver = appContext.getContentResolver();
				
				Cursor c = null;
				try {
					// step 1 - get _data list (standard thumbnails) from THUMBNAILS database 
					String[] projection = new String[] {
							MediaStore.Images.Thumbnails.IMAGE_ID,
							MediaStore.Images.Thumbnails.DATA
					};
					List<String> keys = new ArrayList<String>(map.keySet());

					SparseArray<String> imageIds = new SparseArray<String>();

					// SQLite binds at most 999 values a query on older platforms, so the keys are
					// asked in batches of that size.
					for (int start = 0; start < keys.size(); start += 999) {
						// Builds "DATA=? or DATA=? ..." with one placeholder per key in this
						// batch. Example: 2100 keys run three queries, for 999, 999 and 102 keys.
						String whereClause = null;
						List<String> keyset = keys.subList(start, Math.min(start + 999, keys.size()));
						String stringArray[] = new String[keyset.size()];
					
						int index = 0;
					
						for (String key : keyset) {
							whereClause = (whereClause == null) ? 
									MediaStore.Images.Thumbnails.DATA + "=?" : 
									whereClause + " or " + MediaStore.Images.Thumbnails.DATA + "=?";
						
							stringArray[index++] = key;
						}
					
						c = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, 
								whereClause, stringArray, null);

						// Maps each IMAGE_ID to its thumbnail path. A later row with the same id
						// overwrites the earlier path, and a row with a missing column is skipped.
						while (c != null && c.moveToNext()) {
							int idx = c.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
							if (idx != -1) {
								int imageId = c.getInt(idx);
								idx = c.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
								if (idx != -1) {
									imageIds.put(imageId, c.getString(idx));
								}
							}
						}
					
						// Closed on every pass because c is reassigned on the next one; the
						// finally block reaches only the last cursor.
						if (c != null) {
							c.close();
						}
					}
					
					if (imageIds.size() > 0) {
					    // The ids are integers, so they are written straight into an IN list
					    // instead of placeholders. Example: keys 5 and 9 give "_id in (5, 9)".
					    String whereIds = MediaStore.Images.Media._ID + " in (" + imageIds.keyAt(0);
					    
	                    for (int i = 1; i < imageIds.size(); i++) {
	                        whereIds += ", " + imageIds.keyAt(i);
	                    }
	                    
						whereIds += ")";
						
						projection = new String[] {
								MediaStore.Images.Media._ID,
								MediaStore.Images.Media.DATA
						};
						
						c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, whereIds, null, null);
						
						// step 2 -  get _id list (standard media) from MEDIA database
						while (c != null && c.moveToNext()) {
							int idx = c.getColumnIndex(MediaStore.Images.Media._ID);
							if (idx != -1) {
								int id = c.getInt(idx);
								idx = c.getColumnIndex(MediaStore.Images.Media.DATA);
								if (idx != -1) {
									String dataPath = c.getString(idx);
									File file = new File(dataPath);
									
									// The continue leaves both the id and its path in place, so
									// the pass after this loop files that thumbnail as invalid.
									if (!file.exists()) { // 原图已不存在，留作无效缩略图处理
										continue;
									}
									
									if (thumbnails == null) {
										initCategory(362, sid);
									}
									
									String key = imageIds.get(id, null);
									DirEntry entry = map.get(key);
									// Matched ids and paths are removed here, so only unmatched
									// ones reach the invalid passes and no file lands in two
									// categories.
									imageIds.remove(id);
									map.remove(key);
									
									if (entry != null) {
										thumbnails.filePaths.add(key);
										accumulate(entry, thumbnails);	
									}
								}
							}
						}
						
						// Ids still here had no row in the media query, or their original file is
						// gone. Removing each path from the map keeps step 3 from adding it a
						// second time.
						for (int i = 0; i < imageIds.size(); i++) {
							String key = imageIds.valueAt(i);
							DirEntry entry = map.get(key);
							map.remove(key);
							
							if (entry != null) {
								if (invalidThumbnails == null) {
									initCategory(367, sid);
								}
								
								invalidThumbnails.filePaths.add(key);
								accumulate(entry, invalidThumbnails);	
		                    }
						}
					}
					
					// step 3 - invalid thumbnails (all remained in memory)
					for (Map.Entry<String, DirEntry> entry : map.entrySet()) {
						DirEntry cache = entry.getValue();
						if (cache != null) {
							if (invalidThumbnails == null) {
								initCategory(367, sid);
							}
							
							invalidThumbnails.filePaths.add(entry.getKey());
							accumulate(cache, invalidThumbnails);	
                        }
					}
				} catch (Exception e) {
				} finally {
					if (c != null) {
						try {
							c.close();
						} catch (Exception e2) {
						}
					}
				}
			}
		}
	}

	/**
	 * Appends the result of a fresh runtime scan. Calling this twice holds both sets, so
	 * getAllItems would report the runtime items twice.
	 */
	public synchronized void loadRuntimeTrash(int sid) {
        if (runtimeItems == null) {
            runtimeItems = new ArrayList<TrashItem>();
        }
            
        List<TrashItem> list = scanRuntimeTrash(appContext, sid);	
        if (list.size() > 0) {
            runtimeItems.addAll(list);
        }
	}
	
	/**
	 * Builds a new list on every call, valid thumbnails first, holding the same item objects as
	 * the fields.
	 */
	public List<TrashItem> getThumbnailItems() {
		List<TrashItem> list = new ArrayList<TrashItem>();	
	    if (thumbnails != null) {
            list.add(thumbnails);
        }
	    
	    if (invalidThumbnails != null) {
	        list.add(invalidThumbnails);
	    }
	    
		return list;
	}
	
	/**
	 * The order is fixed: temp files, thumbnails, invalid thumbnails, app logs, empty folders,
	 * lost dir, then runtime items.
	 */
	public List<TrashItem> getAllItems() {
		List<TrashItem> list = new ArrayList<TrashItem>();
		
	    if (tempFiles != null) {
            list.add(tempFiles);
        }
		
		if (thumbnails != null) {
			list.add(thumbnails);
		}
		
		if (invalidThumbnails != null) {
			list.add(invalidThumbnails);
		}
		
		if (appLogs != null) {
		    list.add(appLogs);
		}
		
        if (emptyDirs != null) {
            list.add(emptyDirs);
        }
        
        if (lostDir != null) {
            list.add(lostDir);
        }
		
		if (runtimeItems != null && runtimeItems.size() > 0) {
			list.addAll(runtimeItems);
		}
		
		return list;
	}

	/**
	 * Drops every category so that the next add or scan starts new items; lists handed out earlier
	 * keep their items.
	 */
	public void clear() {
		tempFiles = null;
		thumbnails = null;
		invalidThumbnails = null;
		appLogs = null;
		emptyDirs = null;
		lostDir = null;
		runtimeItems = null;
	}
	
	/**
	 * Adds entry.size to the category, or 4096 bytes when entry is null, and raises modifiedTime
	 * by one, which serves as a file count. Example: files of 100 and 300 bytes give size 400 and
	 * count 2.
	 */
	private final synchronized void accumulate(DirEntry entry, TrashItem result) {
		long size = (entry != null) ? entry.size : 4 * 1024;
		result.size += size;
        result.modifiedTime++;
	}

    /**
     * Adds items into the caller's list, not into the scanner's fields, so getAllItems never
     * includes them. The backup directory gets kind 1 and the other paths kind 2.
     */
    public void addSystemLogItems(List<TrashItem> items, List<String> storageList, int sid) {
        /* 崩溃日志 */
        addDirItem(DexScanUtils.getStringResource(appContext, 
                "trash_clear_trash_bugreports", 
                "False Report"),
                "bugreports",
                items, storageList, 2, sid);

        /* 休眠日志 */
        addDirItem(DexScanUtils.getStringResource(appContext, 
                "trash_clear_trash_sleeplog", 
                "System sleep log"),
                "sleeplog", 
                items, storageList, 2, sid);

        /* 系统日志 */
        addDirItem(DexScanUtils.getStringResource(appContext, 
                "trash_clear_trash_logs", 
                "System log"),
                "logs", 
                items, storageList, 2, sid);

        /* push日志 */
        addFileItems(DexScanUtils.getStringResource(appContext,
                "trash_clear_trash_pushLog", 
                "Push log"),
                "pushLog.txt", 
                items, storageList, 2, sid);
        
        /* 还原文件 */
        addDirItem(DexScanUtils.getStringResource(appContext,
                "trash_clear_trash_backups", 
                "Restore file"),
                "clockworkmod/backup", 
                items, storageList, 1, sid);
    }

    /**
     * Returns true at the first root under which the relative path exists; an empty storageList
     * gives false.
     */
    private final boolean existsInAny(String path, List<String> storageList) {
        for (String rootPath : storageList) {
            File dir = new File(rootPath + File.separator + path);
            if (dir.exists()) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Adds one item for each root that holds the file, so two roots give two items with the same
     * relative path. The item is sized by file length and marked checked.
     */
    private final void addFileItems(final String name,
            final String path,
            final List<TrashItem> items,
            final List<String> storageList,
            final int kind,
            int sid) {
        for (String rootPath : storageList) {
            File file = new File(rootPath + File.separator + path);
            if (file.exists()) {
                TrashItem item = new TrashItem();
                TrashMeta meta = new TrashMeta();
                meta.tid = sid;
                meta.x = "addTrashInfoByFilePath";
                meta.len = 0;
                meta.src = 2;
                meta.sid = -1;
                item.meta = meta;
                
                item.size = file.length();
                item.name = name;
                item.path = path;
                item.type = 368;
                item.kind = kind;
                item.checked = true;
                items.add(item);
            }
        }
    }

    /**
     * Adds at most one item however many roots contain the directory. No size is set, and path
     * stays relative to the roots.
     */
    private final void addDirItem(final String name,
            final String path, 
            final List<TrashItem> items,
            final List<String> storageList,
            final int kind,
            int sid) {
        if (existsInAny(path, storageList)) {
            TrashItem item = new TrashItem();
            TrashMeta meta = new TrashMeta();
            meta.len = 0;
            meta.sid = -1;

            meta.src = 2;
            meta.tid = sid;
            meta.x = "addTrashInfoByDirPath";
            item.meta = meta;
            item.name = name;
            item.path = path;
            item.type = 368;
            item.kind = kind;
            items.add(item);
        }
    }

    /**
     * Returns an empty list when the service cannot be connected. Otherwise the five queries run
     * in a fixed order, and each successful one adds one item. Strings come from the context
     * argument, while the connection uses appContext.
     */
    public List<TrashItem> scanRuntimeTrash(Context context, int sid) {
        scanAborted = false;
        final List<TrashItem> items = new ArrayList<TrashItem>();
        
        final IClearRTService service = connector.connect(appContext);
        
        if (service != null) {
            ClearServiceConnector.clearPackage(service, logTag);
            List<TrashItem> list = new ArrayList<TrashItem>();
            try {
                queryRuntimeItem(list, 
                        11, 
                        0, 
                        "/data/log",
                        DexScanUtils.getStringResource(context, 
                                "trash_clear_trash_rt_log", "Running log"),
                        service, sid);
                // An early return still runs the finally block, which copies the gathered items
                // into the same list object that is returned.
                if (scanAborted) return items;
            
                // /data/tombstones is tried only when the /data/tombstone query fails or returns
                // null.
                if (!queryRuntimeItem(list, 
                        11, 
                        1, 
                        "/data/tombstone", 
                        DexScanUtils.getStringResource(context, 
                                "trash_clear_trash_rt_tombstone", 
                                "System error log"),
                        service, sid)) {
                    queryRuntimeItem(list, 
                            11, 
                            1, 
                            "/data/tombstones", 
                            DexScanUtils.getStringResource(context, 
                                    "trash_clear_trash_rt_tombstone",
                                    "System error log"),
                            service, sid);
                }
                if (scanAborted) return items;
                
                queryRuntimeItem(list, 
                        11, 
                        2, 
                        "/apps",
                        DexScanUtils.getStringResource(context, 
                                "trash_clear_trash_rt_apps", 
                                "Pre-installed apps"),
                        service, sid);
                if (scanAborted) return items;

                queryRuntimeItem(list, 
                        11, 
                        3, 
                        "/data/anr",
                        DexScanUtils.getStringResource(context,
                                "trash_clear_trash_rt_anr", "Crash log"),
                        service, sid);
                if (scanAborted) return items;

                // The dalvik cache is the only query sent with action 12; every other query uses
                // 11.
                queryRuntimeItem(list, 
                        12, 
                        4, 
                        "/data/dalvik-cache",
                        DexScanUtils.getStringResource(context, 
                                "trash_clear_dalvik_residues_file_list", "Dalvik cache files"),
                        service, sid);
            } catch (Exception e) {
            } finally {
                // Runs on a normal end, an early return and an exception alike, so partial results
                // are kept and stopPackage always follows clearPackage.
                if (list.size() > 0) {
                    items.addAll(list);
                }
                
                ClearServiceConnector.stopPackage(service, logTag);
            }
        }
        
        return items;
    }
    
    /**
     * Opens its own connector, so it works without a scanner instance. Does nothing for a null or
     * empty list, or when no service connects. Runs chmodApps first when an item has the /apps
     * path.
     */
    public static void cleanTrashItems(Context context, List<TrashItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        
        ClearServiceConnector connector = new ClearServiceConnector();
        final IClearRTService service = connector.connect(context);
        
        if (service != null) {
            boolean hasApps = hasAppsItem(items);
            
            try {
                ClearServiceConnector.clearPackage(service, logTag);
                if (hasApps) {
                    chmodApps(context); // chmod '/apps'
                }
            
                for (TrashItem item : items) {
                    Bundle params = new Bundle();
                    // A failed delete of one item leaves the others to be deleted.
                    try {
                        // An item with no file list is deleted by its directory path with action
                        // 21. Any other item sends its file list with action 22.
                        if (item.filePaths == null || item.filePaths.size() == 0) {
                            params.putString("dir_path", item.path);
                            service.doAction(21, params);
                        } else {
                            params.putStringArrayList("file_path_list", item.filePaths);
                            service.doAction(22, params);
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            } finally {
                ClearServiceConnector.stopPackage(service, logTag);
            }
        }
    }
    
	/**
	 * Turns the service reply into one item of type 366, reading size and count with a default of
	 * 0 and keeping the file list as returned. Returns false without adding anything when the call
	 * throws or returns null, and the tombstone fallback depends on that.
	 */
	private static boolean queryRuntimeItem(List<TrashItem> list, 
	        int action,
	        int flags, 
	        String path, 
	        String itemName, 
	        IClearRTService service, 
	        int sid) {
        
        Bundle params = new Bundle();
        params.putString("dir_path", path);
        Bundle result = null;
        try {
            result = service.getExtras(action, params); 
            if (result == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
		
        TrashItem item = new TrashItem();
        TrashMeta meta = new TrashMeta();
        meta.len = 0;
        meta.x = "addRTTrashInfoToList";
        meta.sid = -1;
        meta.src = 2;
        meta.tid = sid;
        item.meta = meta;
        item.name = itemName;
        item.path = path;
        item.type = 366;
        item.flags = flags;
        item.kind = 2;
        item.size = result.getLong("size", 0);
        // The file count goes into modifiedTime, the field that accumulate also uses as a counter.
        item.modifiedTime = result.getLong("count", 0);
        item.filePaths = result.getStringArrayList("file_path_list");
        list.add(item);
        return true;
    }
	
	/**
	 * Runs only when the connection reports available, with a 5000 ms limit passed to execute. Only
	 * the owner is given write permission; nothing becomes world-writable or executable.
	 */
	private static void chmodApps(Context context) {
	    ConnectionState connection = new ConnectionState();
	    Context applicationContext = context.getApplicationContext();
	    
	    if (connection.isReady()) {
	        ArrayList<String> args = new ArrayList<String>();
	        args.add("-c");
	        args.add("chmod u+w /apps/*");
	        connection.execute(applicationContext, "sh", args, 5000L);
	    }
	}
	
	/**
	 * Exact match on "/apps", the path that queryRuntimeItem sets on the pre-installed apps item.
	 * A null or empty list gives false.
	 */
	private static boolean hasAppsItem(List<TrashItem> items) {
	    if (items != null && items.size() > 0) {
    	    for (TrashItem item : items) {
    	        if ("/apps".equals(item.path)) {
    	            return true;
    	        }
    	    }
	    }
	    
	    return false;
	}
}

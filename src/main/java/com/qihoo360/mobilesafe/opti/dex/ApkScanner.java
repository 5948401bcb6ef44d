/*
 * Scans configured storage directories for .apk files and reports each one to a ResultListener as
 * a TrashItem. scanStorageDirs joins a root with each configured directory, and scanDirectory
 * lists that directory's immediate entries and hands every .apk file to addApkItem. addApkItem
 * reads the package info through ApkScanWrapper, converts it with DexScanUtils, then adjusts flags
 * and kind by the file's directory relative to the storage root before reporting it. The prefix
 * lists and backup directories are read once in the constructor, stop() destroys the loader, and
 * addApkItem is synchronized so concurrent callers report one item at a time.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.opti.i.plugins.ApkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ApkScanner {

    private static final String TAG = ApkScanner.class.getSimpleName();

    /**
     * Compared with the lowercased relative directory, so only lowercase prefixes can match;
     * outside backup directories a match sets flags to 6.
     */
    private List<String> prefixes = null;
    private List<String> excludedPrefixes = null;

    private final List<String> backupDirs = new ArrayList<String>(3);
	private final Context context;
	private final ResultListener listener;
	private final PackageManager packageManager;
	private final ApkScanWrapper apkInfoLoader;

    /**
     * Matched by equality against the lowercased relative directory, so only the directory itself
     * counts, not its subdirectories.
     */
    private final String[] backupDirNames = new String[] {
        "backup/apps"
    };

    public ApkScanner(Context context, ResultListener listener, int scanScope) {
        this.context = context;
        this.listener = listener;
        packageManager = this.context.getPackageManager();

        prefixes = ConfigProvider.getInstance().getPrefixes();
        excludedPrefixes = ConfigProvider.getInstance().getExcludedPrefixes();

        for (String s : backupDirNames) {
            backupDirs.add(s);
        }

        // The loader is created here and released by stop(), so scanning must happen between
        // construction and stop().
        apkInfoLoader = new ApkScanWrapper();
        if (apkInfoLoader != null) {
            apkInfoLoader.create();
        }
    }

    public void stop() {
    	if(apkInfoLoader != null){
    		apkInfoLoader.destroy();
    	}
	}

    /**
     * sdPath is the directory relative to the storage root, or File.separator for the root itself;
     * an excluded prefix drops the file before any parsing.
     */
    public synchronized final void addApkItem(boolean inSd, String sdPath, String path,
            TrashItem parent, int scanScope) {

        for (String prefix : excludedPrefixes) {
            if (sdPath.toLowerCase(Locale.US).startsWith(prefix)) {
                return;
            }
        }

    	ApkInfo info = null;
		if(apkInfoLoader != null){
			// If scanApk throws, info stays null and the placeholder below is used, so every .apk
			// that is not excluded is still reported.
			try {
				info = apkInfoLoader.scanApk(path);
			} catch (Exception e) {

			}
		}else{
			info = DexScanUtils.getApkInfo(context, path);
		}
		if (info == null) {
			// The placeholder carries only dataType 2 and the path, so DexScanUtils classifies it
			// without any package data.
			info = new ApkInfo();
			info.dataType = 2;
		}
		info.path = path;
        DexScanUtils.updateApkDataType(packageManager,info);
        TrashItem item = DexScanUtils.toTrashInfo(info,scanScope);

        // For flags 2 the name is taken from the file, e.g. "/sdcard/Download/a.apk" gives
        // "a.apk".
        if(item.flags == 2){
            if(TextUtils.isEmpty(item.path)){
                item.name = "";
            }else{
                item.name = new File(item.path).getName();
            }
            item.kind = 2;
        }else if (!backupDirs.contains(sdPath.toLowerCase(Locale.US))) {
            for (String prefix : prefixes) {
                if (sdPath.toLowerCase(Locale.US).startsWith(prefix)) {
                    item.flags = 6;
                    break;
                }
            }
        } else {
            if(item.flags == 4){
                item.kind = 2;
            }else{
                item.flags = 6;
            }
        }

        item.type = 34;
        item.dirName = sdPath;
        // Any item not marked flags 6 ends with kind 2, so only flags 6 keeps the kind chosen
        // earlier.
        if(item.kind != 2 && item.flags != 6){
            item.kind = 2;
        }
        // scanDirectory passes a null parent, so items found by that path get no tag.
        if(parent != null){
            item.tag = parent.path;
        }
        // Runs after every flag and kind change so the checked state reflects the final values.
        item.updateChecked();

    	listener.onResult(item);
    }

	/**
	 * prefixLen marks where root ends inside each joined path, and level is passed on as the
	 * item's scan scope.
	 */
	public void scanStorageDirs(String root, int prefixLen, int level) {

	    List<String> scanDirs = ConfigProvider.getInstance().getScanDirs();
	    if(scanDirs == null || scanDirs.size() == 0){
	        return;
	    }
	    for(String dir : scanDirs){
	        scanDirectory(root + File.separator + dir,prefixLen,level);
	    }
	}

	/**
	 * 扫描目录下的 apk 文件
	 *
	 * @param path
	 * @param prefixLen
	 *            path 中 sd 根目录结束的位置
	 * @param level
	 */
	private void scanDirectory(String path,int prefixLen, int level) {

    	// One-element array used as an out-parameter for the listed size; 2000 is the entry limit
    	// given to the reader.
    	long[] listedSize = new long[1];
    	List<DirEntry> entries = TrashDatabaseReader.loadEntriesWithSize(path,
    			2000, listedSize);
    	if (entries == null) {
    		return;
    	}


        // prefixLen is where the sd root ends in path; sub is the remainder without a leading separator,
        // or the separator itself when empty.
        String sub = path.substring(prefixLen);
        // Example: root "/sdcard", dir "Download", prefixLen 7 gives "/Download", trimmed here to
        // "Download".
        if(sub.startsWith(File.separator)){
            sub = sub.substring(1);
        }
        if(TextUtils.isEmpty(sub)){
            sub = File.separator;
        }

        for (DirEntry entry : entries) {
            // The suffix test ignores case and only files are passed on; subdirectories are not
            // searched.
            if (entry.path.toLowerCase().endsWith(".apk")) {
            	String entryPath = path + File.separator + entry.path;
        		if (entry.isFile()) {
        			addApkItem(false,sub,entryPath, null, level);
                }
            }
        }
    }

}

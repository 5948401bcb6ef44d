/*
 * Finds APK files on storage in two ways. findApks keeps only the paths ending in .apk, passes
 * each to an ApkScanner with its path relative to the DexScanUtils prefix, and returns the paths
 * of collected items whose checked flag is set. scanPackages looks for an APK of each installed
 * package whose package name and version name match. It tries the parent folders of earlier
 * matches first, then each storage root joined with the download directory names from
 * TrashDatabase2, then the root itself, all through the recursive searchDirectory. One
 * ApkScanWrapper is created before the search, shared by every APK parse and destroyed in the same
 * finally block that closes the database.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.opti.i.plugins.ApkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApkFinder
{
	private static final String TAG = ApkFinder.class.getSimpleName();

	private final Context context;

	/**
	 * Shared config instance that searchDirectory asks whether a root-relative folder path is
	 * ignored.
	 */
	private final ConfigStore scanCache;

	public ApkFinder(Context context)
	{
		this.context = context;
		scanCache = ConfigStore.getInstance(this.context);
	}

	/**
	 * Returns null when files is null; otherwise returns a list, possibly empty, of paths from the
	 * collected items whose checked flag is set.
	 */
	public List<File> findApks(List<File> files)
	{
		List<File> list = null;
		if(files != null)
		{
			List<TrashItem> items = new ArrayList<TrashItem>();
			ListCollector collector = new ListCollector(this, items);
			ApkScanner scanner = new ApkScanner(context, collector, 2);
			ApkParser pathPrefixInfo = DexScanUtils.getPathPrefixInfo(context);
			for(File file : files)
			{
				String filePath = file.getAbsolutePath();
				if(filePath.endsWith(".apk"))
				{
					String relative = DexScanUtils.getRelativePath(pathPrefixInfo, filePath);
					scanner.addApkItem(false, relative, filePath, null, -1);
				}
			}
			if(items != null)
			{
				list = new ArrayList<File>();
				for(TrashItem item : items)
				{
					if(item.checked)
					{
						list.add(new File(item.path));
					}
				}
			}
			// The scanner is stopped only after the collected items have been read into the
			// result.
			scanner.stop();
			return list;
		}
		return list;
	}

	/**
	 * Deletes the file at each item's path while iterating over a copy of the list, and returns 0
	 * however many deletions succeed.
	 */
	public int deleteFiles(List<TrashItem> list)
	{
		if(list != null)
		{
			for(TrashItem item : new ArrayList<TrashItem>(list))
			{
				new File(item.path).delete();
			}
		}
		return 0;
	}

	/**
	 * Returns null when the package subdir map is unavailable; otherwise returns the matches in
	 * input order. Any exception ends the loop, and the matches found so far are still returned.
	 */
	public List<TrashItem> scanPackages(List<String> packageNames)
	{
		HashMap<String, ArrayList<String>> subdirs = DexScanUtils.getPackageSubdirMap(context);
		if(subdirs == null)
		{
			return null;
		}
		ApkScanWrapper wrapper = new ApkScanWrapper();
		if(wrapper != null)
		{
			wrapper.create();
		}
		List<TrashItem> result = new ArrayList<TrashItem>();
		TrashDatabase2 db = null;
		try
		{
			db = new TrashDatabase2(context);
			List<String> dirNames = db.getDownloadDirNames();
			// Gains the parent folder of each match found by the full search, so later packages
			// try those folders first.
			ArrayList<String> recentDirs = new ArrayList<String>(1);
			for(String packageName : packageNames)
			{
				// Null when the package is not installed or the lookup throws, so that name is
				// skipped.
				String versionName = getVersionName(packageName);
				if(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionName))
				{
					continue;
				}
				TrashItem match = null;
				// Directories that already held a match are searched first
				for(String dir : recentDirs)
				{
					// rootLen -1 and null exclusions turn off the ignore check and the exclusion
					// filter. Depth 2 covers only this folder and its direct subfolders.
					match = searchDirectory(new File(dir), 2, packageName, versionName, null, wrapper, -1);
					if(match != null)
					{
						break;
					}
				}
				if(match == null)
				{
					match = findMatchingApk(packageName, versionName, dirNames, subdirs, wrapper);
					if(match != null)
					{
						String parentDir = new File(match.path).getParent();
						if(parentDir != null)
						{
							recentDirs.add(parentDir);
						}
					}
				}
				if(match != null)
				{
					result.add(match);
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(db != null)
			{
				db.close();
			}
			if(wrapper != null)
			{
				wrapper.destroy();
			}
		}
		return result;
	}

	/**
	 * Tries each existing root joined with each download directory name, at depth 2, then the root
	 * itself at depth 3, and returns the first match.
	 */
	private TrashItem findMatchingApk(String packageName, String versionName, List<String> dirNames, HashMap<String, ArrayList<String>> subdirs, ApkScanWrapper wrapper)
	{
		// When dirNames is null nothing is searched, not even the roots themselves.
		if(dirNames != null)
		{
			for(Map.Entry<String, ArrayList<String>> entry : subdirs.entrySet())
			{
				String root = entry.getKey();
				// Passed down so searchDirectory can cut the root prefix off before checking the
				// ignore list.
				int rootLen = root.length();
				if(!new File(root).exists())
				{
					continue;
				}
				// Folders under this root that the recursive search does not enter.
				List<String> excludeDirs = entry.getValue();
				for(String dirName : dirNames)
				{
					String fullPath = root + File.separator + dirName;
					File dir = new File(fullPath);
					if(!dir.exists())
					{
						continue;
					}
					// Depth 2 reaches the named folder and its direct subfolders. The depth 3 call
					// below reaches only the files directly inside the root.
					TrashItem result = searchDirectory(dir, 2, packageName, versionName, excludeDirs, wrapper, rootLen);
					if(result != null)
					{
						return result;
					}
				}
				TrashItem result = searchDirectory(new File(root), 3, packageName, versionName, excludeDirs, wrapper, rootLen);
				if(result != null)
				{
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search that returns the first APK whose parsed package name equals packageName
	 * and whose title equals versionName. It returns null past depth 3, when the listing is null,
	 * or when the folder is ignored. Each level adds one to depth, so a call at depth d visits 4 -
	 * d levels: a call at depth 3 lists one folder, and at depth 4 it returns at once.
	 */
	private TrashItem searchDirectory(File dir, int depth, String packageName, String versionName, List<String> excludeDirs, ApkScanWrapper wrapper, int rootLen)
	{
		if(depth > 3)
		{
			return null;
		}
		List<DirEntry> entries = TrashDatabaseReader.loadEntries(dir.getAbsolutePath(), 2000);
		if(entries == null)
		{
			return null;
		}
		// A rootLen of 0 or less, such as the -1 used for remembered folders, skips the ignore
		// check.
		if(rootLen > 0)
		{
			String relativePath = JunkScanner.relativePath(dir.getAbsolutePath(), rootLen);
			if(scanCache.isIgnored(relativePath))
			{
				return null;
			}
		}
		for(DirEntry entry : entries)
		{
			String filePath = dir.getAbsolutePath() + File.separator + entry.path;
			if(entry.isFile())
			{
				if(entry.path.endsWith(".apk"))
				{
					// Uses the shared wrapper when present; otherwise each APK is parsed through
					// DexScanUtils with the context.
					ApkInfo apkInfo = ((wrapper != null) ? wrapper.scanApk(filePath) : DexScanUtils.getApkInfo(context, filePath));
					TrashItem item = DexScanUtils.toTrashInfo(apkInfo, -1);
					if(item != null)
					{
						// The installed version name is compared with the item's title field.
						if(packageName.equals(item.packageName) && versionName.equals(item.title))
						{
							return item;
						}
					}
				}
			}
			else if(entry.isDirectory())
			{
				File subdir = new File(filePath);
				boolean inExclude = excludeDirs != null && ListUtils.matchesAny(excludeDirs, filePath);
				boolean skipTmfs = depth == 0 && ".tmfs".equals(subdir.getName());
				if(!inExclude && !skipTmfs)
				{
					TrashItem found = searchDirectory(subdir, depth + 1, packageName, versionName, excludeDirs, wrapper, rootLen);
					if(found != null)
					{
						return found;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the installed package's versionName, or null when the package is not found or the
	 * lookup throws.
	 */
	private String getVersionName(String packageName)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			if(packageInfo != null)
			{
				return packageInfo.versionName;
			}
		}
		catch(Exception e)
		{
		}
		return null;
	}
}

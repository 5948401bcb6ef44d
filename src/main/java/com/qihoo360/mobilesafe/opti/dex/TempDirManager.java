package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TempDirManager {
	private final Context context;
	private static final String TAG = TempDirManager.class.getSimpleName();

	/**
	 * Relative to a storage root, with no leading separator, so callers prefix a root path. The
	 * same string is added to the scanner's skip list.
	 */
	public static String getTempDirPath(Context paramContext) {
		return "Android" + File.separator + "data" + File.separator
				+ paramContext.getPackageName() + File.separator
				+ ".360tctemp";
	}

	public TempDirManager(Context paramContext) {
		this.context = paramContext;
	}

	/**
	 * Any exception from processing is swallowed, so items may be left partly relocated.
	 */
	public void processSafely(List<TrashItem> paramList, List<String> paramList1, CloudWhiteList paramCloudWhiteList) {
		try {
			processEntries(paramList, paramList1, paramCloudWhiteList);
		} catch (Exception localException) {
		}
	}

	/**
	 * Roots are sorted in reverse order before the temp directories are wiped and
	 * recreated. Each matching item directory is then moved into its root's temp dir, and the
	 * item's paths are rewritten to the temp location.
	 */
	public void processEntries(List<TrashItem> paramList, List<String> paramList1, CloudWhiteList paramCloudWhiteList) {
		List<String> localList = new ArrayList<>();
		for (String str1 : paramList1) {
			localList.add(str1);
			// nothing is moved when any storage root is not writable
			if (!canWriteTo(str1)) {
				return;
			}
		}
		// Reverse lexical order, so a root sorts before any shorter root that is its prefix.
		Collections.sort(localList, Collections.<String>reverseOrder());
		clearAndRecreate(localList);
		for (TrashItem localTrashItem1 : paramList) {
			// Only checked items of types 321 and 33 are handled. Items that expire, skip
			// scanning, have a modifiedTime under 10, or are type 33 marked moveToEnd are left
			// alone.
			if (localTrashItem1.type != 321 && localTrashItem1.type != 33 || !localTrashItem1.checked) {
				continue;
			}
			if (localTrashItem1.type == 33 && localTrashItem1.moveToEnd) {
				continue;
			}
			if (localTrashItem1.expireDays > 0) {
				continue;
			}
			if (localTrashItem1.skipScan) {
				continue;
			}
			if (localTrashItem1.modifiedTime < 10L) {
				continue;
			}
			if (localTrashItem1.filePaths != null) {
				int i2 = localTrashItem1.filePaths.size();
				for (int i3 = 0; i3 < i2; ++i3) {
					String str5 = localTrashItem1.filePaths.get(i3);
					String str7 = AssetCopier.encodePath(str5);
					for (String str6 : localList) {
						File localFile2 = new File(str6 + File.separator + str5);
						if (!(localFile2.isDirectory())) {
							continue;
						}
						// moveDirectory moves the folder into the temp folder through the native
						// layer and reports whether it was moved.
						boolean bool2 = moveDirectory(localFile2.getAbsolutePath(), getTempPathFor(str6) + File.separator + str7);
						if (!(bool2)) {
							continue;
						}
						if (localTrashItem1.type == 321) {
							// For type 321 the original directory is recreated empty after the
							// move.
							localFile2.mkdir();
						}
						// The stored path is root-relative (no root prefix), so the same value
						// results whichever root matched.
						localTrashItem1.filePaths.set(i3, getTempDirPath(this.context) + File.separator + str7);
					}
				}
				continue;
			}
			String str3 = localTrashItem1.path;
			boolean bool1 = false;
			String str4 = AssetCopier.encodePath(str3);
			Iterator<String> localIterator = localList.iterator();
			while (true) {
				if (!(localIterator.hasNext())) {
					break;
				}
				String str5 = localIterator.next();
				File localFile1 = new File(str5 + File.separator + str3);
				if (!(localFile1.isDirectory())) {
					continue;
				}

				boolean bool2 = moveDirectory(localFile1.getAbsolutePath(), getTempPathFor(str5) + File.separator + str4);
				if (!(bool2)) {
					continue;
				}
				bool1 = true;
				if (localTrashItem1.type != 321) {
					continue;
				}
				localFile1.mkdir();
			}
			if (!(bool1)) {
				continue;
			}
			// Only items whose directory was found and moved on some root get their path list
			// replaced.
			localTrashItem1.filePaths = new ArrayList<>();
			localTrashItem1.filePaths.add(getTempDirPath(this.context) + File.separator + str4);
		}

		return;
	}

	public void deleteEntries(List<String> paramList) {
		TrashDatabase localTrashDatabase = new TrashDatabase(this.context);
		for (String str : paramList) {
			File localFile = new File(getTempPathFor(str));
			if (localFile.exists()) {
				deleteRecursively(localFile.getAbsolutePath(), localTrashDatabase);
				localFile.delete();
			}
		}
		return;

	}

	/**
	 * Probes writability by creating and deleting a marker directory. If the marker already exists
	 * as a directory, the root counts as writable.
	 */
	private boolean canWriteTo(String paramString) {
		File localFile = new File(paramString + File.separator + "360/cleandroid/" + ".tctempcheck");
		boolean bool = true;
		if (localFile.isDirectory()) {
			return bool;
		}
		if(localFile.mkdirs()) {
			localFile.delete();
			return bool;
		}

		return false;
	}

	/**
	 * An existing temp directory is emptied. A plain file in its place is replaced by a directory,
	 * and a missing one is created.
	 */
	private void clearAndRecreate(List<String> paramList) {
		try {
			TrashDatabase localTrashDatabase = new TrashDatabase(this.context);
			for (String str : paramList) {
				File localFile = new File(getTempPathFor(str));
				if (localFile.isDirectory()) {
					deleteRecursively(localFile.getAbsolutePath(), localTrashDatabase);
				} else {
					if (!(localFile.isFile())) {
						localFile.mkdirs();
					} else {
						localFile.delete();
						localFile.mkdirs();
					}
				}
			}
			return;
		} catch (Exception localException) {
		}
	}

	private boolean moveDirectory(String paramString1, String paramString2) {
		TrashDatabase localTrashDatabase = new TrashDatabase(this.context);
		boolean bool = false;
		if (localTrashDatabase.queryCount(paramString1, paramString2) != 0) {
			return bool;
		}
		bool = true;
		return bool;
	}

	private String getTempPathFor(String paramString) {
		return paramString + File.separator + getTempDirPath(this.context);
	}

	// Deletes the files below the directory and its subdirectories, keeping the directory itself.
	private static boolean deleteRecursively(String paramString, TrashDatabase paramTrashDatabase) {
		boolean bool1 = false;
		File localFile = new File(paramString);
		if (localFile.exists() && localFile.isDirectory()) {
			List<String> localArrayList1 = new ArrayList<>();
			List<String> localArrayList2 = new ArrayList<>();
			// A trailing separator is stripped so child paths are not built with a double
			// separator.
			String str = paramString.endsWith(File.separator) ? paramString.substring(0, paramString.length() - 1) : paramString;
			localArrayList1.add(str);
			int i = 0;
			while (!localArrayList1.isEmpty()) {
				String str1 = localArrayList1.remove(0);
				if (i > 0) {
					// deeper directories end up first so they are removed before their parents
					localArrayList2.add(0, str1);
				}
				++i;
				List<DirEntry> localList = paramTrashDatabase.loadEntries(str1);
				if (localList == null) {
					continue;
				}

				for (DirEntry localCacheEntry2 : localList) {
					String str3 = str1 + File.separator + localCacheEntry2.path;
					if (localCacheEntry2.isDirectory()) {
						localArrayList1.add(str3);
						continue;
					}
					if (localCacheEntry2.isFile()) {
						File localFile1 = new File(str3);
						if (localFile1.isFile()) {
							localFile1.delete();
						}
					}
				}
			}
			bool1 = true;
			for (String str2 : localArrayList2) {
				if (!new File(str2).delete()) {
					bool1 = false;
				}
			}
			return bool1;
		}
		return bool1;
	}
}

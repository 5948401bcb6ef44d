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
	public static String getTempDirPath(Context context) {
		return "Android" + File.separator + "data" + File.separator
				+ context.getPackageName() + File.separator
				+ ".360tctemp";
	}

	public TempDirManager(Context context) {
		this.context = context;
	}

	/**
	 * Any exception from processing is swallowed, so items may be left partly relocated.
	 */
	public void processSafely(List<TrashItem> items, List<String> roots, CloudWhiteList whiteList) {
		try {
			processEntries(items, roots, whiteList);
		} catch (Exception e) {
		}
	}

	/**
	 * Roots are sorted in reverse order before the temp directories are wiped and
	 * recreated. Each matching item directory is then moved into its root's temp dir, and the
	 * item's paths are rewritten to the temp location.
	 */
	public void processEntries(List<TrashItem> items, List<String> roots, CloudWhiteList whiteList) {
		List<String> sortedRoots = new ArrayList<>();
		for (String root : roots) {
			sortedRoots.add(root);
			// nothing is moved when any storage root is not writable
			if (!canWriteTo(root)) {
				return;
			}
		}
		// Reverse lexical order, so a root sorts before any shorter root that is its prefix.
		Collections.sort(sortedRoots, Collections.<String>reverseOrder());
		clearAndRecreate(sortedRoots);
		for (TrashItem item : items) {
			// Only checked items of types 321 and 33 are handled. Items that expire, skip
			// scanning, have a modifiedTime under 10, or are type 33 marked moveToEnd are left
			// alone.
			if (item.type != 321 && item.type != 33 || !item.checked) {
				continue;
			}
			if (item.type == 33 && item.moveToEnd) {
				continue;
			}
			if (item.expireDays > 0) {
				continue;
			}
			if (item.skipScan) {
				continue;
			}
			if (item.modifiedTime < 10L) {
				continue;
			}
			if (item.filePaths != null) {
				int count = item.filePaths.size();
				for (int i = 0; i < count; ++i) {
					String relPath = item.filePaths.get(i);
					String encodedPath = AssetCopier.encodePath(relPath);
					for (String root : sortedRoots) {
						File dir = new File(root + File.separator + relPath);
						if (!(dir.isDirectory())) {
							continue;
						}
						// moveDirectory moves the folder into the temp folder through the native
						// layer and reports whether it was moved.
						if (!moveDirectory(dir.getAbsolutePath(), getTempPathFor(root) + File.separator + encodedPath)) {
							continue;
						}
						if (item.type == 321) {
							// For type 321 the original directory is recreated empty after the
							// move.
							dir.mkdir();
						}
						// The stored path is root-relative (no root prefix), so the same value
						// results whichever root matched.
						item.filePaths.set(i, getTempDirPath(this.context) + File.separator + encodedPath);
					}
				}
				continue;
			}
			String relPath = item.path;
			boolean moved = false;
			String encodedPath = AssetCopier.encodePath(relPath);
			Iterator<String> iterator = sortedRoots.iterator();
			while (true) {
				if (!(iterator.hasNext())) {
					break;
				}
				String root = iterator.next();
				File dir = new File(root + File.separator + relPath);
				if (!(dir.isDirectory())) {
					continue;
				}

				if (!moveDirectory(dir.getAbsolutePath(), getTempPathFor(root) + File.separator + encodedPath)) {
					continue;
				}
				moved = true;
				if (item.type != 321) {
					continue;
				}
				dir.mkdir();
			}
			if (!(moved)) {
				continue;
			}
			// Only items whose directory was found and moved on some root get their path list
			// replaced.
			item.filePaths = new ArrayList<>();
			item.filePaths.add(getTempDirPath(this.context) + File.separator + encodedPath);
		}
	}

	public void deleteEntries(List<String> roots) {
		TrashDatabase database = new TrashDatabase(this.context);
		for (String root : roots) {
			File tempDir = new File(getTempPathFor(root));
			if (tempDir.exists()) {
				deleteRecursively(tempDir.getAbsolutePath(), database);
				tempDir.delete();
			}
		}
	}

	/**
	 * Probes writability by creating and deleting a marker directory. If the marker already exists
	 * as a directory, the root counts as writable.
	 */
	private boolean canWriteTo(String root) {
		File marker = new File(root + File.separator + "360/cleandroid/" + ".tctempcheck");
		if (marker.isDirectory()) {
			return true;
		}
		if(marker.mkdirs()) {
			marker.delete();
			return true;
		}

		return false;
	}

	/**
	 * An existing temp directory is emptied. A plain file in its place is replaced by a directory,
	 * and a missing one is created.
	 */
	private void clearAndRecreate(List<String> roots) {
		try {
			TrashDatabase database = new TrashDatabase(this.context);
			for (String root : roots) {
				File tempDir = new File(getTempPathFor(root));
				if (tempDir.isDirectory()) {
					deleteRecursively(tempDir.getAbsolutePath(), database);
				} else {
					if (!(tempDir.isFile())) {
						tempDir.mkdirs();
					} else {
						tempDir.delete();
						tempDir.mkdirs();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private boolean moveDirectory(String from, String to) {
		TrashDatabase database = new TrashDatabase(this.context);
		return database.moveFolder(from, to) == 0;
	}

	private String getTempPathFor(String root) {
		return root + File.separator + getTempDirPath(this.context);
	}

	// Deletes the files below the directory and its subdirectories, keeping the directory itself.
	private static boolean deleteRecursively(String dirPath, TrashDatabase database) {
		boolean deleted = false;
		File dir = new File(dirPath);
		if (dir.exists() && dir.isDirectory()) {
			List<String> pending = new ArrayList<>();
			List<String> subDirs = new ArrayList<>();
			// A trailing separator is stripped so child paths are not built with a double
			// separator.
			String path = dirPath.endsWith(File.separator) ? dirPath.substring(0, dirPath.length() - 1) : dirPath;
			pending.add(path);
			int i = 0;
			while (!pending.isEmpty()) {
				String current = pending.remove(0);
				if (i > 0) {
					// deeper directories end up first so they are removed before their parents
					subDirs.add(0, current);
				}
				++i;
				List<DirEntry> entries = database.loadEntries(current);
				if (entries == null) {
					continue;
				}

				for (DirEntry entry : entries) {
					String childPath = current + File.separator + entry.path;
					if (entry.isDirectory()) {
						pending.add(childPath);
						continue;
					}
					if (entry.isFile()) {
						File file = new File(childPath);
						if (file.isFile()) {
							file.delete();
						}
					}
				}
			}
			deleted = true;
			for (String subDir : subDirs) {
				if (!new File(subDir).delete()) {
					deleted = false;
				}
			}
			return deleted;
		}
		return deleted;
	}
}

/*
 * Builds and searches a tree of directory nodes over storage roots, listing each folder through
 * TrashDatabaseReader.loadEntries and keeping only directory entries. scanFolders or scanSubFolder
 * produce the starting tree. Below its top entries, each node's label holds the storage root and
 * its path is relative to that root, so loadChildren can read label/path to expand a node on
 * demand. matchPath, findFirstMatch and resolvePath walk the tree one PathKey per level, loading
 * missing levels as they go. They return the relative path of the last node matched, or an empty
 * string when the walk fails. Callers treat a null children list as a level not yet read.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileTreeScanner {
    private static String TAG = "ScanMD5FolderUtils";

    /**
     * Appends one child to parentNode for each subdirectory of folder. Each child keeps the root
     * string in label and the entry name as its relative path.
     */
    private static void scanFolder(File folder, FileNode parentNode, String parentdPath) {
        List<DirEntry> dbEntries = null;

		String strFolder = folder.getName();
//			真实文件夹
			if (!".tmfs".equals(strFolder)) {
                try {
                    dbEntries = TrashDatabaseReader.loadEntries(folder.getAbsolutePath(), 2000);
                } catch (Throwable e) {
                    // If the listing throws anything, dbEntries stays null and no children are
                    // added. The garbage collection request and the 100 ms pause only delay the
                    // return.
                    System.gc();
                    SystemClock.sleep(100);
                }
				if (dbEntries != null) {
					for (DirEntry trashInfo : dbEntries) {
						if (trashInfo.isDirectory()) {
							// The list is created only when a first subdirectory is found. A
							// folder with no subdirectories therefore keeps children null, and the
							// match methods will call loadChildren on it again.
							if (parentNode.children == null) {
								parentNode.children = new ArrayList<FileNode>();
							}
							FileNode tmpNode = new FileNode();
							tmpNode.name = trashInfo.path;
							// The key is derived from the lowercased name, so names that differ
							// only in case give the same input to PathKey.fromPath.
							tmpNode.key = PathKey.fromPath(tmpNode.name.toLowerCase());
							tmpNode.path = tmpNode.name;
							tmpNode.label = parentdPath;

							parentNode.children.add(tmpNode);
						}

					}
				}
			}
    }

    /**
     * Builds a two-level tree: one node per folder (path and label both set to the folder string),
     * each filled with its immediate subdirectories. A null list falls back to
     * CommonUtils.getStorageRoots.
     */
    public static FileNode scanFolders(Context context, List<String> folders) {
		List<String> folderList = null;
		if (folders == null) {
			folderList = CommonUtils.getStorageRoots(context);
		} else {
			folderList = folders;
		}

        FileNode rootNode = new FileNode();
        for (String strFolder : folderList) {
            File folder = new File(strFolder);
            if (rootNode.children == null) {
                rootNode.children = new ArrayList<FileNode>();
            }
            FileNode tmpNode = new FileNode();
            tmpNode.name = strFolder;
            tmpNode.key.clear();
            tmpNode.path = strFolder;
            tmpNode.label = strFolder;
            rootNode.children.add(tmpNode);

            // The root node gets path and label equal to the full root string. Its children
            // instead get a path relative to that root, with the root in label.
            scanFolder(folder, tmpNode, strFolder);

        }

        return rootNode;
    }

    /**
     * Flattens the subdirectories of subFolder, found under every given parent root, into the
     * children of one new node. Each child remembers which root it came from in label.
     */
    public static FileNode scanSubFolder(ArrayList<String> folders, String subFolder) {
        FileNode rootNode = new FileNode();
        for (String parentPath : folders) {
            File parentFolder = new File(parentPath + File.separator + subFolder);

            if (!".tmfs".equals(parentFolder.getName())) {
                // This listing has no try/catch, so anything thrown by loadEntries reaches the
                // caller.
                List<DirEntry> dbEntries = TrashDatabaseReader.loadEntries(parentFolder.getAbsolutePath(), 2000);
                if (dbEntries != null) {
                    for (DirEntry trashInfo : dbEntries) {
                        if (trashInfo.isDirectory()) {
                            if (rootNode.children == null) {
                                rootNode.children = new ArrayList<FileNode>();
                            }
                            FileNode tmpNode = new FileNode();
                            tmpNode.name = trashInfo.path;
                            tmpNode.key = PathKey.fromPath(tmpNode.name.toLowerCase());
                            // For example, subFolder "a/b" and an entry "c" give path "a/b/c", and
                            // label holds the parent root. loadChildren then reads
                            // parentPath/a/b/c.
                            tmpNode.path = subFolder + File.separator + tmpNode.name;
                            tmpNode.label = parentPath;

                            rootNode.children.add(tmpNode);
                        }
                    }
                }
            }
        }
        return rootNode;
    }

    /**
     * Searches tree's children for a chain of nodes matching pathKeys one level per key, and
     * returns the relative path of the last node matched. It returns an empty string if any key
     * goes unmatched or an exception occurs. When outPathes is non-null, it also gathers sibling
     * paths passed over below the first level.
     */
    public static String matchPath(ArrayList<PathKey> pathKeys, FileNode tree, List<String> outPathes) {
        if (tree.children == null || tree.children.size() == 0) {
            return "";
        }
        String destPath = "";
        Map<String, FileNode> nodeMap = new HashMap<String, FileNode>();
        ArrayList<FileNode> nodeList = new ArrayList<FileNode>();
        // Each top-level child is wrapped in its own copy of tree holding just that child, so each
        // child is tried as a separate candidate in the loop below.
        for (FileNode tmpNode : tree.children) {
            FileNode tmpNode2 = nodeMap.get(tmpNode.label);
            if (tmpNode2 == null) {
                FileNode tmpAddNode = tree.copy();
                tmpAddNode.children = new ArrayList<FileNode>();
                tmpAddNode.children.add(tmpNode);
                nodeList.add(tmpAddNode);
            } else {
                tmpNode2.children.add(tmpNode);
            }
        }

        try {
            for (int i = 0; i < nodeList.size(); i++) {
                FileNode tmpNodeParent = nodeList.get(i);

                int matchCount = 0;
                destPath = "";
                // non-matching paths are only collected below the first key level
                boolean firstKey = true;
                // Walks one level per key and loads a level's children the first time it is
                // reached. A level that still has no children ends the walk with matchCount below
                // the number of keys.
                for (PathKey key : pathKeys) {
                    if (tmpNodeParent.children == null) {
                        loadChildren(tmpNodeParent);
                    }
                    if (tmpNodeParent.children == null) {
                        break;
                    }
                    boolean keyFound = false;
                    for (FileNode tmpNode : tmpNodeParent.children) {
                        // DEFAULT_KEY matches any child. If several children match and outPathes
                        // is non-null, the loop keeps going and the last match becomes the next
                        // parent.
                        if (key.equals(tmpNode.key) || key.equals(PathKey.DEFAULT_KEY)) {
                            tmpNodeParent = tmpNode;
                            destPath = tmpNode.path;
                            keyFound = true;
                        }
                        // Without outPathes, the first matching child ends the scan of this level.
                        if (keyFound && outPathes == null) {
                            break;
                        }

                        // Only siblings visited before the match are collected, because keyFound
                        // stays true for the rest of the level. With keys [a, b], a node a holding
                        // children x then b adds "a/x" and yields "a/b".
                        if (outPathes != null && !keyFound && !firstKey && !outPathes.contains(tmpNode.path)) {
                            outPathes.add(tmpNode.path);
                        }

                    }
                    firstKey = false;

                    if (keyFound) {
                        matchCount++;
                    }

                }
                // A candidate succeeds only if every key matched. The first successful candidate
                // ends the search; otherwise destPath is reset and the next candidate is tried.
                if (!TextUtils.isEmpty(destPath) && matchCount == pathKeys.size()) {
                    break;
                } else {
                    destPath = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            destPath = "";
        }

        return destPath;
    }

    /**
     * Runs matchPath on each top-level node of tree, typically one per storage root, and returns
     * the first non-empty result without collecting sibling paths.
     */
    public static String findFirstMatch(ArrayList<PathKey> pathKeys, FileNode tree) {
        String destPath = "";
        if (tree.children == null || tree.children.size() == 0) {
            return destPath;
        }
        for (FileNode tmpNode : tree.children) {
            destPath = matchPath(pathKeys, tmpNode, null);
            if (!TextUtils.isEmpty(destPath)) {
                break;
            }

        }

        return destPath;
    }

    /**
     * Reads label/path from disk and appends each subdirectory as a child whose path extends the
     * parent's and whose label is inherited. Callers invoke it only while children is null.
     */
    public static void loadChildren(FileNode parentNode) {
        File scanFolder = null;
        List<DirEntry> dbEntries = null;

        scanFolder = new File(parentNode.label + File.separator + parentNode.path);
        String strFolder = scanFolder.getName();
		if (!".tmfs".equals(strFolder)) {
            try {
                // On any Throwable the node is left unchanged after a garbage collection request
                // and a 100 ms pause, so it may be read again later.
                dbEntries = TrashDatabaseReader.loadEntries(scanFolder.getAbsolutePath(), 2000);
            } catch (Throwable e) {
                System.gc();
                SystemClock.sleep(100);
            }
			// The list is created whenever any entries exist. If all of them are files, children
			// ends up empty rather than null, and the folder is not read again.
			if (dbEntries != null && dbEntries.size() > 0) {
				if (parentNode.children == null) {
					parentNode.children = new ArrayList<FileNode>();
				}
				for (DirEntry trashInfo : dbEntries) {
					if (trashInfo.isDirectory()) {
						FileNode tmpNode = new FileNode();
						tmpNode.name = trashInfo.path;
						tmpNode.key = PathKey.fromPath(tmpNode.name.toLowerCase());
						// For example, a parent path "x" with entry "y" gives "x/y" under the same
						// root label.
						tmpNode.path = parentNode.path + File.separator + tmpNode.name;
						tmpNode.label = parentNode.label;

						parentNode.children.add(tmpNode);
					}

				}
			}
		}
    }

    /**
     * Starting from tree and from key index starIndex, descends one level per key, taking the
     * first child that matches, and returns the relative path reached. A starIndex at or past the
     * end returns tree.path unchanged. A null tree, a missing level or an unmatched key returns an
     * empty string.
     */
    public static String resolvePath(ArrayList<PathKey> pathKeys, FileNode tree, int starIndex) {
        String destPath;
        FileNode tmpNode;
        try {
            destPath = tree.path;
            tmpNode = tree;
        } catch (Exception e) {
            return "";
        }
        for (int i = starIndex; ; i++) {
            PathKey key;
            try {
                if (i >= pathKeys.size()) {
                    return destPath;
                }
                key = pathKeys.get(i);
            } catch (Exception e) {
                // A failure while reading pathKeys itself, for example a null list, returns the
                // path reached so far instead of failing.
                return destPath;
            }

            try {
                boolean keyFound = false;
                if (tmpNode.children == null) {
                    loadChildren(tmpNode);
                }
                if (tmpNode.children == null) {
                    return "";
                }
                for (FileNode tmpNode2 : tmpNode.children) {
                    if (key.equals(tmpNode2.key) || key.equals(PathKey.DEFAULT_KEY)) {
                        tmpNode = tmpNode2;
                        destPath = tmpNode2.path;
                        keyFound = true;
                        // The first matching child wins here, and DEFAULT_KEY picks whichever
                        // child comes first.
                        break;
                    }
                }
                if (!keyFound || TextUtils.isEmpty(destPath)) {
                    return "";
                }
            } catch (Exception e) {

                return "";
            }

        }

    }

}

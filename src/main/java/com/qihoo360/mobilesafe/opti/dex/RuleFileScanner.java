/*
 * Applies path rules from RuleConfigLoader to a set of root directories and reports one TrashItem
 * per rule whose owning package is installed and at least one of whose files matched. execute()
 * calls begin, scans every rule, and then finishes with code 0 if cancelled, 1 otherwise.
 * matchType decides where to look: 1, 3 and 4 use relativePath directly, 2 checks each
 * subdirectory for fileName, and 5 and 6 walk pathSegments. It also decides the file-name test in
 * buildResultItem: extension prefix or suffix for 1 and 2, exact name length for 3 and 5, and
 * patterns for 4 and 6. One item collects matches from all roots and is reported with progress
 * counts processedRules of totalRules.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RuleFileScanner extends AbstractTaskConfig{
	private static final String TAG = RuleFileScanner.class.getSimpleName();

	private final RuleConfigLoader ruleProvider;
	private final List<String> rootDirs;
	private final List<ScanRule> rules;

	/**
	 * Stays 0 when the loader returns no rules.
	 */
	public int totalRules;
	public int processedRules;

	public RuleFileScanner(Context context, RuleConfigLoader ruleProvider,
			List<String> rootDirs) {
		super(context);
		this.ruleProvider = ruleProvider;
		this.rootDirs = rootDirs;
		rules = this.ruleProvider.getPathRules();
		if (rules != null)
			totalRules = rules.size();
	}

	public void execute() {
		begin();
		scanRules();
		notifyFinished(isCancelled() ? 0 : 1);
	}

	private void scanRules() {
		if (rootDirs == null || rootDirs.size() == 0) {
			return;
		}
		if (rules == null || rules.isEmpty()) {
			return;
		}

		for (ScanRule rule : rules) {
			boolean exist = false;

			// A name containing '|' lists alternative packages; the first installed one overwrites
			// rule.name, so later uses of the rule see only that package.
			if (rule.name != null && rule.name.contains("|")) {
				String[] array = rule.name.split("\\|");
				for (String temp : array) {
					if (isPackageInstalled(context, temp)) {
						exist = true;
						rule.name = temp;
						break;
					}
				}
			} else {
				exist = isPackageInstalled(context, rule.name);
			}

			if (!exist)
				continue;

			// Cancellation is checked only for rules whose package is installed.
			if (isCancelled()) {
				break;
			}

			String apkFile = null;
			// Kept across roots, so a rule's single item gathers files from every root.
			TrashItem resultItem = null;
			for (String root : rootDirs) {
				if (isCancelled()) {
					break;
				}
				apkFile = root + File.separator;
				List<String> fileList = null;

				switch (rule.matchType) {
				case 1:
				case 3:
				case 4:
					apkFile += rule.relativePath;
					resultItem = buildResultItem(resultItem, apkFile, rule);
					break;

				case 2:
					apkFile += rule.relativePath;
					// Gives paths of fileName one directory below relativePath; each is passed to
					// buildResultItem as a directory to list.
					fileList = findTargetFiles(apkFile, rule);
					if (fileList.size() > 0) {
						for (String file : fileList) {
							resultItem = buildResultItem(resultItem, file, rule);
						}
					}
					break;
				case 5:
				case 6:
					apkFile += rule.relativePath;
					fileList = new ArrayList<String>();
					// Starts the segment walk at depth 0.
					collectFiles(fileList, apkFile, rule, 0);
					if (fileList.size() > 0) {
						for (String file : fileList) {
							resultItem = buildResultItem(resultItem, file, rule);
						}
					}
					break;
				}
			}
			// Counts every installed-package rule that reaches here, including one whose root loop
			// was cut short by cancellation.
			processedRules++;

			// Rules that matched no file produce no report and no progress callback.
			if (resultItem != null) {
				listener.onPathFound(processedRules, totalRules, resultItem.path);
				listener.onItemResult(resultItem);
			}
		}
	}

	// 找到指定路径下的文件
	private List<String> findTargetFiles(String apkFile, ScanRule rule) {
		// Example: relativePath "a" and fileName "b" gives root/a/X/b for each subdirectory X
		// where that path exists; files directly in root/a are ignored.
		List<String> fileList = new ArrayList<String>(3);
		List<DirEntry> entries = TrashDatabaseReader.loadEntriesWithSize(
				apkFile, 2000, new long[1]);
		if (entries == null) {
			return fileList;
		}

		DirEntry entry = null;
		File file = null;
		for (int index = 0; index < entries.size(); index++) {
			entry = entries.get(index);

			if (entry.isFile()) {
				continue;
			}

			file = new File(apkFile + File.separator + entry.path
					+ File.separator + rule.fileName);

			if (file.exists()) {
				fileList.add(file.getPath());
			}
		}
		return fileList;
	}

	// 按路径层级逐级查找匹配的目录
	private void collectFiles(List<String> fileList, String apkFile,
			ScanRule rule, int level) {
		List<DirEntry> entries = TrashDatabaseReader.loadEntriesWithSize(
				apkFile, 2000, new long[1]);
		if (entries == null) {
			return;
		}

		DirEntry entry = null;
		// pathSegments must not be empty; each segment names the directory to enter at its depth,
		// "*" allows any, and names are lowercased before comparing, so only lowercase segments
		// can match.
		String targetName = rule.pathSegments.get(level);
		boolean deep = level == rule.pathSegments.size() - 1 ? false : true;
		for (int index = 0; index < entries.size(); index++) {
			entry = entries.get(index);

			if (entry.isFile()) {
				continue;
			}

			if (!targetName.equals("*")
					&& !targetName.equals(entry.path.toLowerCase())) {
				continue;
			}

			// Directories matched by the last segment are collected; e.g. segments ["cache","*"]
			// under root/a collect every subdirectory of root/a/cache.
			if (!deep) {
				fileList.add(apkFile + File.separator + entry.path);
			} else {
				collectFiles(fileList, apkFile + File.separator + entry.path,
						rule, level + 1);
			}
		}
	}

	// 寻找文件封装对象
	private TrashItem buildResultItem(TrashItem resultItem, String apkFile,
			ScanRule rule) {
		// Tests each file directly inside apkFile and creates the item on the first match if no
		// earlier call did; later calls only add paths and size.
		List<DirEntry> entries = TrashDatabaseReader.loadEntriesWithSize(
				apkFile, 2000, new long[1]);
		if (entries == null) {
			return resultItem;
		}

		DirEntry entry = null;
		long totalSize = 0;
		boolean match = false;
		for (int index = 0; index < entries.size(); index++) {
			entry = entries.get(index);
			match = false;
			if (!entry.isFile()) {
				continue;
			}

			switch (rule.matchType) {
			case 1:
			case 2:
				// Only the name is lowercased, so rule.extension must be lowercase to match.
				String filePath = entry.path.toLowerCase();
				if (rule.prefixMatch) {
					match = filePath.startsWith(rule.extension);
				} else {
					match = filePath.endsWith(rule.extension);
				}
				break;
			case 3:
			case 5:
				// Compares the original name's length; null or empty lengths never match.
				int length = entry.path.length();
				if (rule.lengths != null && rule.lengths.length == 1) {
					if (length == rule.lengths[0]) {
						match = true;
					}
				} else if (rule.lengths != null && rule.lengths.length > 1) {
					for (int specifiedLength : rule.lengths) {
						if (specifiedLength == length) {
							match = true;
							break;
						}
					}
				}
				break;
			case 4:
			case 6:
				String filterPath = entry.path.toLowerCase();
				if (rule.patterns != null) {
					// The first pattern that matches ends the search.
					for (ScanPattern pattern : rule.patterns) {
						if (pattern.isPrefix) {
							match = filterPath.startsWith(pattern.text);
						} else {
							match = filterPath.endsWith(pattern.text);
						}
						if (match)
							break;
					}
				}
				break;
			}
			if (!match)
				continue;

			// The wildcard display path is built once, from the first directory with a match.
			if (resultItem == null) {
				resultItem = new TrashItem();
				switch (rule.matchType) {
				case 1:
				case 2:
					if (rule.prefixMatch) {
						resultItem.path = apkFile + File.separator
								+ rule.extension + "*";
					} else {
						resultItem.path = apkFile + File.separator + "*"
								+ rule.extension;
					}
					break;
				case 4:
				case 6:
					String text = "";
					boolean isPrefix = false;
					if (rule.patterns != null && rule.patterns.size() > 0) {
						text = rule.patterns.get(0).text;
						isPrefix = rule.patterns.get(0).isPrefix;
					}

					if (!TextUtils.isEmpty(text)) {
						if (isPrefix) {
							resultItem.path = apkFile + File.separator + text
									+ "*";
						} else {
							resultItem.path = apkFile + File.separator + "*"
									+ text;
						}
					} else {
						resultItem.path = apkFile + File.separator + "*";
					}

					break;
				case 3:
				case 5:
					resultItem.path = apkFile + File.separator + "*";
					break;
				default:
					resultItem.path = apkFile + File.separator + "*";
				}
				resultItem.extraPaths = new ArrayList<String>();
				resultItem.extraPaths.add(rule.name);
				resultItem.size = 0;
				resultItem.path = resultItem.path.substring(resultItem.path.indexOf(rule.relativePath));
				resultItem.kind = 2;
				resultItem.type = 324;
				// extraPaths and packageName both hold the package name resolved above, and name
				// holds the rule's category.
				resultItem.packageName = rule.name;
				resultItem.name = rule.category;
			}

			totalSize += entry.size;
			if (resultItem.filePaths == null) {
				resultItem.filePaths = new ArrayList<String>();
			}
			resultItem.filePaths.add(apkFile + File.separator + entry.path);

			//规则引擎保护机制
			if (resultItem.filePaths.size() > 500) {
				break;
			}
		}

		if (resultItem == null) {
			return resultItem;
		}
		// Adds this directory's total to the size from earlier calls; modifiedTime holds the
		// number of matched files, not a time.
		resultItem.size = resultItem.size + totalSize;
		resultItem.modifiedTime = resultItem.filePaths.size();
		return resultItem;
	}

	/**
	 * True only when PackageManager returns info; an unknown package or a null manager gives
	 * false.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		if (manager != null) {
			try {
				PackageInfo info = manager.getPackageInfo(packageName, 0);
				if (info != null) {
					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return false;
	}
}

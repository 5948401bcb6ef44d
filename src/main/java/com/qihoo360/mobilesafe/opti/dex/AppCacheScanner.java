/*
 * Measures the cache size of a list of apps through PackageManager's size query and flags apps
 * whose cache passes a per-package size threshold. The constructor reads the cloud language and
 * then loads the thresholds, because title selection depends on that language. setPackageNames
 * must run before startQuery: it copies the list and reads fileTypes to decide whether mode 322 is
 * on. startQuery resets currentIndex and sends the query for the first package to statsObserver,
 * an observer built around this instance. It finishes at once if mode 322 is off, if the last
 * stored clean time is under 60 seconds ago, if the list is empty, or if the query throws.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppCacheScanner  extends  AbstractTaskConfig{
	private static final String TAG = AppCacheScanner.class.getSimpleName();

	public boolean finished;
	/**
	 * Static and overwritten by every constructor, because the static pickLocalizedText reads it
	 * while loadSizeRules runs.
	 */
	private static String languageCode = null;
	/**
	 * Position in packageNames of the package being queried; startQuery resets it to 0 before the
	 * first query.
	 */
	int currentIndex = 0;
	List<String> packageNames;
	public int packageCount = 0;
	boolean isSkipped;
	public long startTime = 0L;

	public boolean isPending = false;
	private boolean useSizeFilter = false;
	/**
	 * Maps a package name to a two-element list: the threshold in megabytes as text, then the
	 * localized title.
	 */
	private Map<String, List<String>> sizeRules = new HashMap<String, List<String>>();
	final IPackageStatsObserver statsObserver = new PackageStatsObserver(this);
	/**
	 * Field initializers run after the superclass constructor and before the constructor body.
	 */
	final PackageManager packageManager = this.context.getPackageManager();
	final ConnectionState taskQueue;
	final List<TrashItem> results;

	public AppCacheScanner(Context context) {
		super(context);
		languageCode = TrashDatabase2.getCloudLanguage(context);
		loadSizeRules();
		this.taskQueue = new ConnectionState();
		this.results = new ArrayList<TrashItem>();
	}

	public void setPackageNames(List<String> packageNames) {
		if(packageNames == null) {
			this.packageNames = null;
			this.packageCount = 0;
		}else {
			// A copy, so later changes to the caller's list cannot change the scan or
			// packageCount.
			this.packageNames = new ArrayList<>(packageNames);
			this.packageCount = this.packageNames.size();
		}
		// Reads fileTypes as it is at the time of this call, so fileTypes must already be set.
		this.useSizeFilter = DexOptimizeTask.containsMode(this.fileTypes, 322);

	}

	public void startQuery() {
		begin();
		if(!useSizeFilter){
			notifyFinished(isCancelled() ? 0 : 1);
		}else if (System.currentTimeMillis() - PrefsStore.getInstance().getLong(this.context, "clear_app_system_cache_last_time", 0L) <= 60000L) {
			notifyFinished(isCancelled() ? 0 : 1);
		}else{
			currentIndex = 0;
			if(packageNames!=null  && packageNames.size()>0) {
				try {
					startTime = System.currentTimeMillis();
					// The size result is delivered to statsObserver and is not returned here;
					// startTime marks when the first query was sent.
					packageManager.getPackageSizeInfo(packageNames.get(currentIndex), statsObserver);
				} catch (Exception e) {
					// No observer call follows a failed query, so the scan finishes here.
					notifyFinished(isCancelled() ? 0 : 1);
				}
			}else{
				notifyFinished(!isCancelled() ? 1 : 0);
			}
		}

	}

	@Override
	public void begin() {
		super.begin();
		this.finished = false;
	}

	@Override
	public void notifyFinished(int status) {
		this.finished = true;
		super.notifyFinished(status);
	}

	/**
	 * Adds internal cacheSize to externalCacheSize, which is read by reflection on API 16 and
	 * above; if reflection fails, only the internal size is used.
	 */
	long getCacheSize(PackageStats packageStats) {
		long size = packageStats.cacheSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				size += PackageStats.class.getField("externalCacheSize").getLong(packageStats);
			} catch (Exception e) {
			}
		}
		// A positive size becomes 0 if SystemCacheCleaner reports the package as recently cleared;
		// zero or negative sizes are returned as they are. For example, a 3 MB cache that was just
		// cleared returns 0.
		return size <= 0L || !SystemCacheCleaner.isRecentlyCleared(this.context, packageStats.packageName) ? size : 0L;

	}

	/**
	 * Looks up the rule for the item's package, and if the item size is at least threshold × 1024
	 * × 1024 it sets kind 1, unchecks the item, stores the title in pkg and returns true. For
	 * example, a rule "50" gives 52,428,800 bytes, so a 60 MB item is flagged. A rule that is
	 * missing, malformed or cannot be parsed returns false.
	 */
	boolean applySizeRule(TrashItem trashItem) {
		boolean result = false;
		if (sizeRules != null) {
			List<String> list = sizeRules.get(trashItem.packageName);
			if (list != null) {
				float size = 0;
				String title = "";
				try {
					size = Float.parseFloat(list.get(0));
					title = list.get(1);
				} catch (Throwable e) {
					return result;
				}
				// Items below the threshold are left as they are.
				if (trashItem.size < size * 1024.0f * 1024.0f) {
				} else {
					result = true;
					trashItem.kind = 1;
					trashItem.checked = false;
					trashItem.pkg = title;
				}
			}
		}
		return result;
	}

	/**
	 * Each non-empty line of the decoded data file is split on ';' into package, threshold and
	 * titles; lines with fewer than three fields are dropped.
	 */
	private void loadSizeRules() {
		InputStream raws = AssetCopier.openDataFile(this.context, "o_c_acf.dat");
		if (raws != null) {
			InputStream in = CommonUtils.getDecodedStream(raws,
					CommonUtils.getProcessName(this.context));
			if (in != null) {
				InputStreamReader reader = new InputStreamReader(in);
				List<String> list = AssetCopier.readLines(reader);

				if (list != null) {
					Iterator<String> iterator = list.iterator();
					while (iterator.hasNext()) {
						String item = iterator.next();
						if (!TextUtils.isEmpty(item)) {
							String[] fields = item.split(";");
							if (fields != null && fields.length >= 3) {
								String pkg = fields[0];
								String size = fields[1];
								String title = pickLocalizedText(fields[2]);
								// If a package already has a rule, the existing list is stored
								// again, so the first line for each package wins.
								List<String> sizeTitle = this.sizeRules.get(pkg);
								if (sizeTitle == null) {
									sizeTitle = new ArrayList<String>(2);
									sizeTitle.add(size);
									sizeTitle.add(title);
								}
								this.sizeRules.put(pkg, sizeTitle);
							}
						}
					}
				}
			}
		}
	}

	// Picks the "lang@text" entry matching the cloud language, falling back to English.
	private static String pickLocalizedText(String text) {
		// Text with no '@', or with only one '|' entry, is returned unchanged. "zh@A|en@B" gives
		// "A" when the language is zh and "B" when it is fr; with no match and no en entry, the
		// whole text is returned.
		String result = text;
		try {
			if (TextUtils.isEmpty(text)) {
				result = "";
			} else if (text.contains("@")) {
				String[] entries = text.split("\\|");
				int count = entries.length;
				if (count > 1) {
					String english = "";
					for (int i = 0; i < count; i++) {
						String entry = entries[i];
						int at = entry.indexOf("@");
						if (at != -1) {
							String lang = entry.substring(0, at);
							String title = entry.substring((at + 1));
							if (languageMatches(languageCode, lang)) {
								result = title;
								return result;
							}
							if ("en".equals(lang.toLowerCase()))
								english = title;
						}
					}
					if (!(TextUtils.isEmpty(english)))
						result = english;
					return result;
				}
			}
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Takes the first two characters as the language and characters 3 to 5 as the region, skipping
	 * the separator at index 2. The language is compared without case, and the region only when
	 * both sides have one: "zh_CN" matches "zh" but not "zh_TW". An empty argument never matches.
	 */
	@SuppressLint("DefaultLocale")
	private static boolean languageMatches(String code,
			String other) {
		boolean matches = false;
		if (!(TextUtils.isEmpty(code))
				&& !(TextUtils.isEmpty(other))) {
			try {
				String codeLanguage;
				String codeRegion;
				if (code.length() < 3)
					codeLanguage = code;
				else
					codeLanguage = code.substring(0, 2);
				if (code.length() > 3) {
					if (code.length() >= 5)
						codeRegion = code.substring(3, 5);
					else
						codeRegion = code.substring(3);
				} else {
					codeRegion = null;
				}
				String otherLanguage;
				if (other.length() < 3)
					otherLanguage = other;
				else
					otherLanguage = other.substring(0, 2);
				String otherRegion = null;
				if (other.length() > 3) {
					if (other.length() >= 5)
						otherRegion = other.substring(3, 5);
					else
						otherRegion = other.substring(3);
				}
				if (codeLanguage.toLowerCase().equals(otherLanguage.toLowerCase())) {
					if (!(TextUtils.isEmpty(codeRegion))
							&& !(TextUtils.isEmpty(otherRegion))) {
						if (codeRegion.toLowerCase().equals(otherRegion.toLowerCase()))
							matches = true;
					} else {
						matches = true;
					}
				}
			} catch (Exception e) {
			}
		}
		return matches;
	}

}

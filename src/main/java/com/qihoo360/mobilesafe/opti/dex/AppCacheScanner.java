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
	private static String languageCode = null;
	int currentIndex = 0;
	List<String> packageNames;
	public int packageCount = 0;
	boolean isSkipped;
	public long startTime = 0L;

	public boolean isPending = false;
	private boolean useSizeFilter = false;
	private Map<String, List<String>> sizeRules = new HashMap<String, List<String>>();
	final IPackageStatsObserver statsObserver = new PackageStatsObserver(this);
	final PackageManager packageManager = this.context.getPackageManager();
	final ConnectionState taskQueue;
	final List<TrashItem> results;

	public AppCacheScanner(Context paramContext) {
		super(paramContext);
		languageCode = TrashDatabase2.getCloudLanguage(paramContext);
		loadSizeRules();
		this.taskQueue = new ConnectionState();
		this.results = new ArrayList<TrashItem>();
	}

	public void setPackageNames(List<String> paramList) {
		if(paramList == null) {
			this.packageNames = null;
			this.packageCount = 0;
		}else {
			this.packageNames = new ArrayList<>(paramList);
			this.packageCount = this.packageNames.size();
		}
		// Mode 322 enables per-package cache sizing. Without it, startQuery finishes immediately.
		this.useSizeFilter = DexOptimizeTask.containsMode(this.fileTypes, 322);

	}

	public void startQuery() {
		begin();
		if(!useSizeFilter){
			int i =  isCancelled()?0:1;
			notifyFinished(i);
		}else if (System.currentTimeMillis() - PrefsStore.getInstance().getLong(this.context, "clear_app_system_cache_last_time", 0L) <= 60000L) {
			int i = isCancelled()?0:1;
			notifyFinished(i);
		}else{
			currentIndex = 0;
			if(packageNames!=null  && packageNames.size()>0) {
				try {
					startTime = System.currentTimeMillis();
					// Queries only the first package here. The observer is expected to advance
					// currentIndex for the rest.
					packageManager.getPackageSizeInfo(packageNames.get(currentIndex), statsObserver);
				} catch (Exception localException) {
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
	public void notifyFinished(int paramInt) {
		this.finished = true;
		super.notifyFinished(paramInt);
	}

	long getCacheSize(PackageStats packageStats) {
		long l = 0L;
		long size = packageStats.cacheSize;
		// externalCacheSize is read by reflection on API 16 and up, and is ignored if absent.
		if (Build.VERSION.SDK_INT >= 16) {
			try {
				size += PackageStats.class.getField("externalCacheSize").getLong(packageStats);
			} catch (Exception localException) {
			}
		}
		// Reports 0 for a package cleared recently, otherwise the summed cache size.
		return size <= 0L || !SystemCacheCleaner.isRecentlyCleared(this.context, packageStats.packageName) ? size : l;
	}

	/**
	 * Marks an item as kind 1 and unchecked when its size reaches the rule's MiB threshold. For
	 * example, a rule of "50" matches at 52428800 bytes. An unparsable rule leaves the item
	 * unchanged.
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

	private void loadSizeRules() {
		InputStream raws = AssetCopier.openDataFile(this.context, "o_c_acf.dat");
		if (raws != null) {
			InputStream in = CommonUtils.getDecodedStream(raws,
					CommonUtils.getProcessName(this.context));
			if (in != null) {
				InputStreamReader reader = new InputStreamReader(in);
				List<String> list = AssetCopier.readLines(reader);

				if (list != null) {
					Iterator<String> localIterator = list.iterator();
					while (localIterator.hasNext()) {
						String item = localIterator.next();
						if (!TextUtils.isEmpty(item)) {
							// Lines are "pkg;sizeMiB;titles". Shorter lines are ignored, and the
							// first line for a package is kept.
							String[] arrOfStr = item.split(";");
							if (arrOfStr != null && arrOfStr.length >= 3) {
								String pkg = arrOfStr[0];
								String size = arrOfStr[1];
								String title = pickLocalizedText(arrOfStr[2]);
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
	private static String pickLocalizedText(String paramString) {
		String str2 = paramString;
		try {
			if (TextUtils.isEmpty(paramString)) {
				str2 = "";
			} else if (paramString.contains("@")) {
				// Titles look like "zh@...|en@...". A single entry without "|" is returned
				// unchanged.
				String[] arrayOfString1 = paramString.split("\\|");
				int j = arrayOfString1.length;
				if (j > 1) {
					String str1 = "";
					for (int i = 0; i < j; i++) {
						String str3 = arrayOfString1[i];
						int k = str3.indexOf("@");
						if (k != -1) {
							String str4 = str3.substring(0, k);
							String title = str3.substring((k + 1));
							if (languageMatches(languageCode, str4)) {
								str2 = title;
								return str2;
							}
							if ("en".equals(str4.toLowerCase()))
								str1 = title;
						}
					}
					if (!(TextUtils.isEmpty(str1)))
						str2 = str1;
					return str2;
				}
			}
		} catch (Throwable localThrowable) {
		}
		return str2;
	}

	/**
	 * Compares the first two characters as the language, and characters 3–4 as the region when
	 * both sides have one. For example, "zh_CN" matches "zh" and "zh_CN" but not "zh_TW".
	 */
	@SuppressLint("DefaultLocale")
	private static boolean languageMatches(String paramString1,
			String paramString2) {
		boolean bool = false;
		if (!(TextUtils.isEmpty(paramString1))
				&& !(TextUtils.isEmpty(paramString2))) {
			try {
				String str1;
				String str2;
				if (paramString1.length() < 3)
					str1 = paramString1;
				else
					str1 = paramString1.substring(0, 2);
				if (paramString1.length() > 3) {
					if (paramString1.length() >= 5)
						str2 = paramString1.substring(3, 5);
					else
						str2 = paramString1.substring(3);
				} else {
					str2 = null;
				}
				String str3;
				if (paramString2.length() < 3)
					str3 = paramString2;
				else
					str3 = paramString2.substring(0, 2);
				String str4 = null;
				if (paramString2.length() > 3) {
					if (paramString2.length() >= 5)
						str4 = paramString2.substring(3, 5);
					else
						str4 = paramString2.substring(3);
				}
				if (str1.toLowerCase().equals(str3.toLowerCase())) {
					if (!(TextUtils.isEmpty(str2))
							&& !(TextUtils.isEmpty(str4))) {
						if (str2.toLowerCase().equals(str4.toLowerCase()))
							bool = true;
					} else {
						bool = true;
					}
				}
			} catch (Exception localException) {
			}
		}
		return bool;
	}

}

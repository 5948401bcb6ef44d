package com.qihoo360.mobilesafe.opti.i;

import com.qihoo360.i.IModule;
import com.qihoo360.mobilesafe.opti.dex.ApkFinder;
import com.qihoo360.mobilesafe.opti.dex.ConfigStore;
import com.qihoo360.mobilesafe.opti.dex.DexCleanTask;
import com.qihoo360.mobilesafe.opti.dex.TrashManager;
import com.qihoo360.mobilesafe.opti.dex.TrashScanTask;
import com.qihoo360.mobilesafe.opti.i.cloudquery.ICloudQuery;
import com.qihoo360.mobilesafe.opti.i.whitelist.IUserBWList;

/**
 * The clear module the host takes from the plug-in; each method hands out one facility.
 */
public interface IClearModule extends IModule {
    /** A new process clear (scan, clear, force stop), started. */
    DexCleanTask getProcessClear();

    /** The user's black/white list of the process clear. */
    IUserBWList getUserBWList();

    /** A new trash manager: scan, clear and their options. */
    TrashManager getTrashManager();

    /** The trash whitelist: items saved done come back done from later scans. */
    ConfigStore getTrashWhiteList();

    /** A new residue scan: the leftovers of uninstalled apps, and their clean. */
    TrashScanTask getResidueScan();

    /** A new APK finder: APK files to clean, copies of installed apps, their delete. */
    ApkFinder getApkFinder();

    /** The cloud query, which brings rule database entries for packages and paths. */
    ICloudQuery getCloudQuery();
}

package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo360.i.IPluginManager;
import com.qihoo360.mobilesafe.opti.i.IClearModule;
import com.qihoo360.mobilesafe.opti.i.IFunctionManager;
import com.qihoo360.mobilesafe.opti.i.cloudquery.ICloudQuery;
import com.qihoo360.mobilesafe.opti.i.plugins.IApkScanProcess;
import com.qihoo360.mobilesafe.opti.i.whitelist.IUserBWList;

/**
 * The clear module the host takes from the plug-in: it holds what the host hands in and gives out
 * each facility.
 */
public class AppEnvironment implements IClearModule {
    private static final String PREFS_NAME = "clear_plugin";

    /**
     * One instance for the process; the host's values are set on its public fields.
     */
    private static final AppEnvironment INSTANCE = new AppEnvironment();

    /**
     * Null until the host hands it in; the getters below then give null, and each facility is made
     * with a null context.
     */
    public Context context;
    public IFunctionManager functionManager;
    public IPluginManager pluginManager;

    public static AppEnvironment getInstance() {
        return INSTANCE;
    }

    /**
     * The plug-in's preferences under the given name, or its default ones for null; null while no
     * context has been handed in.
     */
    public SharedPreferences getSharedPreferences(String name) {
        if (context == null) {
            return null;
        }
        // A null name falls back to "clear_plugin", the same file ClientIdHelper keeps the client
        // id in.
        return context.getSharedPreferences(name == null ? PREFS_NAME : name, Context.MODE_PRIVATE);
    }

    /**
     * The plug-in archive the code was loaded from, or null while no context has been handed in.
     */
    public String getPackageFilePath() {
        return context == null ? null : context.getPackageCodePath();
    }

    /**
     * The root state the host hands in; 0 (no root) when the host gave no function manager.
     */
    public int getState() {
        return functionManager == null ? 0 : functionManager.getState();
    }

    /**
     * The host's reader of APK files, or null when the host gave none.
     */
    public IApkScanProcess getApkScanProcess() {
        return functionManager == null ? null : functionManager.getApkScanProcess();
    }

    /**
     * Each call makes a new task that starts its own ProcessClearManager; the caller ends it with
     * destroy.
     */
    @Override
    public DexCleanTask getProcessClear() {
        return new DexCleanTask(context);
    }

    @Override
    public IUserBWList getUserBWList() {
        return new UserBWListImpl(context);
    }

    @Override
    public TrashManager getTrashManager() {
        return new TrashManager(context);
    }

    /**
     * Unlike the other getters, this gives what ConfigStore.getInstance gives rather than a new
     * object.
     */
    @Override
    public ConfigStore getTrashWhiteList() {
        return ConfigStore.getInstance(context);
    }

    @Override
    public TrashScanTask getResidueScan() {
        return new TrashScanTask(context);
    }

    @Override
    public ApkFinder getApkFinder() {
        return new ApkFinder(context);
    }

    @Override
    public ICloudQuery getCloudQuery() {
        return new DexCloudQuery(context);
    }
}

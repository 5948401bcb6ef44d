package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.io.File;

public class PluginJarLocator {

    private static String cachedPath = null;

    /**
     * The path is cached after the first call, so the jar is looked up and extracted from assets
     * at most once per process. If getFileStreamPath returns null or the jar can't be extracted,
     * nothing is cached and null is returned.
     */
    public static String getJarPath(final Context context) {
        if (cachedPath == null) {
            String fileName = "oclt.jar";
            File file = context.getFileStreamPath(fileName);
            if (file != null) {
                if (!file.exists() || !file.isFile()) {
                    AssetCopier.extractAsset(context, fileName, false);
                }
                // A failed extraction caches nothing, so the next call tries again.
                if (file.isFile()) {
                    cachedPath = file.getAbsolutePath();
                }
            }
        }
        return cachedPath;
    }

}

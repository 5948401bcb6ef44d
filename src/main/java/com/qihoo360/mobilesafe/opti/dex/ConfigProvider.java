package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scan's tuning lists and folder sizes, read from asset o_c_cfg.dat: lines of "name value",
 * a size line "size relative/path bytes".
 */
public class ConfigProvider {
    private static final ConfigProvider INSTANCE = new ConfigProvider();

    private final Map<String, List<String>> lists = new HashMap<String, List<String>>();
    private final Map<String, Long> sizes = new HashMap<String, Long>();

    public static ConfigProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Rereads the asset, dropping all earlier values; lists handed out before are detached and no
     * longer change.
     */
    public synchronized void register(Context context) {
        lists.clear();
        sizes.clear();
        try {
            // A missing asset or a bad number ends the read; values read before it stay.
            for (String line : AssetCopier.readLines(new InputStreamReader(context.getAssets().open("o_c_cfg.dat")))) {
                // Fields split on any run of whitespace: "size a/b 100" gives three parts.
                String[] parts = line.trim().split("\\s+");
                // A size line needs exactly three fields; other lines need two, and a leading '#'
                // marks a comment.
                if (parts.length == 3 && parts[0].equals("size")) {
                    // A later size for the same path replaces the earlier one.
                    sizes.put(parts[1], Long.valueOf(parts[2]));
                } else if (parts.length == 2 && !parts[0].startsWith("#")) {
                    get(parts[0]).add(parts[1]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Makes an empty list for an unknown name, so the getters never give null; the stored list
     * itself is given, so changes to it show in later reads.
     */
    private synchronized List<String> get(String name) {
        List<String> list = lists.get(name);
        if (list == null) {
            list = new ArrayList<String>();
            lists.put(name, list);
        }
        return list;
    }

    /** Folders scanned only when no journal covers them. */
    public List<String> getSkipPaths() {
        return get("skip_path");
    }

    /** The known size of a huge folder, or null. */
    public synchronized Long getSize(String relPath) {
        return sizes.get(relPath);
    }

    /** Folders whose APK files are kept. */
    public List<String> getPrefixes() {
        return get("apk_prefix");
    }

    /** Folders whose APK files the APK scan leaves out. */
    public List<String> getExcludedPrefixes() {
        return get("apk_excluded_prefix");
    }

    /** Folders the APK scan searches. */
    public List<String> getScanDirs() {
        return get("apk_dir");
    }

    public List<String> getSkipDirs() {
        return get("skip_dir");
    }

    public List<String> getExtraSkipDirs() {
        return get("extra_skip_dir");
    }
}

/*
 * Lists each storage root with its volume's total bytes as its size ceiling.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.os.StatFs;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives each storage root the size of its volume as its ceiling.
 */
public class PathInfoLoader {
    public static List<RootSizeLimit> load(Context context) {
        List<RootSizeLimit> list = new ArrayList<RootSizeLimit>();
        for (String root : CommonUtils.getStorageRoots(context)) {
            try {
                RootSizeLimit info = new RootSizeLimit();
                info.path = root;
                // StatFs throws for a path it cannot stat; the catch skips that root, so the list
                // may be shorter than the roots.
                info.size = new StatFs(root).getTotalBytes();
                list.add(info);
            } catch (Exception e) {
            }
        }
        return list;
    }
}

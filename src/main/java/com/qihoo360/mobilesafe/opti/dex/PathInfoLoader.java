package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.os.StatFs;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives each storage root the size of its volume as its ceiling.
 */
public class PathInfoLoader {
    public static List<PathInfo2> load(Context context) {
        List<PathInfo2> list = new ArrayList<PathInfo2>();
        for (String root : CommonUtils.getRunningProcessNames(context)) {
            try {
                PathInfo2 info = new PathInfo2();
                info.path = root;
                info.size = new StatFs(root).getTotalBytes();
                list.add(info);
            } catch (Exception e) {
            }
        }
        return list;
    }
}

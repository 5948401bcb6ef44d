/*
 * Dispatches a cloud query by operation type to a new TrashCloudQuery each call: type 1 queries
 * paths, 2 queries package names with paths, 3 preloads cloud data, and any other type returns -1
 * without querying.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import com.qihoo360.mobilesafe.opti.i.cloudquery.ICloudQuery;

import java.util.List;

public class DexCloudQuery implements ICloudQuery {
    private final Context context;

    public DexCloudQuery(Context context) {
        this.context = context;
    }

    public int cloudQuery(int operatType, List<String> pkgNamesToQuery, List<String> paths) {
        if (1 == operatType) {
            return new TrashCloudQuery(this.context).queryPaths(paths);
        }
        if (2 == operatType) {
            return new TrashCloudQuery(this.context).queryPackages(pkgNamesToQuery, paths);
        }
        if (3 == operatType) {
            return new TrashCloudQuery(this.context).preloadCloudData();
        }
        return -1;
    }
}

package com.qihoo360.mobilesafe.opti.i.cloudquery;

import java.util.List;

/**
 * The cloud query the host takes from the clear module: 1 queries paths, 2 packages, 3 the
 * preinstall data.
 */
public interface ICloudQuery {
    int cloudQuery(int type, List<String> packageNames, List<String> paths);
}

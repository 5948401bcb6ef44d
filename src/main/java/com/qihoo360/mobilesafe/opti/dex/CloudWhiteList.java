package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * The mounted storage roots the trash scan and clear work under, listed once and kept until
 * cachedPaths is cleared.
 */
public class CloudWhiteList {
    public Context context;
    public ArrayList<String> cachedPaths;

    public CloudWhiteList(Context context) {
        this.context = context;
    }

    /**
     * Lists the roots once; set cachedPaths to null to list them again. Every call gives the same
     * list object, so callers share changes to it.
     */
    public ArrayList<String> getPaths() {
        if (cachedPaths == null) {
            cachedPaths = CommonUtils.getStorageRoots(context);
        }
        return cachedPaths;
    }

    /**
     * True when deletes under the root go to a recycle bin; no root has one.
     */
    public boolean contains(String root) {
        return false;
    }

    /**
     * With no recycle bin the file is deleted outright; a failed delete is not reported.
     */
    public void recycle(File file) {
        file.delete();
    }

    /**
     * True when the path is to be kept although a clear names it; none is.
     */
    public boolean isWhiteListed(String path) {
        return false;
    }

    /**
     * Keeps a file a clear named.
     */
    public void preserve(File file) {
    }

    /**
     * Nothing of a clear is kept to be saved.
     */
    public void save() {
    }
}

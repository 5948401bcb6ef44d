package com.qihoo360.mobilesafe.opti.dex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

/**
 * The privileged clear service's work, done as root in the helper process: a folder's size and
 * files, the dalvik-cache residues, and deletes. Clients begin and end a session around their
 * work; the helper ends itself once no session has been open for a while.
 */
public class ClearRTServiceImpl {
    /**
     * A minute with no open session before the helper exits.
     */
    private static final long IDLE_EXIT_MS = 60 * 1000;

    /**
     * The exit runs on the main looper, not on the caller's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable exit = new ServiceExitTask(this);
    private int sessions;

    /**
     * Begins a session: the helper stays while it is open.
     */
    public synchronized int getPathCount(String tag) {
        // Any pending exit is cancelled first so a new session keeps the helper alive.
        handler.removeCallbacks(exit);
        return ++sessions;
    }

    /**
     * Ends a session; after the last one the helper exits when idle.
     */
    public synchronized int getPathSize(String tag) {
        // An unmatched end is not counted below zero.
        if (sessions > 0) {
            sessions--;
        }
        if (sessions == 0) {
            // Each end that leaves zero sessions queues another exit; getPathCount removes them
            // all.
            handler.postDelayed(exit, IDLE_EXIT_MS);
        }
        return sessions;
    }

    /**
     * 11: the size, count and list of the files under dir_path; 12: the dalvik-cache files under
     * dir_path whose APK or jar is gone. Null when there are none or for another code.
     */
    public Bundle getExtras(int code, Bundle in) {
        if (code != 11 && code != 12) {
            return null;
        }
        ArrayList<String> files = new ArrayList<String>();
        // Both codes list every file under dir_path, going into sub-folders; a missing or
        // unreadable folder gives none.
        listFiles(new File(in.getString("dir_path")), files);
        long size = 0;
        // Walking backwards lets files be removed by index without skipping the next one.
        for (int i = files.size() - 1; i >= 0; i--) {
            File file = new File(files.get(i));
            // For 12 a cache file is dropped while its APK or jar still exists, so only orphans
            // are counted.
            if (code == 12 && new File(ownerOf(file.getName())).exists()) {
                files.remove(i);
            } else {
                size += file.length();
            }
        }
        if (files.isEmpty()) {
            return null;
        }
        Bundle out = new Bundle();
        out.putLong("size", size);
        out.putLong("count", files.size());
        out.putStringArrayList("file_path_list", files);
        return out;
    }

    /**
     * 21: deletes what dir_path holds; 22: deletes each file of file_path_list. Gives how many were
     * deleted, 0 for another code.
     */
    public int doAction(int code, Bundle in) {
        ArrayList<String> files = new ArrayList<String>();
        if (code == 21) {
            listFiles(new File(in.getString("dir_path")), files);
        } else if (code == 22 && in.getStringArrayList("file_path_list") != null) {
            files.addAll(in.getStringArrayList("file_path_list"));
        }
        int deleted = 0;
        for (String path : files) {
            if (new File(path).delete()) {
                deleted++;
            }
        }
        // After the files go, the emptied sub-folders are removed; dir_path itself stays.
        if (code == 21) {
            deleteFolders(new File(in.getString("dir_path")), false);
        }
        return deleted;
    }

    public boolean isPathWhitelisted(String path) {
        return false;
    }

    public boolean isPathBlocked(String path) {
        return false;
    }

    private static void listFiles(File dir, ArrayList<String> out) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    listFiles(child, out);
                } else {
                    out.add(child.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Deletes only folders; with self false the top folder is kept. A folder that still holds a
     * file fails to delete and stays.
     */
    private static void deleteFolders(File dir, boolean self) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Children go before their parent so each is empty by the time it is deleted.
                    deleteFolders(child, true);
                }
            }
        }
        if (self) {
            dir.delete();
        }
    }

    /**
     * The APK or jar a dalvik-cache file was made from: "data@app@a.apk@classes.dex" is
     * "/data/app/a.apk".
     */
    private static String ownerOf(String cacheName) {
        String path = "/" + cacheName.replace('@', '/');
        // Of ".apk/" and ".jar/", the later match wins; with neither, the whole path is taken.
        int end = Math.max(path.indexOf(".apk/"), path.indexOf(".jar/"));
        // end + 4 keeps the ".apk" or ".jar" and cuts the '/' after it.
        return end < 0 ? path : path.substring(0, end + 4);
    }
}

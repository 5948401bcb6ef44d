package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and caches the memory of processes in KB; the cache is filled in the background on its own
 * looper and dropped on release.
 */
public class MemoryReader {
    private static MemoryReader instance;

    private final ActivityManager activityManager;
    private final MessageHandler handler;
    /**
     * A concurrent map, because the handler thread fills it while callers read it.
     */
    private final Map<Integer, Integer> cache = new ConcurrentHashMap<Integer, Integer>();
    boolean paused;

    private MemoryReader(Context context) {
        activityManager = (ActivityManager) AssetCopier.getSystemService(context, Context.ACTIVITY_SERVICE);
        HandlerThread thread = new HandlerThread("MemoryReader");
        thread.start();
        // The handler runs on this thread's looper, so its work stays off the caller's thread.
        handler = new MessageHandler(this, thread.getLooper());
    }

    public static synchronized MemoryReader getInstance(Context context) {
        if (instance == null) {
            instance = new MemoryReader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The memory of a process in KB, or -1 when it can't be read.
     */
    public int getMemory(int pid, String packageName) {
        // A cached value returns without reading. A failed read (-1) isn't cached, so it is tried
        // again on the next call.
        Integer kb = cache.get(pid);
        if (kb == null) {
            kb = readMemory(pid);
            if (kb >= 0) {
                cache.put(pid, kb);
            }
        }
        return kb;
    }

    public void release() {
        // Processed later on the reader's own thread, not during this call.
        handler.sendEmptyMessage(2);
    }

    /**
     * Fills the cache with the memory of the running processes.
     */
    void read() {
        try {
            // Any failure ends the fill, keeping the entries added so far.
            for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                int kb = readMemory(process.pid);
                if (kb >= 0) {
                    cache.put(process.pid, kb);
                }
            }
        } catch (Exception e) {
        }
    }

    void flush() {
        cache.clear();
    }

    void onReset() {
        handler.sendEmptyMessage(1);
    }

    /**
     * The process's total PSS from the ActivityManager, else its resident size from
     * /proc/<pid>/status.
     */
    private int readMemory(int pid) {
        try {
            Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(new int[]{pid});
            // A zero PSS counts as unreadable and falls through to /proc.
            if (infos != null && infos.length > 0 && infos[0].getTotalPss() > 0) {
                return infos[0].getTotalPss();
            }
        } catch (Exception e) {
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("VmRSS:")) {
                        // Keeps only the digits, so "VmRSS:   1234 kB" gives 1234.
                        return Integer.parseInt(line.replaceAll("[^0-9]", ""));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
        }
        // -1 when neither source yields a value.
        return -1;
    }
}

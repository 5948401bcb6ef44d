/*
 * Keeps a map from folder path to FolderCacheEntry and persists it as a semicolon-separated text
 * file in the app's files directory. ensureLoaded reads the file only while the map is empty.
 * getEntry, putEntry and removeEntry change only the in-memory map, so the file reflects changes
 * only after saveEntries writes the whole map back. Paths are encoded through AssetCopier on save
 * and decoded on load, while the numeric fields are plain base-10 text.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DexOptCache
{
    private static final String  TAG     = DexOptCache.class.getSimpleName();

    /**
     * Static, so every DexOptCache instance reads and writes this same map.
     */
    private static HashMap<String, FolderCacheEntry> entries = new HashMap<String, FolderCacheEntry>();

    private final Context        context;

    public DexOptCache(Context context)
    {
        this.context = context;
    }

    public synchronized boolean ensureLoaded()
    {
        // A non-empty map counts as loaded, so an empty or missing cache file makes each call read
        // the file again.
        if (!entries.isEmpty()) return true;
        return this.loadEntries();
    }

    private synchronized boolean loadEntries()
    {
        try
        {
            // Clearing first means a reload replaces the map rather than merging into it.
            entries.clear();

            File cacheFile = new File(this.context.getFilesDir().getAbsolutePath(), "o_c_b_f_f_s");
            List<String> lines = ListUtils.readLines(cacheFile.getAbsolutePath());
            FolderCacheEntry entry;
            String[] fields;

            if (lines != null)
            {
                for (String line : lines)
                {
                    // Blank lines and lines starting with # are skipped.
                    if (TextUtils.isEmpty(line) || line.startsWith("#")) continue;
                    fields = line.split(";");

                    // Lines with fewer than six fields are skipped, and any fields past the sixth
                    // are ignored.
                    if (fields == null || fields.length < 6) continue;

                    entry = new FolderCacheEntry();

                    // A malformed number in any field throws, which ends the load with false while
                    // keeping the entries already put into the map.
                    entry.path = new String(AssetCopier.decode(fields[0]));
                    entry.modifiedTime = Long.parseLong(fields[1], 10);
                    entry.size = Long.parseLong(fields[2], 10);
                    entry.scanTime = Long.parseLong(fields[3], 10);
                    entry.type = Integer.parseInt(fields[4], 10);
                    entry.valid = Integer.parseInt(fields[5], 10) == 1;

                    // If the file has the same path twice, the later line wins.
                    entries.put(entry.path, entry);
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Writes one line per entry in the field order loadEntries parses: encoded path, modified
     * time, size, scan time, type, then valid as 1 or 0. Entries that are null or have an empty
     * path are dropped, and errors are swallowed, so a failed write is not reported.
     */
    public synchronized void saveEntries()
    {
        try
        {
            ArrayList<String> lines = new ArrayList<String>();
            for (Map.Entry<String, FolderCacheEntry> ce : entries.entrySet())
            {
                FolderCacheEntry entry = ce.getValue();
                if (entry == null || TextUtils.isEmpty(entry.path)) continue;

                StringBuilder sb = new StringBuilder();
                sb.append(AssetCopier.encode(entry.path.getBytes()));
                sb.append(";");
                sb.append(Long.toString(entry.modifiedTime, 10));
                sb.append(";");
                sb.append(Long.toString(entry.size, 10));
                sb.append(";");
                sb.append(Long.toString(entry.scanTime, 10));
                sb.append(";");
                sb.append(Integer.toString(entry.type, 10));
                sb.append(";");
                sb.append(entry.valid ? "1" : "0");
                lines.add(sb.toString());
            }

            File cacheFile = new File(this.context.getFilesDir().getAbsolutePath(), "o_c_b_f_f_s");
            ListUtils.writeLines(cacheFile.getAbsolutePath(), lines);
        }
        catch (Exception e)
        {
        }
    }

    public synchronized FolderCacheEntry getEntry(String folderPath)
    {
        if (folderPath == null) return null;
        return entries.get(folderPath);
    }

    /**
     * Updates an existing entry or creates a new one, but only while the path is currently a
     * directory. Otherwise the call returns without touching the map, so an existing entry stays
     * as it was. modifiedTime is taken from the directory's lastModified, not from the caller.
     */
    public synchronized void putEntry(String folderPath, long size, long scanTime, int type, boolean valid)
    {
        if (folderPath == null) return;

        FolderCacheEntry entry = entries.get(folderPath);
        if (entry == null) entry = new FolderCacheEntry();

        File f = new File(folderPath);
        if (!f.isDirectory()) return;

        entry.path = folderPath;
        entry.modifiedTime = f.lastModified();
        entry.size = size;
        entry.scanTime = scanTime;
        entry.type = type;
        entry.valid = valid;

        entries.put(folderPath, entry);
    }

    public synchronized void removeEntry(String folderPath)
    {
        entries.remove(folderPath);
    }
}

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

    private static HashMap<String, CacheEntry3> entries = new HashMap<String, CacheEntry3>();

    private final Context        context;

    public DexOptCache(Context context)
    {
        this.context = context;
    }

    public synchronized boolean ensureLoaded()
    {
        if (!DexOptCache.entries.isEmpty()) return true;
        return this.loadEntries();
    }

    private synchronized boolean loadEntries()
    {
        try
        {
            DexOptCache.entries.clear();

            File dexFile = new File(this.context.getFilesDir().getAbsolutePath(), "o_c_b_f_f_s");
            List<String> strList = ListUtils.readLines(dexFile.getAbsolutePath());
            CacheEntry3 entry;
            String[] strs;

            if (strList != null)
            {
                for (String str : strList)
                {
                    if (TextUtils.isEmpty(str) || str.startsWith("#")) continue;
                    strs = str.split(";");

                    if (strs == null || strs.length < 6) continue;

                    entry = new CacheEntry3();

                    entry.path = new String(AssetCopier.decode(strs[0]));
                    entry.modifiedTime = Long.valueOf(strs[1], 10).longValue();
                    entry.size = Long.valueOf(strs[2], 10).longValue();
                    entry.scanTime = Long.valueOf(strs[3], 10).longValue();
                    entry.type = Integer.valueOf(strs[4], 10);
                    entry.valid = Integer.valueOf(strs[5], 10).intValue() == 1 ? true : false;

                    DexOptCache.entries.put(entry.path, entry);
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    public synchronized void saveEntries()
    {
        try
        {
            ArrayList<String> arrList = new ArrayList<String>();
            ArrayList<String> arr2List = new ArrayList<String>();
            for (Map.Entry<String, CacheEntry3> ce : DexOptCache.entries.entrySet())
            {
                CacheEntry3 entry = ce.getValue();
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
                arrList.add(sb.toString());
            }

            File dexFile = new File(this.context.getFilesDir().getAbsolutePath(), "o_c_b_f_f_s");
            ListUtils.writeLines(dexFile.getAbsolutePath(), arrList);
        }
        catch (Exception e)
        {
        }
    }

    public synchronized CacheEntry3 getEntry(String dexPath)
    {
        if (dexPath == null) return null;
        return DexOptCache.entries.get(dexPath);
    }

    public synchronized void putEntry(String dexPath, long size, long scanTime, int type, boolean valid)
    {
        if (dexPath == null) return;

        CacheEntry3 entry = DexOptCache.entries.get(dexPath);
        if (entry == null) entry = new CacheEntry3();

        File f = new File(dexPath);
        if (!f.isDirectory()) return;

        entry.path = dexPath;
        entry.modifiedTime = f.lastModified();
        entry.size = size;
        entry.scanTime = scanTime;
        entry.type = type;
        entry.valid = valid;

        DexOptCache.entries.put(dexPath, entry);
    }

    public synchronized void removeEntry(String dexPath)
    {
        DexOptCache.entries.remove(dexPath);
    }
}

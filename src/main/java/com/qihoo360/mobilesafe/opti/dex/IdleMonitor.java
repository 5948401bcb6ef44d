/*
 * Keeps the process clear's data in one process-wide instance: policy levels loaded from a bundled
 * asset, the user's per-package selections, and a greylist of package names. The constructor loads
 * the asset first, then the preferences, where each key is a one-letter prefix followed by a
 * package name. Every mutator sets a changed flag that isMonitoring reports and stopMonitoring
 * clears, and save rewrites the preferences from memory. The maps are only touched inside methods
 * synchronized on the instance.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The one store of the process clear's policies (the built-in ones from asset o_c_p_p.dat), the
 * user's selections and the greylist; the user's choices persist in preferences on save.
 */
public class IdleMonitor {
    private static final String POLICY_ASSET = "o_c_p_p.dat";
    private static final String PREFS_NAME = "o_c_p_s";

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static IdleMonitor instance;

    /**
     * Keyed by table, one space, then key, e.g. "whitelist com.example.app"; filled only by
     * refresh.
     */
    private final Map<String, Integer> policies = new HashMap<String, Integer>();
    private final Map<String, Integer> selections = new HashMap<String, Integer>();
    private final Set<String> greylist = new HashSet<String>();
    private boolean enabled = true;
    private boolean changed = false;

    private IdleMonitor(Context context) {
        refresh(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Drops the one-letter prefix: "gcom.a" becomes greylist entry "com.a", and any other
            // prefix, such as the "s" that save writes, is read as a selection whose value must be
            // an Integer.
            String name = entry.getKey().substring(1);
            if (entry.getKey().startsWith("g")) {
                greylist.add(name);
            } else {
                selections.put(name, (Integer) entry.getValue());
            }
        }
    }

    public static synchronized IdleMonitor getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to an activity or
            // service.
            instance = new IdleMonitor(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The policy level of a key in a table ("process", "package", "sharedUserId", "super",
     * "whitelist", "greylist"), or 0 when there is none.
     */
    public synchronized int queryPolicy(String table, String key) {
        if ("greylist".equals(table)) {
            // The greylist table is answered from the set rather than the asset: 1 if listed, else
            // 0.
            return greylist.contains(key) ? 1 : 0;
        }
        Integer level = policies.get(table + " " + key);
        return level == null ? 0 : level;
    }

    public boolean isWhitelisted(String packageName) {
        return queryPolicy("whitelist", packageName) != 0;
    }

    public synchronized Map<String, Integer> getUserSelections(boolean isExclude) {
        // Returns a copy, so callers can change it without touching the store or holding the lock.
        return new HashMap<String, Integer>(selections);
    }

    public synchronized Map<String, Integer> getAllSelections() {
        return new HashMap<String, Integer>(selections);
    }

    public synchronized Integer getUserSelection(String packageName) {
        return selections.get(packageName);
    }

    public synchronized void setSelection(ProcessSelection selection) {
        selections.put(selection.packageName, selection.userSelection);
        changed = true;
    }

    public synchronized void removeSelection(String packageName) {
        selections.remove(packageName);
        changed = true;
    }

    public synchronized void addGreylist(String packageName) {
        greylist.add(packageName);
        changed = true;
    }

    public synchronized void removeGreylist(String packageName) {
        greylist.remove(packageName);
        changed = true;
    }

    /**
     * Writes the user's selections and the greylist to preferences.
     */
    public synchronized void save(Context context) {
        // Clearing first means packages removed from the maps also disappear from the preferences
        // instead of coming back on the next load.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, Integer> entry : selections.entrySet()) {
            editor.putInt("s" + entry.getKey(), entry.getValue());
        }
        for (String name : greylist) {
            editor.putInt("g" + name, 1);
        }
        // commit writes synchronously; the changed flag is left as it was.
        editor.commit();
    }

    public synchronized void setEnabled(Context context, boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reloads the built-in policies, lines of "table key level".
     */
    public synchronized void refresh(Context context) {
        policies.clear();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(POLICY_ASSET)));
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits on runs of whitespace: "process  com.a 2" gives three parts, stored as
                // "process com.a" with level 2; lines with another number of parts, or starting
                // with "#", are skipped.
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 3 && !parts[0].startsWith("#")) {
                    policies.put(parts[0] + " " + parts[1], Integer.valueOf(parts[2]));
                }
            }
            // Any failure, including a level that is not an integer, ends the read and keeps the
            // entries loaded so far.
            reader.close();
        } catch (Exception e) {
        }
    }

    /**
     * True when the selections or the greylist changed since the last scan that asked.
     */
    public synchronized boolean isMonitoring() {
        return changed;
    }

    public synchronized void stopMonitoring() {
        changed = false;
    }
}

/*
 * Holds path rules and finds which of them exist on disk under scanned folders. Callers fill
 * plainPaths, slashPaths and pathCodes, then call buildIndex to turn them into PathRule entries
 * keyed by decoded text. matchAll and matchOne then look up a rule by the PathKey chain joined
 * with "+". When a rule's directory exists, they record it on the TrashItem. getInstance hands out
 * one shared instance, so these lists are shared by every caller that uses it.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrashPathRules {
	private static final String TAG = TrashPathRules.class.getSimpleName();
    private static TrashPathRules INSTANCE = null;

    /**
     * Lazily creates the shared instance on first call, without synchronization.
     */
    public static TrashPathRules getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TrashPathRules();
        }
        return INSTANCE;
    }

    public List<String> plainPaths = new ArrayList<String>();
    public List<String> slashPaths = new ArrayList<String>();
    /**
     * Maps a rule path to the value copied into PathRule.flags. It must be filled, through
     * setCode, before buildIndex runs.
     */
    public Map<String, Integer> pathCodes = new HashMap<String, Integer>();

    /**
     * Stays null until buildIndex runs. Before that, matchOne's lookup throws, the exception is
     * caught, and matchOne returns an empty string.
     */
    private Map<String, PathRule> rulesByKey = null;

    public void buildIndex() {
        rulesByKey = new HashMap<String, PathRule>();
        for (String path : plainPaths) {
            PathRule rule = new PathRule(this);
            rule.path = path;
            // A plain path is decoded as one unit after a fixed prefix is prepended, and the
            // result is the lookup key.
            rule.key = CommonUtils.decodeText("__360__" + path);
            Integer code = pathCodes.get(path);
            if (code != null) {
				rule.flags = code.intValue();
			}
        	// The map keeps one rule per key, so a later path with the same key replaces an
        	// earlier one.
        	rulesByKey.put(rule.key, rule);
        }

        for (String path : slashPaths) {
            PathRule rule = new PathRule(this);
            rule.path = path;
            Integer code = pathCodes.get(path);
            if (code != null) {
				rule.flags = code.intValue();
			}
            String key = "";
			// Each "/"-separated segment is decoded on its own and the results are joined with
			// "+". For example, "a/b" gives decode(prefix+"a") + "+" + decode(prefix+"b"), the
			// same form matchAll builds from PathKeys.
			for (String keyFactor : path.split("\\/")) {
				String curKey = CommonUtils.decodeText("__360__" + keyFactor);
                if (TextUtils.isEmpty(key)) {
                    key = curKey;
                } else {
                    key += "+" + curKey;
                }
            }
            rule.key = key;
        	rulesByKey.put(rule.key, rule);
        }
    }

    public void clear() {
        plainPaths.clear();
        slashPaths.clear();

		if (rulesByKey != null) {
        	rulesByKey.clear();
		}
        pathCodes.clear();
    }

    /**
     * Joins the keys' strings with "+", tries that rule key against each top-level child of tree,
     * and returns the distinct paths found. It returns null when tree has no children or nothing
     * matched.
     */
    public ArrayList<String> matchAll(ArrayList<PathKey> pathKeys, FileNode tree, TrashItem trashItem, boolean noTime) {

        if (tree.children == null || tree.children.size() == 0) {
            return null;
        }

        ArrayList<String> retList = null;

        String key = "";
        for (PathKey tmpKey : pathKeys) {
			if (TextUtils.isEmpty(key)) {
				key = tmpKey.toString();
			} else {
				key += "+" + tmpKey.toString();
			}
        }

        for (FileNode tmpNode : tree.children) {
            String destPath = matchOne(key, tmpNode, trashItem, noTime);
            if (!TextUtils.isEmpty(destPath)) {
                if (retList == null) {
                    retList = new ArrayList<String>();
                }
                if (!retList.contains(destPath)) {
                    retList.add(destPath);
                }
            }
        }

        return retList;
    }

    /**
     * Looks up a rule and checks whether label/path/rule.path exists. For example, node path "x"
     * and rule path "y/z" give "x/y/z". It returns that relative path, or an empty string when the
     * rule is missing, the folder is absent or an exception occurs.
     */
    public String matchOne(String pathKey, FileNode tmpNodeParent, TrashItem trashItem, boolean noTime) {
		try {
            PathRule rule = rulesByKey.get(pathKey);
			if (rule != null) {
                String destPath = tmpNodeParent.path + File.separator + rule.path;
                if (new File(tmpNodeParent.label + File.separator + destPath).exists()) {
                    if (trashItem.path == null) {
                        trashItem.path = "*" + File.separator + rule.path;
                        if (noTime) {
                            trashItem.inDate = true;
                            trashItem.expireDays = rule.flags;
                        }
                    }
                    return destPath;
                }
            }
        } catch (Exception e) {
        }
        return "";
	}

    public void setCode(String path, Integer codes) {
        pathCodes.put(path, codes);
    }
    
    
}

/*
 * Loads a table of cleanup rules when the object is built, then answers scanner lookups from it.
 * The constructor first reads a list of localized names. It then reads a line file in which the
 * first ';'-separated field picks a rule kind, and each kind is stored in its own map or list, in
 * the shared TrashPathRules singleton, or in the rule-group map. The public query methods read
 * those structures to match file names, expand package-named directories, resolve child paths
 * under a parent item, and add cache or files sub-items. A lookup map stays null until a line of
 * its kind appears, so each query checks for null first, and fileNames must be set by the caller
 * before the two methods that read it return anything.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RuleConfigLoader {
    private static final String TAG = RuleConfigLoader.class.getSimpleName();
    private final Context context;
    /**
     * Candidate file names supplied by the caller; findFileByPattern and findExistingEntries
     * return null while this is null.
     */
    public List<String> fileNames;
    /**
     * Type 1 lines: lower-cased key mapped to regular expressions, each tried as a full match
     * against fileNames.
     */
    private Map<String, List<String>> patternRules;
    /**
     * Type 2 lines: key mapped to item templates whose path is a String.format pattern filled by
     * buildFormattedRules. The map is null only if no type 2 line appeared.
     */
    private Map<String,  List<TrashItem>> initRules2;
    /**
     * Type 3 lines: key is a directory name under each parent dir, and each item's dirPattern is
     * expanded by findExistingEntries.
     */
    private Map<String,  List<TrashItem>> initRules3;
    /**
     * Type 4 lines: child templates resolved with DexScanUtils.findMatchingDirs in
     * findSubRuleFiles.
     */
    private Map<String,  List<TrashItem>> initRules4;
    /**
     * Type 5 lines: child templates resolved segment by segment with resolvePathSegments in
     * findGlobRuleFiles.
     */
    private Map<String,  List<TrashItem>> initRules5;
    /**
     * Type 6 lines: plain prefixes, tried only after the regex rules in findFileByPattern.
     */
    private Map<String, List<String>> prefixRules;
    /**
     * Type 16 lines: keyed by tokens[1] as written (not lower-cased); a later line with the same
     * key replaces the earlier item.
     */
    private Map<String, TrashItem> dirRules;
    /**
     * Types 10 to 15 in file order, tagged with matchType 1 to 6 respectively.
     */
    List<ScanRule> pathRules = new ArrayList<ScanRule>();
    /**
     * Localized names, addressed by 1-based numbers inside rule lines.
     */
    List<String> languages = new ArrayList<String>();
    /**
     * Type 9 groups keyed by lower-cased key, each a list of path and count entries.
     */
    private final Map<String, List<TaskParams>> ruleGroups = new HashMap<String, List<TaskParams>>();

    /**
     * cleanType is written into meta.tid of every template built from types 2 to 5. All loading
     * runs synchronously inside this constructor.
     */
    public RuleConfigLoader(Context context, int cleanType) {
        this.context = context;
        loadConfig(cleanType);
    }

    private void loadConfig(int cleanType) {
        // Must run before the line loop, because applyLocalizedName and applyLocalizedRuleName
        // return early while languages is empty.
        loadLanguages(context);
        List<String> lines = null;
        try {
            // If the data file cannot be opened, nothing is parsed, every rule map stays null and
            // buildIndex is not called.
            InputStream czInputStream = AssetCopier.openDataFile(context, "o_c_adp.dat");
            if (czInputStream != null) {
                // The process name is passed as the second argument to the decoding call that
                // wraps the raw stream.
                String password = CommonUtils
                        .getProcessName(context);
                InputStream in = CommonUtils.getDecodedStream(czInputStream, password);
                if (in != null) {
                    lines = AssetCopier.readLines(new InputStreamReader(in));
                    if (lines != null) {
                        // Any exception inside this loop, such as a missing field index or a
                        // non-numeric length, ends parsing at that line. The catch at the end
                        // swallows it, so rules parsed before that line are kept.
                        for (String line : lines) {
                            if (TextUtils.isEmpty(line))
                                continue;

                            // Fields are ';'-separated; the first one selects the rule type
                            String[] tokens = line.split(";");
                            // A line needs at least a type and a key; with fewer than two fields
                            // it is skipped.
                            if (tokens == null || tokens.length < 2)
                                continue;
                            
                            // Type "0" lines carry nothing and are skipped.
                            if (tokens[0].equals("0"))
                                continue;
                            
                            // Keys are lower-cased so lookups with lower-case names match; type 16
                            // instead uses tokens[1] unchanged.
                            String key = tokens[1].toLowerCase();
                            
                            if (tokens[0].equals("1")) {
                                if (tokens.length <= 2)
                                    continue;
                                if (patternRules == null)
                                    patternRules = new HashMap<String, List<String>>();
                                
                                // Appending to the per-key list lets several lines share one key.
                                // The put only matters the first time, when the list is new.
                                List<String> lstPatterns = patternRules.get(key);
                                if (lstPatterns == null)
                                    lstPatterns = new ArrayList<String>(1);
                                lstPatterns.add(tokens[2]);
                                patternRules.put(key, lstPatterns);
                                continue;
                            } else if (tokens[0].equals("2")) {
                                // The map is created before the length check, so even a short type
                                // 2 line makes initRules2 non-null.
                                if (initRules2 == null)
                                    initRules2 = new HashMap<String,  List<TrashItem>>();
                                if (tokens.length < 7)
                                    continue;
                                
                                TrashItem trashItem = new TrashItem();
                                TrashMeta trashMeta = new TrashMeta();
                                // sid -1, len 0 and src 0 are the same for every template; x
                                // records which rule type built it.
                                trashMeta.sid = -1;
                                trashMeta.len = 0;
                                trashMeta.tid = cleanType;
                                trashMeta.src = 0;
                                trashMeta.x = "init2";
                                trashItem.meta = trashMeta;
                                // Joins tokens[1] and tokens[2] with the separator. Example: key
                                // "a" and "%s/cache" give "a/%s/cache", which buildFormattedRules
                                // turns into "a/p/cache" for package "p".
                                trashItem.path = tokens[1] + File.separator + tokens[2];
                                trashItem.name = tokens[3];
                                // Numbers that fail to parse fall back to 0 instead of dropping
                                // the line.
                                trashItem.count = parseIntOrDefault(tokens[4], 0);
                                trashItem.level = parseIntOrDefault(tokens[5], 0);
                                trashItem.pkg = tokens[6];
                                
                                // With exactly seven fields there is neither flags nor a
                                // localized-name index, so the name stays tokens[3].
                                if (tokens.length > 7) {
                                    trashItem.flags = parseIntOrDefault(tokens[7], 0);
                                    
                                    int index = 8;
                                    applyLocalizedName(trashItem, tokens, index);
                                }
                                
                                List<TrashItem> pathRulelist = initRules2.get(key);
                                if (pathRulelist == null) {
                                    pathRulelist = new ArrayList<TrashItem>(1);
                                }
                                pathRulelist.add(trashItem);
                                initRules2.put(key, pathRulelist);
                            } else if (tokens[0].equals("3")) {
                                if (initRules3 == null)
                                    initRules3 = new HashMap<String,  List<TrashItem>>();
                                // Type 3 needs at least nine fields; tokens[5] is never read.
                                if (tokens.length < 9)
                                    continue;
                                TrashItem trashItem = new TrashItem();
                                TrashMeta trashMeta = new TrashMeta();
                                trashMeta.src = 0;
                                trashMeta.sid = -1;
                                trashMeta.x = "init3";
                                trashMeta.len = 0;
                                trashMeta.tid = cleanType;
                                trashItem.meta = trashMeta;
                                trashItem.path = tokens[1];
                                // findMatchingSegment treats the text before the first '[' in this
                                // pattern as the package-name prefix.
                                trashItem.dirPattern = tokens[2];
                                trashItem.packageName = tokens[3];
                                trashItem.name = tokens[4];
                                trashItem.type = 321;
                                trashItem.count = parseIntOrDefault(tokens[6], 0);
                                trashItem.level = parseIntOrDefault(tokens[7], 0);
                                trashItem.pkg = tokens[8];
                                
                                // With more than nine fields, field 9 is flags and field 10 is the
                                // name index. With exactly nine, index 9 is past the end and
                                // applyLocalizedName leaves the name as tokens[4].
                                if (tokens.length > 9) {
                                    trashItem.flags = parseIntOrDefault(tokens[9], 0);
                                    
                                    int index = 10;
                                    applyLocalizedName(trashItem, tokens, index);
                                } else {
                                    int index = 9;
                                    applyLocalizedName(trashItem, tokens, index);
                                }
                                
                                List<TrashItem> list = initRules3.get(key);
                                if (list == null)
                                    list = new ArrayList<TrashItem>(1);
                                
                                list.add(trashItem);
                                initRules3.put(key, list);
                            } else if (tokens[0].equals("4")) {
                                if (initRules4 == null)
                                    initRules4 = new HashMap<String,  List<TrashItem>>();
                                
                                if (tokens.length < 7)
                                    continue;
                                
                                TrashItem trashItem = new TrashItem();
                                TrashMeta trashMeta = new TrashMeta();
                                trashMeta.len = 0;
                                trashMeta.sid = -1;
                                trashMeta.tid = cleanType;
                                trashMeta.x = "init4";
                                trashMeta.src = 0;
                                trashItem.meta = trashMeta;
                                // tokens[1] serves only as the key here; the path is tokens[2], a
                                // pattern expanded beneath the parent item's path.
                                trashItem.path = tokens[2];
                                trashItem.name = tokens[3];
                                trashItem.type = 321;
                                trashItem.count = parseIntOrDefault(tokens[4], 0);
                                trashItem.level = parseIntOrDefault(tokens[5], 0);
                                trashItem.pkg = tokens[6];
                                // With exactly seven fields, index 7 is past the end, so the name
                                // stays tokens[3].
                                if (tokens.length > 7) {
                                    trashItem.flags = parseIntOrDefault(tokens[7], 0);
                                    
                                    int index = 8;
                                    applyLocalizedName(trashItem, tokens, index);
                                } else {
                                    int index = 7;
                                    applyLocalizedName(trashItem, tokens, index);
                                }
                                
                                List<TrashItem> pathRulelist = initRules4.get(key);
                                if (pathRulelist == null) {
                                    pathRulelist = new ArrayList<TrashItem>(1);
                                }
                                pathRulelist.add(trashItem);
                                initRules4.put(key, pathRulelist);
                                
                            } else if (tokens[0].equals("5")) {
                                if (initRules5 == null)
                                    initRules5 = new HashMap<String,  List<TrashItem>>();
                                
                                if (tokens.length < 7)
                                    continue;
                                
                                TrashItem trashItem = new TrashItem();
                                TrashMeta trashMeta = new TrashMeta();
                                trashMeta.len = 0;
                                trashMeta.sid = -1;
                                trashMeta.x = "init5";
                                trashMeta.tid = cleanType;
                                trashMeta.src = 0;
                                trashItem.meta = trashMeta;
                                // Here the path is split on the separator by resolvePathSegments,
                                // where '<' and '>' segment markers mean prefix and suffix
                                // matching.
                                trashItem.path = tokens[2];
                                trashItem.name = tokens[3];
                                trashItem.type = 321;
                                trashItem.count = parseIntOrDefault(tokens[4], 0);
                                trashItem.level = parseIntOrDefault(tokens[5], 0);
                                trashItem.pkg = tokens[6];
                                if (tokens.length > 7) {
                                    trashItem.flags = parseIntOrDefault(tokens[7], 0);
                                    int index = 8;
                                    applyLocalizedName(trashItem, tokens, index);
                                } else {
                                    int index = 7;
                                    applyLocalizedName(trashItem, tokens, index);
                                }
                                
                                List<TrashItem> pathRulelist = initRules5.get(key);
                                if (pathRulelist == null) {
                                    pathRulelist = new ArrayList<TrashItem>(1);
                                }
                                pathRulelist.add(trashItem);
                                initRules5.put(key, pathRulelist);
                                
                            } else if (tokens[0].equals("6")) {
                                if (tokens.length <= 2)
                                    continue;
                                
                                if (prefixRules == null)
                                    prefixRules = new HashMap<String, List<String>>();
                                
                                List<String> lstPatterns = prefixRules.get(key);
                                if (lstPatterns == null)
                                    lstPatterns = new ArrayList<String>(1);
                                
                                String pathRule = tokens[2];
                                // A leading '<' marks a prefix and is removed so findFileByPattern
                                // can compare with startsWith. Example: "<log_" becomes "log_".
                                if (pathRule.startsWith("<")) {
                                    pathRule = pathRule.substring(1);
                                }
                                
                                lstPatterns.add(pathRule);
                                prefixRules.put(key, lstPatterns);
                                
                            } else if (tokens[0].equals("7")) {
                                // Types 7 and 8 add the lower-cased key to the shared
                                // TrashPathRules lists, which buildIndex processes once after the
                                // loop.
                                TrashPathRules.getInstance().plainPaths.add(key);
                            } else if (tokens[0].equals("8")) {
                                TrashPathRules.getInstance().slashPaths.add(key);
                            } else if (tokens[0].equals("9")) {
                                // tokens[2] holds comma-separated "name|count" pairs that
                                // registerRuleGroup parses.
                                registerRuleGroup(key, tokens[2]);
                            } else if (tokens[0].equals("10")) {
                                ScanRule pathRule = new ScanRule();
                                pathRule.matchType =1;
                                pathRule.relativePath = tokens[1];
                                pathRule.category =  tokens[3];
                                // A leading '<' gives prefixMatch true, and a trailing '>' gives
                                // false with the marker removed. Examples: "<.tmp" becomes ".tmp"
                                // with true, and "tmp>" becomes "tmp" with false. A token with
                                // neither marker leaves extension unset.
                                if (tokens[4].startsWith("<")) {
                                    pathRule.extension = tokens[4].substring(1);
                                    pathRule.prefixMatch = true;
                                } else if (tokens[4].endsWith(">")) {
                                    pathRule.extension = tokens[4].substring(0, tokens[4].length() - 1);
                                    pathRule.prefixMatch = false;
                                }
                                
                                pathRule.name = tokens[5];
                                
                                int index = 6;
                                // For scan rules the localized name replaces category, while name
                                // keeps the raw tokens[5].
                                applyLocalizedRuleName(pathRule, tokens, index);
                                
                                pathRules.add(pathRule);
                            } else if (tokens[0].equals("11")) {
                                ScanRule pathRule = new ScanRule();
                                pathRule.matchType =2;
                                pathRule.relativePath = tokens[1];
                                pathRule.category =  tokens[3];
                                
                                // A '*' token loses its first two characters, for example "*_ab"
                                // becomes "ab"; other tokens leave fileName unset.
                                if (tokens[4].startsWith("*")) {
                                    pathRule.fileName = tokens[4].substring(2);
                                }
                                if (tokens[5].startsWith("<")) {
                                    pathRule.extension = tokens[5].substring(1);
                                    pathRule.prefixMatch = true;
                                } else if (tokens[5].endsWith(">")) {
                                    pathRule.extension = tokens[5].substring(0, tokens[5].length() - 1);
                                    pathRule.prefixMatch = false;
                                }
                                
                                pathRule.name = tokens[6];
                                
                                int index = 7;
                                applyLocalizedRuleName(pathRule, tokens, index);
                                
                                pathRules.add(pathRule);
                            } else if (tokens[0].equals("12")) {
                                ScanRule pathRule = new ScanRule();
                                pathRule.matchType =3;
                                pathRule.relativePath = tokens[1];
                                pathRule.category =  tokens[3];
                                
                                // The '|'-separated integers become lengths, for example "1|3"
                                // gives {1, 3}. A non-numeric part throws and ends parsing of the
                                // whole file.
                                String []parts = tokens[4].split("\\|");
                                if (parts.length > 0) {
                                    pathRule.lengths = new int[parts.length];
                                    for (int i = 0, size = parts.length; i < size; i++) {
                                        pathRule.lengths[i] = Integer.parseInt(parts[i]);
                                    }
                                }
                                
                                pathRule.name = tokens[5];
                                
                                int index = 6;
                                applyLocalizedRuleName(pathRule, tokens, index);
                                
                                pathRules.add(pathRule);
                            } else if (tokens[0].equals("13")) {
                                ScanRule pathRule = new ScanRule();
                                pathRule.matchType =4;
                                pathRule.relativePath = tokens[1];
                                pathRule.category =  tokens[3];
                                
                                String []parts = tokens[4].split("\\|");
                                if (parts.length > 0) {
                                    // Each '|' part becomes a ScanPattern: "<abc" gives text "abc"
                                    // as a prefix, and "abc>" gives "abc" as not a prefix. A part
                                    // with neither marker is still added, with null text.
                                    pathRule.patterns = new ArrayList<ScanPattern>(5);
                                    for (String part : parts) {
                                        ScanPattern p = new ScanPattern();
                                        if (part.startsWith("<")) {
                                            p.text = part.substring(1);
                                            p.isPrefix = true;
                                        } else if (part.endsWith(">")) {
                                            p.text = part.substring(0, part.length() - 1);
                                            p.isPrefix = false;
                                        }
                                        pathRule.patterns.add(p);
                                    }
                                }
                                
                                pathRule.name = tokens[5];
                                
                                int index = 6;
                                applyLocalizedRuleName(pathRule, tokens, index);
                                
                                pathRules.add(pathRule);
                            } else if (tokens[0].equals("14")) {
                                ScanRule pathRule = new ScanRule();
                                pathRule.matchType =5;
                                pathRule.relativePath = tokens[1];
                                pathRule.category =  tokens[3];
                                
                                String filterRule =  tokens[4];
                                // Splits on '/', so "a/b" gives segments ["a", "b"].
                                String[] parts = filterRule.split("\\/");
                                if (parts.length > 0) {
                                    pathRule.pathSegments = new ArrayList<String>(5);
                                    for (String part : parts) {
                                        pathRule.pathSegments.add(part);
                                    }
                                }
                                
                                String levelRules =  tokens[5];
                                // Lengths are parsed as in type 12.
                                parts = levelRules.split("\\|");
                                if (parts.length > 0) {
                                    pathRule.lengths = new int[parts.length];
                                    for (int i = 0, size = parts.length; i < size; i++) {
                                        pathRule.lengths[i] = Integer.parseInt(parts[i]);
                                    }
                                }
                                
                                pathRule.name = tokens[6];
                                
                                int index = 7;
                                applyLocalizedRuleName(pathRule, tokens, index);
                                
                                pathRules.add(pathRule);
                            } else if (tokens[0].equals("15")) {
                                ScanRule pathRule = new ScanRule();
                                pathRule.matchType =6;
                                pathRule.relativePath = tokens[1];
                                pathRule.category =  tokens[3];
                                
                                String filterRule =  tokens[4];
                                String[] parts = filterRule.split("\\/");
                                if (parts.length > 0) {
                                    pathRule.pathSegments = new ArrayList<String>(5);
                                    for (String part : parts) {
                                        pathRule.pathSegments.add(part);
                                    }
                                }
                                
                                String levelRules =  tokens[5];
                                // Combines the segment list of type 14 with the marker patterns of
                                // type 13.
                                parts = levelRules.split("\\|");
                                if (parts.length > 0) {
                                    pathRule.patterns = new ArrayList<ScanPattern>(5);
                                    for (String part : parts) {
                                        ScanPattern p = new ScanPattern();
                                        if (part.startsWith("<")) {
                                            p.text = part.substring(1);
                                            p.isPrefix = true;
                                        } else if (part.endsWith(">")) {
                                            p.text = part.substring(0, part.length() - 1);
                                            p.isPrefix = false;
                                        }
                                        pathRule.patterns.add(p);
                                    }
                                }
                                
                                pathRule.name = tokens[6];
                                
                                int index = 7;
                                applyLocalizedRuleName(pathRule, tokens, index);
                                
                                pathRules.add(pathRule);
                            } else if (tokens[0].equals("16")) {
                                if (dirRules == null)
                                    dirRules = new HashMap<String, TrashItem>();
                                
                                TrashItem trashItem = new TrashItem();
                                trashItem.name = tokens[2];
                                // tokens[3] is read both as the integer type and, through index 3
                                // below, as the 1-based localized name index. A non-numeric value
                                // throws and ends parsing.
                                trashItem.type = Integer.valueOf(tokens[3]);
                                trashItem.path = tokens[1];
                                
                                int index = 3;
                                applyLocalizedName(trashItem, tokens, index);
                                
                                // dirRules keys are later compared with "cache" and "files"
                                // prefixes in addCacheRules.
                                dirRules.put(tokens[1], trashItem);
                                
                            }
                        }
                    }
                    
                    // Runs once the decoded stream opens, even if no lines were read or the rule
                    // types 7 and 8 never appeared.
                    TrashPathRules.getInstance().buildIndex();

                    
                }
            }
        } catch (Exception e) {

        }
    }
    

    /**
     * Returns the parsed value or the fallback, for example "12" gives 12 and "x" or null gives
     * defaultValue.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    /**
     * For each type 3 key and each parent dir, checks that parent/key exists and expands every
     * item's dirPattern beneath it. Each match becomes a copy whose path is relative to the
     * parent, whose packageName is the matched segment and whose name is that app's label. The
     * result is null, not empty, when nothing matches.
     */
    public List<TrashItem> findExistingEntries(List<String> dirList) {
        List<TrashItem> lstTrashItem = null;

        if (dirList == null || fileNames == null || initRules3 == null) {
            return lstTrashItem;
        }

        Set<Map.Entry<String,  List<TrashItem>>> entrySet = initRules3.entrySet();
        List<TrashItem> lstTrashItems = null;
        
        PackageManager pm = context.getPackageManager();

        for (Map.Entry<String,  List<TrashItem>> entry : entrySet) {
            for (String parentDir : dirList) {
                // len removes the parent prefix later. Example: parent "/sdcard" and match
                // "/sdcard/k/x" give "/k/x", and the leading separator is then dropped to give
                // "k/x".
                int len = parentDir.length();
                String key = entry.getKey();
                String dir = parentDir + File.separator + key;

                File fDir = new File(dir);
                if (!fDir.exists()) {
                    continue;
                }
                    
                lstTrashItems = entry.getValue();
                if (lstTrashItems == null) {
                    continue;
                }
                
                for (TrashItem trashItem : lstTrashItems) {
                    
                    List<String> dirs = DexScanUtils.findMatchingDirs(dir,
                            trashItem.dirPattern);
                    if (dirs != null) {
                        for (String strDir : dirs) {
                            // The first path segment that starts with the pattern text before '['
                            // is taken as the package name; if none does, the match is skipped.
                            String pkg = findMatchingSegment(trashItem.dirPattern, strDir);
                            if (pkg == null)
                                continue;
                            
                            TrashItem al = trashItem.copy();
                            String path = strDir.substring(len);
                            if (path.startsWith(File.separator)) {
                                path = path.substring(1);
                            }
                            al.path = path;
                            al.packageName = pkg;
                            al.name = AppLabelUtils.getAppLabel(pkg, pm);
                            if (al.extraPaths == null) {
                                al.extraPaths = new ArrayList<String>(2);
                            }
                            // The package name is also recorded in extraPaths of the copy.
                            al.extraPaths.add(pkg);
                            
                            // Installed packages get type 321 and others 33, so leftovers of
                            // removed apps are marked apart from live ones.
                            if (DexScanUtils.isPackageInstalled(context, pkg)) {
                                al.type = 321;
                            } else {
                                al.type = 33;
                            }
                            
                            if (lstTrashItem == null) {
                                lstTrashItem = new ArrayList<TrashItem>();
                            }
                            lstTrashItem.add(al);
                        }
                    }
                }
                
            }
        }

        return lstTrashItem;
    }

    private String findMatchingSegment(String pattern, String str) {
        // Example: pattern "pre[x]" and "/a/pre1/b" give prefix "pre" and return "pre1", the first
        // segment that starts with it.
        String wildcardPattern = pattern.substring(0, pattern.indexOf("["));
        String[] parts = str.split(File.separator);
        if (parts != null) {
            for (String part : parts) {
                if (part.startsWith(wildcardPattern)) {
                    return part;
                }
            }
        }
        return null;
    }

    public List<TrashItem> buildFormattedRules(String entryName,
            TrashItem trashItem) {
        // Returns formatted copies of the type 2 templates for entryName, with the template's
        // format slot filled from trashItem.packageName; returns null when there are no templates.
        // Only the copies' paths are changed.
        List<TrashItem> formattedRules = null;
        if (initRules2 != null) {
            List<TrashItem> rules = initRules2.get(entryName);
            if (rules != null) {
                formattedRules = new ArrayList<TrashItem>(rules.size());
                for (TrashItem i : rules) {
                    TrashItem rule = i.copy();
                    rule.path = String.format(rule.path, trashItem.packageName);
                    formattedRules.add(rule);
                }
            }
        }
        return formattedRules;
    }

    /**
     * Tries every regex rule for entryName in list order, each as a full match against every file,
     * and then every prefix rule. The first hit wins, so regex rules take precedence over prefix
     * rules.
     */
    public String findFileByPattern(String entryName) {
        if (fileNames == null)
            return null;

        if (patternRules != null) {
            List<String> rules = patternRules.get(entryName);

            if (rules != null) {
                for (String pattern : rules) {
                    // The pattern is compiled on each call; an invalid expression throws
                    // PatternSyntaxException to the caller.
                    Pattern p = Pattern.compile(pattern);
                    for (String file : fileNames) {
                        Matcher matcher = p.matcher(file);
                        if (matcher.matches()) {
                            return file;
                        }
                    }
                }
            }
        }
        
        if (prefixRules != null) {
            List<String> rules = prefixRules.get(entryName);

            if (rules != null) {
                for (String pattern : rules) {
                    for (String file : fileNames) {
                        if (file.startsWith(pattern)) {
                            return file;
                        }
                    }
                }
            }
        }

        
        return null;
    }

    /**
     * For each scan root, looks under root/parent.path for each type 4 template path via
     * findMatchingDirs. Results are paths relative to the root that inherit the parent's
     * packageName. The method returns null when a precondition fails, and a list (possibly empty)
     * once any lookup returns a non-null list.
     */
    public List<TrashItem> findSubRuleFiles(String ruleName, List<String> lstDirs,
            TrashItem parentTrashItem) {
        if (initRules4 == null)
            return null;
        
        if (parentTrashItem == null || lstDirs == null) {
            return null;
        }
        
        List<TrashItem> trashItems = initRules4.get(ruleName);
        if (trashItems == null)
            return null;
        
        List<TrashItem> childrenTrashItems = null;
        for (String strDir : lstDirs) {
            // len is taken before the parent path is appended, so result paths keep parent.path
            // and stay relative to the root.
            int len = strDir.length();
            strDir = strDir + File.separator + parentTrashItem.path;
            for (TrashItem tp : trashItems) {
                List<String> lstFile = DexScanUtils.findMatchingDirs(strDir, tp.path);
                if (lstFile != null) {
                    if (childrenTrashItems == null) {
                        childrenTrashItems =  new ArrayList<TrashItem>(3);
                    }

                    for (String trashFile : lstFile) {
                        String path = trashFile.substring(len);
                        if (path.startsWith(File.separator)) {
                            path = path.substring(1);
                        }

                        TrashItem al = tp.copy();
                        al.path = path;
                        al.packageName = parentTrashItem.packageName;
                        childrenTrashItems.add(al);

                    }
                }
            }
        }

        return childrenTrashItems;
    }
    
    /**
     * Works like findSubRuleFiles but resolves type 5 templates with resolvePathSegments, so '<'
     * and '>' segments match by prefix or suffix.
     */
    public List<TrashItem> findGlobRuleFiles(String ruleName, List<String> lstDirs,
            TrashItem parentTrashItem) {
        if (initRules5 == null)
            return null;
        
        if (parentTrashItem == null || lstDirs == null) {
            return null;
        }
        
        List<TrashItem> trashItems = initRules5.get(ruleName);
        if (trashItems == null)
            return null;
        
        
        List<TrashItem> childrenTrashItems = null;
        for (String strDir : lstDirs) {
            int len = strDir.length();
            strDir = strDir + File.separator + parentTrashItem.path;
            for (TrashItem tp : trashItems) {
                List<String> lstFile = resolvePathSegments(strDir, tp.path);
                if (lstFile != null) {
                    if (childrenTrashItems == null) {
                        childrenTrashItems =  new ArrayList<TrashItem>(3);
                    }

                    for (String trashFile : lstFile) {
                        String path = trashFile.substring(len);
                        if (path.startsWith(File.separator)) {
                            path = path.substring(1);
                        }

                        TrashItem al = tp.copy();
                        al.path = path;
                        al.packageName = parentTrashItem.packageName;
                        childrenTrashItems.add(al);

                    }
                }
            }
        }

        return childrenTrashItems;
    }

    

    // Segments starting with '<' match by prefix, with '>' by suffix; others must exist literally
    private static List<String> resolvePathSegments(String basePath,
            String pathPattern) {
        // Starts from basePath and replaces the current path list segment by segment. Example:
        // base "/r" and pattern "a/<tmp" keep "/r/a" if it exists, then every child of it whose
        // name starts with "tmp". If a literal segment exists under none of the current paths, the
        // list becomes null and the loop stops.
        List<String> paths = null;

        String[] segments = pathPattern.split(File.separator);
        if (segments != null) {
            paths = new ArrayList<String>(1);
            paths.add(basePath);

            for (String segment : segments) {
                if (paths == null)
                    break;

                if (segment.startsWith("<")) {
                    paths = expandSegment(paths, segment, true);
                } else if (segment.startsWith(">")) {
                    paths = expandSegment(paths, segment, false);
                } else {
                    List<String> resolved = null;
                    for (String path : paths) {
                        File f = new File(path + File.separator
                                + segment);
                        if (f.exists()) {
                            if (resolved == null)
                                resolved = new ArrayList<String>(1);

                            // Literal segments store absolute paths, while expanded segments keep
                            // plain concatenation of the current path and the child name.
                            resolved.add(f.getAbsolutePath());
                        }
                    }
                    paths = resolved;
                }
            }
        }
        return paths;
    }

    private static List<String> expandSegment(List<String> paths,
            String pathPattern, boolean isPrefix) {
        // Lists the names under each path through TrashDatabaseReader.loadPaths and skips paths
        // that give null. The marker character is stripped before comparing. Returns an empty
        // list, never null, so a later literal segment still runs.
        List<String> expanded = new ArrayList<String>(1);
        for (String path : paths) {
            List<String> files = TrashDatabaseReader.loadPaths(path);
            if (files == null)
                continue;

            String match = pathPattern.substring(1);
            for (String file : files) {
                if (isPrefix) {
                    if (file.startsWith(match)) {
                        expanded.add(path + File.separator + file);
                    }

                } else {
                    if (file.endsWith(match)) {
                        expanded.add(path + File.separator + file);
                    }
                }
            }
        }
        return expanded;
    }
    
    
    public void registerRuleGroup(String key, String rules) {
        // Example with key "k" and rules "a|2,*.x|5": "a|2" gives path "k/a" with count 2, and
        // "*.x|5" keeps path "*.x" with count 5 and calls setCode("x", 5). Parts without exactly
        // one '|' are skipped, and a group is stored only if at least one part is valid, replacing
        // any earlier group with that key.
        String[] parts = rules.split(",");
        if (parts == null || parts.length == 0)
            return;
        
        List<TaskParams> ruleFiles = new ArrayList<TaskParams>();
        for (String part : parts) {
            String[] fileParts = part.split("\\|");
            if (fileParts.length != 2)
                continue;
            // Each entry holds a reference to this loader.
            TaskParams entry = new TaskParams(this);
            if (fileParts[0].startsWith("*")) {
                entry.count = TrashScanner.parseIntOr(fileParts[1], 0);
                TrashPathRules.getInstance().setCode(fileParts[0].substring(2), entry.count);
                entry.path = fileParts[0];
                ruleFiles.add(entry);
            } else {
                entry.path = key + File.separator + fileParts[0];
                entry.count = TrashScanner.parseIntOr(fileParts[1], 0);
                ruleFiles.add(entry);
            }
        }
        
        if (ruleFiles.size() > 0)
            ruleGroups.put(key, ruleFiles);
    }
    
    public List<TaskParams> getRuleGroup(String key) {
        // Returns null for a key that no type 9 line registered.
        return ruleGroups.get(key);
    }
    
    public List<ScanRule> getPathRules() {
        // Returns the field itself, so callers see and share the same list.
        return pathRules;
    }

    /**
     * Reads a zlib-deflated text file, preferring the copy under the app's files dir and falling
     * back to the asset of the same name. If neither opens, the read fails inside the outer try
     * and null is returned. Both streams are closed in the finally block.
     */
    public String readInflatedText(Context context, String filePath) {
        ByteArrayOutputStream czOutputStream = null;
        InputStream czInputStream = null;

        try {
            try {
                File cacheFile = AssetCopier.getFile(
                        context.getFilesDir().getAbsolutePath(), filePath);
                czInputStream = new InflaterInputStream(new FileInputStream(cacheFile));
            } catch (Exception e) {
            }

            if (czInputStream == null) {
                try {
                    czInputStream = new InflaterInputStream(
                            context.getAssets().open(filePath));
                } catch (Exception e) {
                }
            }

            czOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = -1;
            while ((read = czInputStream.read(buffer))  != -1) {
                czOutputStream.write(buffer, 0, read);
            }
            // The inflated bytes are decoded as UTF-8.
            return new String(czOutputStream.toByteArray(), "utf-8");
        } catch (Exception e) {
        } finally {
            try {
                if (czOutputStream != null)
                    czOutputStream.close();
                if (czInputStream != null)
                    czInputStream.close();
            } catch (Exception e) {

            }
        }

        return null;
    }
    
    /**
     * Expects a JSON object mapping language codes to arrays of names and takes the array for the
     * stored "cloud_data_language" preference, defaulting to "en". If the key is missing or the
     * text does not parse, languages stays empty and no localized names are applied.
     */
    private void loadLanguages(Context context) {
        String data = readInflatedText(context, "o_c_adp_lg.local");
        // Cleared first so that a repeated load does not append to the old names.
        languages.clear();
        try {
            if (data != null && data.length() > 0) {
                String languageKey = "en";
                languageKey = PrefsStore.getInstance().getString(context,  "cloud_data_language", languageKey);
                JSONTokener jsonParser = new JSONTokener(data);
                JSONObject json =  (JSONObject) jsonParser.nextValue();
                if (json.has(languageKey)) {
                    JSONArray jsonArray = json.getJSONArray(languageKey);
                    for (int i = 0, count = jsonArray.length(); i < count; i++) {
                        languages.add(jsonArray.getString(i));
                    }
                }
            }
        } catch( Exception e) {}
    }
    
    // The token at index is a 1-based position in the localized names list
    private void applyLocalizedName(TrashItem trashItem, String[] tokens, int index) {
        // Example: token "3" selects languages.get(2). A value of "0", a number beyond the list,
        // or a non-numeric token leaves the name unchanged.
        if (tokens == null || trashItem == null || languages.isEmpty() || index >=  tokens.length || index < 0) {
            return;
        }
        
        int languageIndex = 0;
        try {
            languageIndex = Integer.valueOf(tokens[index]) - 1;
        } catch (Exception e) {
            
        }

        if (languageIndex  < languages.size() && languageIndex >= 0) {
            String name = languages.get(languageIndex);
            if (name != null)
                trashItem.name = name;
        }
    }
    
    /**
     * Same lookup as applyLocalizedName, but it writes category and also rejects index 0.
     */
    private void applyLocalizedRuleName(ScanRule pathRule, String[] tokens, int index) {
        if (tokens == null || pathRule == null || languages.isEmpty() || index >=  tokens.length || index < 1) {
            return;
        }
        
        int languageIndex = 0;
        try {
            languageIndex = Integer.valueOf(tokens[index]) - 1;
        } catch (Exception e) {
            
        }

        if (languageIndex  < languages.size() && languageIndex >= 0) {
            String name = languages.get(languageIndex);
            if (name != null)
                pathRule.category = name;
        }
    }
    
    /**
     * Only items under "Android/data/" whose path ends in "cache" or "files" are extended, and
     * packages with the excluded name prefix are skipped. For each parent root and each type 16
     * key that starts with the same word, an existing directory becomes a new sub-item. Example:
     * path "Android/data/p/cache", key "cache/x" and parent "/sdcard" check
     * "/sdcard/Android/data/p/cache/x" and add sub-item path "Android/data/p/cache/x".
     */
    public void addCacheRules(TrashItem trashItem, List<String> existList) {
        if (dirRules == null) {
            return;
        }
        
        if (dirRules.isEmpty() || trashItem == null  || trashItem.path == null || existList == null)
            return;
        if (trashItem.packageName != null && trashItem.packageName.startsWith("com.qihoo")) {
            return;
        } else if (!trashItem.path.startsWith("Android/data/")){
            return;
        }
        
        for (String parent : existList) {
            for (String dir : dirRules.keySet()) {
                String relativePath = trashItem.path;
                if (relativePath.endsWith("cache") && dir.startsWith("cache")
                        || relativePath.endsWith("files") && dir.startsWith("files")) {
                    // rootDir drops the last segment, so the type 16 key supplies the "cache" or
                    // "files" part itself.
                    String rootDir = relativePath.substring(0, relativePath.lastIndexOf("/"));
                    String fullPath = parent + File.separator + rootDir + File.separator + dir;
                    File fDir = new File(fullPath);
                    if (fDir.exists()) {
                        boolean exists = false;
                        if (trashItem.subItems != null) {
                            for (TrashItem rule : trashItem.subItems) {
                                // Skips a directory that an existing sub-item already ends with.
                                // Because added sub-items join that list, the same directory found
                                // under a second root is not added twice.
                                if (fullPath.endsWith(rule.path)) {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                        
                        if (!exists) {
                            TrashItem subItem = new TrashItem();
                            TrashItem cachedRule = dirRules.get(dir);
                            // The name comes from the type 16 rule, the count from the parent
                            // item, and the type and level are fixed.
                            subItem.name = cachedRule.name;
                            subItem.count = trashItem.count;
                            subItem.type = 321;
                            subItem.level = 2;
                            subItem.path = rootDir + File.separator + dir;
                            
                            if (trashItem.subItems == null)
                                trashItem.subItems = new ArrayList<TrashItem>();
                            trashItem.subItems.add(subItem);
                        }
                    }
                }
            }
        }
    }
}

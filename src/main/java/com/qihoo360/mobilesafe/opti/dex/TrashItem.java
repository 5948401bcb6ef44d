/*
 * Describes one piece of found trash and how it is cleared: its path or file list, type, checked
 * and done flags, date window, children and stats metadata. copy builds a new item carrying every
 * field over; subItems gets a new list of the same child objects, meta gets its own copy, and
 * every other list is shared with the original. clone returns copy, and updateChecked derives
 * checked from kind and done.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.ArrayList;
import java.util.List;

public class TrashItem implements Cloneable {
    public String dirName;
    public String path;
    public long size;
    public boolean checked;
    public int type;
    public int flags;
    public int kind;
    public String pkg;
    public String packageName;
    public int count;
    /**
     * When non-empty, TrashClearTask recurses into these rather than deleting this item's own
     * files.
     */
    public List<TrashItem> subItems;
    public ArrayList<String> extraPaths;
    /**
     * A value above 0 turns on the date check in TrashClearTask, and inDate chooses whether recent
     * or older files are deleted.
     */
    public int expireDays;
    public boolean inDate;
    public int rank;
    public String title;
    public int level;
    public int position;
    public long total;
    public ArrayList<String> filePaths;
    public String sdPath;
    public String rootPath;
    public String extra;
    public ArrayList<String> dirFiles;
    public boolean hidden;
    public ArrayList<String> subPaths;
    public ArrayList<String> excludes;
    /**
     * clearTrash moves items with this flag to the end of the list before deleting.
     */
    public boolean moveToEnd;
    public boolean scanned;
    public String tag;
    public int version;
    public boolean skipScan;
    public String name;
    public TrashMeta meta;
    public long modifiedTime;
    public int sourceId;
    /**
     * Done items are skipped when clearing and are never checked by updateChecked.
     */
    public boolean done;
    public int uninstalledLevel;
    public String dirPattern;

    public TrashItem() {
        super();

        this.sourceId = 0;

        this.dirFiles = null;
        this.subPaths = null;
        this.excludes = null;

        this.moveToEnd = false;
        this.scanned = false;

        this.skipScan = false;
    }

    /**
     * Builds through copy instead of Object.clone, so it never throws and gives the same mix of
     * new and shared lists.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    public void updateChecked() {
        // True only when kind is 2 and the item is not done; kind 2 with done set gives false.
        this.checked = (this.kind == 2) && (!this.done);
    }

    public TrashItem copy() {
        TrashItem newItem = new TrashItem();

        newItem.sourceId = this.sourceId;
        newItem.name = this.name;
        newItem.path = this.path;
        newItem.size = this.size;
        newItem.modifiedTime = this.modifiedTime;
        newItem.checked = this.checked;
        newItem.done = this.done;

        newItem.type = this.type;
        newItem.flags = this.flags;
        newItem.kind = this.kind;
        newItem.pkg = this.pkg;
        newItem.packageName = this.packageName;
        newItem.count = this.count;
        if (subItems == null) {
            newItem.subItems = null;
        } else {
            // A new list, so adding or removing children in the copy leaves the original alone,
            // though the children are the same objects.
            newItem.subItems = new ArrayList<TrashItem>(subItems);
        }
        // Shared with the original: changing the list's contents changes both items, while
        // reassigning the field in one does not.
        newItem.extraPaths = this.extraPaths;
        newItem.expireDays = this.expireDays;
        newItem.inDate = this.inDate;
        newItem.rank = this.rank;
        newItem.title = this.title;
        newItem.level = this.level;
        newItem.position = this.position;
        newItem.total = this.total;
        newItem.filePaths = this.filePaths;
        newItem.dirName = this.dirName;
        newItem.sdPath = this.sdPath;
        newItem.rootPath = this.rootPath;
        newItem.extra = this.extra;
        newItem.hidden = this.hidden;
        newItem.dirFiles = this.dirFiles;
        newItem.subPaths = this.subPaths;
        newItem.excludes = this.excludes;
        newItem.moveToEnd = this.moveToEnd;
        newItem.scanned = this.scanned;

        newItem.tag = this.tag;
        newItem.version = this.version;
        newItem.skipScan = this.skipScan;
        newItem.uninstalledLevel = this.uninstalledLevel;
        newItem.dirPattern = this.dirPattern;
        // A null meta stays null; otherwise the copy gets its own TrashMeta.
        newItem.meta = ((this.meta == null) ? null : this.meta.copy());

        return newItem;
    }

    @Override
    public String toString() {
        // Gives Object's default class-and-hash text, not the item's fields.
        return super.toString();
    }
}

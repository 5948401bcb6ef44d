/*
 * Tree node with a name, PathKey, path, label and an optional child list. clear resets the node
 * and every child, recursively, before dropping the list. copy is shallow and childless: it shares
 * the same PathKey object, so clearing one node's key also clears the copy's.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.List;

public class FileNode
{
    public String name;
    public PathKey key;
    public String path;
    public String label;
    public List<FileNode> children;
    
    public FileNode() {
        name = "";
        key = new PathKey();
        path = "";
        label = "";
        children = null;
    }
    
    public void clear() {
        name = "";
        key.clear();
        path = "";
        label = "";
        if (children != null) {
            for (final FileNode child : children) {
                child.clear();
            }
            children.clear();
        }
        children = null;
    }
    
    public FileNode copy() {
        final FileNode dup = new FileNode();
        dup.name = name;
        dup.key = key;
        dup.path = path;
        dup.label = label;
        dup.children = null;
        return dup;
    }
}

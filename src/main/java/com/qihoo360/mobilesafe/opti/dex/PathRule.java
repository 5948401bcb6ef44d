/*
 * Holds a path rule's lookup key, relative path and flags, with a reference back to its owning
 * TrashPathRules.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class PathRule {
    final TrashPathRules owner;
    
	public PathRule(TrashPathRules owner) { 
		this.owner = owner;
		flags = 0;
	}

	public String key;
	public String path;
	public int flags;
}

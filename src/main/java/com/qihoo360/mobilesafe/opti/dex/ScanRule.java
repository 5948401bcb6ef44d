/*
 * A path rule used by RuleFileScanner: matchType picks how directories are walked and names
 * tested, name holds the package, category the label.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.List;

public class ScanRule {
	// match
	public int matchType;
	public String extension;
	public String relativePath;
	public int[] lengths;
	public List<ScanPattern> patterns;
	public List<String> pathSegments;
	public boolean prefixMatch;
	public String fileName;

	public String name;
	public String category;
}

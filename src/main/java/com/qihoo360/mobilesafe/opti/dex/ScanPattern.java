/*
 * One file-name test: text is matched as a name prefix when isPrefix, otherwise as a suffix.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class ScanPattern {
	public boolean isPrefix;
	public String text;
}

/*
 * Pairs a file with an integer index in public, mutable fields.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.io.File;

public final class FileSlot {
	public File file;
	public int index;

	FileSlot(File file, int index) {
		this.file = file;
		this.index = index;
	}
}

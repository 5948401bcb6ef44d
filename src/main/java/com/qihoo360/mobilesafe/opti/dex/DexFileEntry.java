/*
 * Pairs a file with an integer priority in a mutable holder that only this package can construct.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.io.File;

public final class DexFileEntry {

    public File file;

    public int priority;

    DexFileEntry(File file, int priority) {
        this.file = file;
        this.priority = priority;
    }
}

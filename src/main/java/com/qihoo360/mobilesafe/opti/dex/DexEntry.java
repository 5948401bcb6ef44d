/*
 * Command-line entry point that passes its arguments to DexTaskRunner and runs it.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class DexEntry {
    public static void main(String[] args) {
        new DexTaskRunner(args).execute();
    }
}

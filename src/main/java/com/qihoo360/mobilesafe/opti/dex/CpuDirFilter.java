package com.qihoo360.mobilesafe.opti.dex;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the cpuN entries of /sys/devices/system/cpu.
 */
public class CpuDirFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        // Only names like "cpu0" or "cpu12"; "cpufreq" and "cpuidle" are left out.
        return file.getName().matches("cpu[0-9]+");
    }
}

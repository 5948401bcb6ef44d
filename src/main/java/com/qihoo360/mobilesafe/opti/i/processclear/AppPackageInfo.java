package com.qihoo360.mobilesafe.opti.i.processclear;

/**
 * A running package found by a process scan.
 */
public class AppPackageInfo {
    public String packageName;
    public int importance;
    public int[] pids;
    public int uid;
    /** The rule level that decided the package; 0 when no rule keeps it. */
    public int flag;
    /** 1 when the package is selected for clearing, 0 when not, -1 until decided. */
    public int userSelection = -1;
    /** Memory in KB. */
    public int usedMemory;
    /**
     * Null when the scan found no clearable process; ProcessKiller then kills the whole package.
     */
    public int[] clearablePids;
    public int clearMemory;
    public int type;
    /** 2 once killed. */
    public int status;

    /**
     * Selects the package by default when no rule keeps it (flag 0) or some of its processes are
     * clearable, unless a selection has already been made.
     */
    public void initSelected() {
        if (userSelection == -1) {
            // For example, flag 2 with no clearable pids gives 0, and flag 0 gives 1.
            userSelection = (flag == 0 || clearablePids != null) ? 1 : 0;
        }
    }
}

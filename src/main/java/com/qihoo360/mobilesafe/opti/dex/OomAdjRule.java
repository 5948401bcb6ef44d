/*
 * Matches a process by stored policies, tried in order under "process", "package" and "greylist"
 * until one is nonzero. For levels 1, 2 or 3 from the first two lookups, the process's oom_adj can
 * raise the level to 9 or 8.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;

class OomAdjRule extends FilterRule {

    final ProcessFilter owner;    
    
    private int level = 0;

    OomAdjRule(ProcessFilter owner) {
        this.owner = owner;
    }

    @Override
    public boolean matches(NoopCallback state, String packageName, int pid,
                           ActivityManager.RunningAppProcessInfo process) {

        level = owner.idleMonitor.queryPolicy("process", packageName);
        // A process policy counts only when AppLabelUtils reports package type 6; otherwise it is
        // dropped and the package policy is tried.
        if (level != 0
                && AppLabelUtils.getPackageType(packageName, owner.packageManager) != 6) {
            level = 0;
        }
        if (level == 0) {
            level = owner.idleMonitor.queryPolicy("package", packageName);
        }
        if (level == 2 ||
                level == 3 ||
                level == 1) {
            Integer oomAdj = ProcessFilter.readOomAdj(process.pid);
            // A null oom_adj from an unreadable /proc file keeps the level. Example: package
            // policy 1 with oom_adj 15 gives 9, policy 3 with oom_adj 12 gives 8, and policy 3
            // with oom_adj 2 stays 3.
            if (oomAdj != null && oomAdj >= 9) {
                if (level == 1) {
                    level = 9;
                } else {
                    level = 8;
                }
            }
        }
        // The greylist is consulted only when nothing else matched, and its value is not adjusted
        // by oom_adj.
        if (level == 0) {
            level = owner.idleMonitor.queryPolicy("greylist", packageName);
        }
        return level != 0;
    }

    @Override
    public void reset() {
        level = 0;
    }

    @Override
    public int getLevel() {
        return level;
    }
}

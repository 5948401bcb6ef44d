/*
 * Matches any package whose "super" policy in idleMonitor is nonzero, and reports level 1 whatever
 * the stored value, so a stored 3 still gives 1.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;

class SuperUserRule extends FilterRule {

    final ProcessFilter owner;

    
    private int level;

    SuperUserRule(ProcessFilter owner) {
        level = 0;
        this.owner = owner;
    }

    @Override
    public boolean matches(NoopCallback state, String packageName, int pid, ActivityManager.RunningAppProcessInfo process) {
        level = owner.idleMonitor.queryPolicy("super", packageName);
        if (level != 0) {
            level = 1;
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

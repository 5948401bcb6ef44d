/*
 * Matches packages that idleMonitor reports as whitelisted and gives them level 1. As the first
 * rule in ProcessFilter, a match here ends classification before user selections or any other
 * policy are checked.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;

class WhitelistRule extends FilterRule {

    final ProcessFilter owner;
    private int level;

    WhitelistRule(ProcessFilter owner) {
        level = 0;

        this.owner = owner;
    }

    @Override
    public boolean matches(NoopCallback state, String packageName, int pid,
                           ActivityManager.RunningAppProcessInfo process) {
        if (owner.idleMonitor.isWhitelisted(packageName)) {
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

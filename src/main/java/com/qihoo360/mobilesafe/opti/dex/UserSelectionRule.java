/*
 * Maps the user's stored selection for a package to a level: selection 1 gives 5 and selection 0
 * gives 6. No selection, or any other value, leaves 0, so the rule does not match and
 * classifyProcess moves on. It runs second, after WhitelistRule, so a whitelisted package is
 * decided before its selection is read.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;

class UserSelectionRule extends FilterRule {

    final ProcessFilter owner;
    
    private int level;

    UserSelectionRule(ProcessFilter owner) {
        level = 0;

        this.owner = owner;
    }

    @Override
    public boolean matches(NoopCallback state, String packageName, int pid,
                           ActivityManager.RunningAppProcessInfo process) {
        Integer selection = owner.getUserSelection(packageName);
        if (selection != null) {
            if (selection.intValue() == 1) {
                level = 5;
            } else if (selection.intValue() == 0) {
                level = 6;
            }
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

/*
 * Matches a process in two cases. The first is when it is held for a provider in use and the
 * component's package has a policy of 1 to 3, or the process package has a user selection of 0.
 * The second is when its package shares a user ID with the home app, or shares a user ID that has
 * a stored policy. The level lives in a field, so ProcessFilter must call reset before matches and
 * read getLevel right after.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

class ImportanceReasonRule extends FilterRule {

    final ProcessFilter owner;

    private int level;

    ImportanceReasonRule(ProcessFilter owner) {
        level = 0;

        this.owner = owner;
    }

    @Override
    public boolean matches(NoopCallback state, String packageName, int pid,
                           ActivityManager.RunningAppProcessInfo process) {
        // Only REASON_PROVIDER_IN_USE with a non-null importanceReasonComponent is examined, and
        // the package policy is looked up for that component's package, not for packageName.
        if (process.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE
                && process.importanceReasonComponent != null) {
            int policy = IdleMonitor.getInstance(owner.context).queryPolicy(
                    "package", process.importanceReasonComponent.getPackageName());
            // Policies 1, 2 and 3 all map to level 3. Any other policy falls back to packageName's
            // user selection, where a stored 0 also gives 3. For example, policy 0 with selection
            // 0 gives 3, while selection 1 or none leaves 0.
            switch (policy) {
                case 1:
                case 2:
                case 3:
                    level = 3;
                    break;
                default:
                    Integer selection = owner.getUserSelection(packageName);
                    if (selection != null
                            && selection.intValue() == 0) {
                        level = 3;
                    }
                    break;
            }
        }
        // Sharing the home app's sharedUserId gives level 1. Any other shared ID takes its stored
        // sharedUserId policy, which may be 0 and then no match. Lookup failures are swallowed and
        // leave level 0.
        if (level == 0) {
            try {
                PackageInfo pi = CommonUtils.getPackageInfo(owner.packageManager, packageName, 0);
                if (pi != null && !TextUtils.isEmpty(pi.sharedUserId)) {
                    if (pi.sharedUserId.equals(owner.homeSharedUserId)) {
                        level = 1;
                    } else {
                        level = owner.idleMonitor.queryPolicy("sharedUserId",
                                pi.sharedUserId);
                    }
                }
            } catch (Exception e) {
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

/*
 * Gives a level to processes to be kept, with each later check running only while the level is
 * still 0, so the first hit wins. Installed-list packages with importance below 300 get 3. The
 * default package prefix and this app get 1, and the fixed mobile-safe prefix gets 2. Finally,
 * launchers or the home app get 1 or 3, depending on pid and on whether a home app is known.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.app.ActivityManager;

class SelfProtectRule extends FilterRule {

    private int level;
    final ProcessFilter owner;

    SelfProtectRule(ProcessFilter owner) {
        level = 0;
        this.owner = owner;
    }

    @Override
    public boolean matches(NoopCallback state, String packageName, int pid,
                           ActivityManager.RunningAppProcessInfo process) {
        int importance = process.importance;
        // Relies on refresh having filled installedPackages; a null list throws here.
        if (owner.installedPackages.contains(packageName)
                && importance < 300) {
            level = 3;
        }
        // A startsWith test: any package name that is a prefix of defaultPackage matches, so
        // "com.a" matches a default of "com.a.b", and an empty default matches only an empty name.
        if (level == 0 && owner.defaultPackage.startsWith(packageName)) {
            level = 1;
        }
        if (level == 0 && owner.context.getPackageName().equals(packageName)) {
            level = 1;
        }
        if (level == 0
                && ("com.qihoo360.mobilesafe".equals(packageName) || packageName
                .startsWith("com.qihoo360.mobilesafe"))) {
            level = 2;
        }
        // pid 4 protects any launcher at level 1; otherwise a known home app gets 1, and with no
        // home app known any launcher gets 3, the same split as decideKillLevel.
        if (4 == pid) {
            if (level == 0 && owner.isLauncher(packageName)) {
                level = 1;
            }
        } else if (level == 0) {
            if (owner.hasHomePackage()) {
                if (owner.isHomePackage(packageName)) {
                    level = 1;
                }
            } else if (owner.isLauncher(packageName)) {
                level = 3;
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

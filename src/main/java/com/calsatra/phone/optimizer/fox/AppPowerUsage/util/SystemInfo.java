/*
 * One shared instance with no state of its own; every call asks the passed PackageManager afresh.
 * getUidName and getUidIcon both go through getApplicationInfo. It tries the uid's packages in
 * order and uses the first one the package manager resolves. When none resolves, they fall back to
 * the system's name or the default activity icon.
 */
package com.calsatra.phone.optimizer.fox.AppPowerUsage.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Names and icons of uids, from the first installed package that a uid holds.
 */
public class SystemInfo {

    private static final SystemInfo instance = new SystemInfo();

    public static SystemInfo getInstance() {
        return instance;
    }

    /** The app's label; for a uid with no app, the system's name for it, or "uid N". */
    public String getUidName(int uid, PackageManager pm) {
        ApplicationInfo info = getApplicationInfo(uid, pm);
        if (info != null) {
            return info.loadLabel(pm).toString();
        }
        String name = pm.getNameForUid(uid);
        // A uid with no app and no system name, say 1234, reads "uid 1234".
        return name != null ? name : "uid " + uid;
    }

    public Drawable getUidIcon(int uid, PackageManager pm) {
        ApplicationInfo info = getApplicationInfo(uid, pm);
        // With no resolvable app, the default activity icon stands in, so a row always gets some
        // icon.
        return info != null ? info.loadIcon(pm) : pm.getDefaultActivityIcon();
    }

    /** "package@uid" for a uid with a package, else null. */
    public String getAppId(int uid, PackageManager pm) {
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            return null;
        }
        // Only the first package counts: a uid holding two packages gives the first one's name,
        // e.g. "pkg@10050".
        return packages[0] + "@" + uid;
    }

    private ApplicationInfo getApplicationInfo(int uid, PackageManager pm) {
        String[] packages = pm.getPackagesForUid(uid);
        if (packages != null) {
            for (String packageName : packages) {
                try {
                    // Returns on the first package that resolves; a package the manager can't find
                    // falls through to the next.
                    return pm.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // try the uid's next package
                }
            }
        }
        return null;
    }
}

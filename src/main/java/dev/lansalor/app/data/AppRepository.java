/*
 * Turns the PackageManager's package list into InstalledApp values. loadInstalledApps asks once
 * for every installed package with its permissions and activities, derives the flags used by the
 * list, the categories and the menus, and returns them unsorted. Sorting and filtering are left to
 * AppListQuery and AppSettings.
 */
package dev.lansalor.app.data;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Reads the installed packages and their flags from the PackageManager. */
public final class AppRepository {
    private static final String LICENSE = "com.android.vending.CHECK_LICENSE";
    private static final String BILLING = "com.android.vending.BILLING";

    private final PackageManager packages;

    public AppRepository(PackageManager packages) {
        this.packages = packages;
    }

    @SuppressWarnings("deprecation")
    public List<InstalledApp> loadInstalledApps() {
        List<InstalledApp> apps = new ArrayList<>();
        for (PackageInfo info : packages.getInstalledPackages(
                PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES)) {
            ApplicationInfo application = info.applicationInfo;
            // Packages without application info are skipped, because the label, the flags and the
            // APK path all come from it.
            if (application == null) continue;
            boolean license = false, billing = false, ads = false;
            // Each flag is set when the package requests that exact permission string; a missing
            // permission array leaves both false.
            if (info.requestedPermissions != null) for (String permission : info.requestedPermissions) {
                license |= LICENSE.equals(permission);
                billing |= BILLING.equals(permission);
            }
            // An activity counts as an ad screen when its class name contains ".ads." in any case
            // or ends with "AdActivity". One match is enough to flag the whole package.
            if (info.activities != null) for (ActivityInfo activity : info.activities)
                ads |= activity.name.toLowerCase().contains(".ads.")
                        || activity.name.endsWith("AdActivity");
            apps.add(new InstalledApp(info.packageName,
                    String.valueOf(application.loadLabel(packages)), application.enabled,
                    (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0, license, billing, ads,
                    (application.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0,
                    application.sourceDir != null
                            && new File(new File(application.sourceDir).getParentFile(), "oat").isDirectory(),
                    application.splitNames != null && application.splitNames.length > 0,
                    info.lastUpdateTime));
        }
        return apps;
    }
}

/*
 * Makes the package-query flags object used on API 33 and later.
 */
package unnamed;

import android.content.pm.PackageManager;

public final class PackageInfoFlags {
    private PackageInfoFlags() {}

    /** API 33+: packages listed with the permissions they request. */
    public static PackageManager.PackageInfoFlags of() {
        // GET_PERMISSIONS makes each PackageInfo carry requestedPermissions, which stays null for
        // a package that requests none.
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}

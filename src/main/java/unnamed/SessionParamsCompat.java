/*
 * Sets the install options for the app's self-update sessions.
 */
package unnamed;

import android.content.pm.PackageInstaller;

public final class SessionParamsCompat {
    private SessionParamsCompat() {}

    /** API 31+: an update of the app itself installs without asking the user again. */
    public static void configureForApi31(PackageInstaller.SessionParams params) {
        // Applies only when the installing app is also the one being updated; in other cases the
        // system still asks the user.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}

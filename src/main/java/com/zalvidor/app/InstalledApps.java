/*
 * Builds a list of installed apps that request the INTERNET permission, excluding this app. Each
 * app becomes a map with four keys: package name, display label, a system flag and a PNG icon.
 * list reads the packages from PackageManager, filters them, and calls icon for every app it
 * keeps.
 */
package com.zalvidor.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Result.Failure;

import unnamed.ArrayUtils;
import unnamed.MapEntry;
import unnamed.Maps;
import unnamed.Objects;
import unnamed.PackageInfoFlags;

public final class InstalledApps {
    public static final InstalledApps INSTANCE = new InstalledApps();

    /**
     * Icons are rendered as 96×96 pixel squares.
     */
    private static final int ICON_PX = 96;

    private InstalledApps() {
    }

    /**
     * Draws the app's icon drawable onto a 96×96 ARGB bitmap and compresses it to PNG. PNG is
     * lossless, so the quality value 90 has no effect. Any failure yields an empty array instead
     * of an exception.
     */
    private final byte[] icon(PackageManager packageManager, ApplicationInfo info) {
        Object result;
        try {
            Drawable drawable = info.loadIcon(packageManager);
            Bitmap bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, ICON_PX, ICON_PX);
            drawable.draw(canvas);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, buffer);
            // The bitmap is recycled once its bytes are in the buffer, since it isn't used again.
            bitmap.recycle();
            result = buffer.toByteArray();
        } catch (Throwable throwable) {
            result = new Failure(throwable);
        }
        if (result instanceof Failure) {
            result = new byte[0];
        }
        return (byte[]) result;
    }

    public final List<Map<String, Object>> list(Context context) {
        ApplicationInfo applicationInfo;
        PackageManager packageManager = context.getPackageManager();
        // Below API 33, GET_PERMISSIONS is passed, which fills the requestedPermissions field the
        // filter reads.
        List<PackageInfo> packages = Build.VERSION.SDK_INT >= 33 ?
                packageManager.getInstalledPackages(PackageInfoFlags.of()) :
                packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        ArrayList<Map<String, Object>> result = new ArrayList<>();

        for (PackageInfo pack : packages) {
            applicationInfo = pack.applicationInfo;
            // Packages without ApplicationInfo are skipped.
            if (applicationInfo == null) continue;
            if (Objects.equal(pack.packageName, context.getPackageName())) continue;
            // Packages that declare no permissions, or that don't request INTERNET, are skipped.
            if (pack.requestedPermissions == null ||
                    !ArrayUtils.contains(pack.requestedPermissions, Manifest.permission.INTERNET)) continue;

            // Counts as system only if preinstalled and never updated. The stored flag also needs
            // no launcher entry. Example: a preinstalled service with no launcher gives true; the
            // same app with a launcher, or after an update, gives false.
            boolean isSystem = ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0);
            boolean hasLauncher = packageManager.getLaunchIntentForPackage(pack.packageName) != null;

            MapEntry[] entries = new MapEntry[4];
            entries[0] = new MapEntry("package", pack.packageName);
            entries[1] = new MapEntry("label", applicationInfo.loadLabel(packageManager).toString());
            Boolean system = isSystem && !hasLauncher;
            entries[2] = new MapEntry("system", system);
            // An empty array here means icon rendering failed.
            entries[3] = new MapEntry("icon", icon(packageManager, applicationInfo));

            result.add(Maps.mapOf(entries));
        }

        // Order follows getInstalledPackages; nothing is sorted.
        return result;
    }
}

/*
 * Runs a chain of guard checks on the broadcast, each returning silently, then starts
 * FamilyVpnService with a START action carrying the saved profile name; any failure of that start
 * is caught and only logged as a warning.
 */
package com.zalvidor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import java.io.File;

import kotlin.Result.Failure;
import kotlin.Unit;

import unnamed.Failures;
import unnamed.Objects;
import unnamed.ServiceStarter;

/** After this app has been updated, restarts the VPN service if the VPN was on, the VPN consent
 *  is still granted and a config.json exists in the working directory. */
public final class PackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Objects.equal(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) return;
        SharedPreferences prefs = context.getSharedPreferences("zalvidor_native", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("vpn_on", false)) return;
        // A non-null consent intent means the VPN permission was revoked; a receiver cannot show
        // that prompt, so the restart is skipped.
        if (VpnService.prepare(context) != null) return;
        File config = new File(FamilyApplication.Companion.getInstance().getWorkingDir(), "config.json");
        if (!config.exists()) return;
        Object restarted;
        try {
            String name = prefs.getString("vpn_name", "");
            Intent svc = new Intent(context, FamilyVpnService.class)
                    .setAction("com.zalvidor.app.START")
                    .putExtra("name", name != null ? name : "");
            // From API 26 the start goes through the foreground-service path, since the broadcast
            // arrives while the app is in the background.
            if (Build.VERSION.SDK_INT >= 26) ServiceStarter.startForegroundService(context, svc);
            else context.startService(svc);
            restarted = Unit.INSTANCE;
        } catch (Throwable e) {
            restarted = new Failure(e);
        }
        // A successful start stored Unit.INSTANCE, which yields no exception here, so nothing is
        // logged.
        Throwable err = Failures.exceptionOrNull(restarted);
        if (err != null) Log.w("ZalviDor", "restart after update failed", err);
    }
}

/*
 * Handles PackageInstaller status broadcasts for an app update. When the user must confirm, it
 * opens the system confirmation screen directly while MainActivity is in the foreground.
 * Otherwise, or if that launch throws, it hands the confirmation intent to
 * SelfUpdater.notifyConfirm. Success and every other status are only logged.
 */
package com.zalvidor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import kotlin.Result.Failure;
import kotlin.Unit;

import unnamed.Failures;

public final class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra yields -999, which falls to the failure log.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Required to start an activity from a receiver's non-Activity context.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // In the background, a notification replaces a direct launch.
                    if (!MainActivity.Companion.getForeground()) {
                        SelfUpdater.INSTANCE.notifyConfirm(context, confirm);
                        break;
                    }
                    Object result;
                    try {
                        context.startActivity(confirm);
                        result = Unit.INSTANCE;
                    } catch (Throwable th) {
                        result = new Failure(th);
                    }
                    // If the launch throws, the notification is used as a fallback.
                    if (Failures.exceptionOrNull(result) != null) {
                        SelfUpdater.INSTANCE.notifyConfirm(context, confirm);
                    }
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                Log.i("ZalviDor", "update installed");
                break;
            default:
                Log.w("ZalviDor", "update failed: " + status + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                break;
        }
    }
}

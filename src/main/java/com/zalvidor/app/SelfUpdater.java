package com.zalvidor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.ChannelFactory;
import unnamed.NotificationBuilder;
import unnamed.SessionParamsCompat;
import unnamed.Streams;

/** Installs a downloaded APK of this app through a PackageInstaller session. The install status is
 *  delivered to InstallReceiver; when the user has to confirm, a notification opens the confirmation. */
public final class SelfUpdater {

    /**
     * Channel id used both when the channel is created and when the confirmation notification is
     * built.
     */
    public static final String CHANNEL = "updates";
    private static final String ACTION_STATUS = "com.zalvidor.app.INSTALL_STATUS";
    /**
     * Used both as the notification id and as the PendingIntent request code, so a new
     * confirmation replaces the previous one.
     */
    private static final int NOTIFY_ID = 77;

    private SelfUpdater() {}

    public static final SelfUpdater INSTANCE = new SelfUpdater();

    public void ensureChannel(Context context) {
        // Notification channels exist only on API 26+. Creating an existing channel again does no
        // harm.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            ChannelFactory.prepare();
            manager.createNotificationChannel(ChannelFactory.create());
        }
    }

    /** Writes the APK into a new install session and commits it; the status is broadcast to InstallReceiver. */
    public void install(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's own package.
        params.setAppPackageName(context.getPackageName());
        if (Build.VERSION.SDK_INT >= 31) SessionParamsCompat.configureForApi31(params);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The declared length lets the installer size the write up front. fsync makes the
            // bytes durable before the stream closes and the session commits.
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                try (FileInputStream in = new FileInputStream(apk)) {
                    Streams.copy(in, out);
                }
                session.fsync(out);
            } catch (IOException e) {
                // A session whose write failed is abandoned, so no partial install stays staged.
                session.abandon();
                throw e;
            }
            Intent result = new Intent(context, InstallReceiver.class).setAction(ACTION_STATUS);
            // sessionId as request code gives each session its own PendingIntent. On API 31+ it
            // must be mutable so the installer can add the status extras.
            PendingIntent callback = PendingIntent.getBroadcast(context, sessionId, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            // commit returns at once; the outcome is broadcast to InstallReceiver.
            session.commit(callback.getIntentSender());
        }
    }

    /** Shows a notification that opens the given install-confirmation intent when tapped. */
    public void notifyConfirm(Context context, Intent confirm) {
        ensureChannel(context);
        // Immutable, because the confirmation intent is sent as given.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFY_ID, confirm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(context, CHANNEL);
        builder.notification.icon = R.drawable.ic_stat_vpn;
        builder.contentTitle = NotificationBuilder.limitLength("Обновление sim-family загружено");
        builder.contentText = NotificationBuilder.limitLength("Нажмите, чтобы установить");
        // Used below API 26; from 26 on the channel's importance applies instead.
        builder.priority = Notification.PRIORITY_HIGH;
        builder.addFlag(Notification.FLAG_AUTO_CANCEL);
        builder.contentIntent = pending;
        Notification notification = builder.build();
        try {
            context.getSystemService(NotificationManager.class).notify(NOTIFY_ID, notification);
        } catch (Throwable e) {
            // Posting the notification is best effort.
        }
    }
}

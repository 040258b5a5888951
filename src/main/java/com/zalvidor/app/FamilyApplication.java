/*
 * Sets up the process when the app starts. onCreate first stores the application as the static
 * instance, then copies a bundled asset, configures the libbox core with the app's directories and
 * creates the status notification channel on API 26+. The Companion gives static access to that
 * instance and to a lazily cached ConnectivityManager. getInstance throws until onCreate has run,
 * so any caller of it must come after application creation.
 */
package com.zalvidor.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.Result.Failure;
import kotlin.Unit;

import unnamed.ChannelFactory;
import unnamed.Closeables;
import unnamed.ConstructorMarker;
import unnamed.Failures;
import unnamed.FileLists;
import unnamed.FileText;
import unnamed.Initializer;
import unnamed.LanguageTags;
import unnamed.LazyImpl;
import unnamed.Objects;
import unnamed.Streams;

public final class FamilyApplication extends Application {
    public static final Companion Companion = new Companion(null);

    /**
     * Identifier of the notification channel for VPN status.
     */
    public static final String NOTIFICATION_CHANNEL = "vpn_status";

    private static FamilyApplication instance;

    /**
     * The "core" directory under filesDir, created on first access; the result of mkdirs is not
     * checked.
     */
    private final Lazy workingDir$delegate = new LazyImpl(() -> {
        File dir = new File(getFilesDir(), "core");
        dir.mkdirs();
        return dir;
    });

    private static final Lazy connectivity$delegate = new LazyImpl(new Initializer(1));

    /**
     * Looks up the service again on every call, unlike the cached Companion.getConnectivity; both
     * need instance to be set.
     */
    public static ConnectivityManager getConnectivityManager() {
        return lookupConnectivityManager();
    }

    private static final ConnectivityManager lookupConnectivityManager() {
        return (ConnectivityManager) FamilyApplication.Companion.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * For the working directory and then filesDir, streams the asset to name.tmp and moves it to
     * name. Example: "geoip-ru.srs" goes to core/geoip-ru.srs.tmp, then core/geoip-ru.srs, then
     * the same in files. The asset is reopened for each directory. A failure skips the remaining
     * directories and is only logged.
     */
    private final void copyAsset(String name) {
        Object result;
        try {
            Iterator iterator = FileLists.of(new File[]{getWorkingDir(), getFilesDir()}).iterator();
            while (iterator.hasNext()) {
                File dir = (File) iterator.next();
                dir.mkdirs();
                File tmp = new File(dir, name + ".tmp");
                InputStream input = getAssets().open(name);
                try {
                    FileOutputStream output = new FileOutputStream(tmp);
                    try {
                        Streams.copy(input, output);
                    } catch (Throwable outputError) {
                        // The stream is closed through closeFinally with the pending error before
                        // that error is rethrown.
                        Closeables.closeFinally(output, outputError);
                        throw outputError;
                    }
                    output.close();
                } catch (Throwable inputError) {
                    Closeables.closeFinally(input, inputError);
                    throw inputError;
                }
                input.close();
                // Writing to a temporary file first means the target name only appears once the
                // copy is complete.
                File target = new File(dir, name);
                // If the rename fails, FileText.move is used instead and the temporary file is
                // deleted.
                if (!tmp.renameTo(target)) {
                    FileText.move(tmp, target);
                    tmp.delete();
                }
            }
            result = Unit.INSTANCE;
        } catch (Throwable throwable) {
            result = new Failure(throwable);
        }
        Throwable error = Failures.exceptionOrNull(result);
        if (error != null) {
            Log.e("ZalviDor", "copy " + name + " failed", error);
        }
    }

    /**
     * Only builds the path; the file isn't created here.
     */
    public final File getLogFile() {
        return new File(getWorkingDir(), "box.log");
    }

    public final File getWorkingDir() {
        return (File) workingDir$delegate.getValue();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the rest of startup, and any Companion call, can reach the instance.
        instance = this;

        copyAsset("geoip-ru.srs");

        try {
            SetupOptions options = new SetupOptions();
            options.setBasePath(getFilesDir().getPath());
            options.setWorkingPath(getWorkingDir().getPath());
            options.setTempPath(getCacheDir().getPath());
            // The stack fix is enabled only on API 25 and below.
            options.setFixAndroidStack(Build.VERSION.SDK_INT <= 25);
            options.setLogMaxLines(3000L);
            options.setDebug(false);
            options.setCrashReportSource("Application");
            options.setOomKillerEnabled(false);
            // Both OOM killer options are set explicitly, enabled false and disabled true.
            options.setOomKillerDisabled(true);

            Libbox.setup(options);
            Libbox.setLocale(LanguageTags.normalize(Locale.getDefault().toLanguageTag()));
        } catch (Exception e) {
            Log.e("ZalviDor", "libbox setup failed", e);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            ChannelFactory.init();
            // The channel name comes from a string resource; the channel is built and configured
            // by ChannelFactory before registration.
            NotificationChannel channel = ChannelFactory.create(getString(R.string.notification_channel));
            ChannelFactory.configure(channel);
            manager.createNotificationChannel(channel);
        }
    }

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        public final FamilyApplication getInstance() {
            FamilyApplication application = FamilyApplication.instance;
            if (application == null) {
                // If throwUninitialized returns, throw null still ends the method with a
                // NullPointerException.
                Objects.throwUninitialized("instance");
                throw null;
            }
            return application;
        }

        public final ConnectivityManager getConnectivity() {
            // Resolved once through the lazy delegate and reused afterward.
            return (ConnectivityManager) FamilyApplication.connectivity$delegate.getValue();
        }

        private Companion() {
        }
    }
}

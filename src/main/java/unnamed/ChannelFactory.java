/*
 * Builds the app's two notification channels from three static fields that each call overwrites:
 * init() or prepare() picks the id and importance, and create() then builds from whatever was set
 * last. init() leaves the name to the caller, so it is paired with create(name). prepare() sets
 * all three fields, so create() can follow it at once. A call out of this order builds a channel
 * from the other channel's values.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.zalvidor.app.FamilyApplication;
import com.zalvidor.app.SelfUpdater;

/**
 * Makes the app's notification channels (API 26+): init() then create(name) and configure(channel)
 * for the quiet VPN status channel, prepare() then create() for the updates channel.
 */
public final class ChannelFactory {
    /**
     * Shared by every caller and never reset, so the values from the last init, prepare or
     * create(name) call stay until the next such call.
     */
    private static String id;
    private static CharSequence name;
    private static int importance;

    private ChannelFactory() {}

    public static void init() {
        id = FamilyApplication.NOTIFICATION_CHANNEL;
        importance = NotificationManager.IMPORTANCE_LOW;
    }

    public static void prepare() {
        id = SelfUpdater.CHANNEL;
        name = "Обновления";
        importance = NotificationManager.IMPORTANCE_HIGH;
    }

    public static NotificationChannel create(CharSequence channelName) {
        // Overwrites the shared name, so a later bare create() that follows init() again reuses
        // this name.
        name = channelName;
        return create();
    }

    public static NotificationChannel create() {
        return new NotificationChannel(id, name, importance);
    }

    /** The status notification stays out of the launcher badge. */
    public static void configure(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}

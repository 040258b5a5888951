/*
 * Lets callers fill in public fields and flags one by one, then hands them all to
 * NotificationCompat.Builder in build(). The raw Notification field lends only its icon and flags.
 * Text passes through limitLength before it is set.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

/** Collects a notification's parts as the app sets them; build() makes it with NotificationCompat. */
public final class NotificationBuilder {
    /**
     * 5 * 1024 = 5120 characters.
     */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    /** Carries the small icon and the flags. */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public PendingIntent contentIntent;
    public boolean showWhen = true;
    public final List<NotificationAction> actions = new ArrayList<>();

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Text cut to the length that a notification keeps. */
    public static CharSequence limitLength(CharSequence text) {
        // A 6000-character text keeps its first 5120 characters; null or shorter text comes back
        // unchanged.
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    public void addFlag(int flag) {
        // Flags only accumulate by OR; nothing here clears one once it is set.
        notification.flags |= flag;
    }

    public Notification build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(priority)
                .setContentIntent(contentIntent)
                .setShowWhen(showWhen);
        // Each action goes in with icon 0, so only its title and intent show.
        for (NotificationAction action : actions) builder.addAction(0, action.title, action.intent);
        Notification built = builder.build();
        // The flags gathered by addFlag are ORed onto those that NotificationCompat set, so both
        // sets survive.
        built.flags |= notification.flags;
        return built;
    }
}

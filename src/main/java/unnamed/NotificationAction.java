/*
 * A notification button's title and the PendingIntent that it fires.
 */
package unnamed;

import android.app.PendingIntent;

/** A notification button: its title and what it sends. */
public final class NotificationAction {
    public final CharSequence title;
    public final PendingIntent intent;

    public NotificationAction(CharSequence title, PendingIntent intent) {
        this.title = title;
        this.intent = intent;
    }
}

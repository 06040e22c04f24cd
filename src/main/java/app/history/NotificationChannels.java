/*
 * Wraps the NotificationChannel constructor in a static factory, passing id, name and importance
 * through unchanged.
 */
package app.history;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel newChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}

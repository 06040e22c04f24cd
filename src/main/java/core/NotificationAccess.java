package core;

import android.content.Context;
import android.provider.Settings;

public abstract class NotificationAccess {
    /**
     * Whether this app's notification listener is enabled in the system settings.
     */
    public static boolean isEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return enabled != null && enabled.contains(context.getPackageName() + "/");
    }
}

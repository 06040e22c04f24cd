/*
 * Creates a Notification.Builder bound to the given channel id through the two-argument
 * constructor, which needs API 26.
 */
package app.history;

import android.app.Notification;
import android.content.Context;

/**
 * 使用带 channelId 的构造函数创建 Notification.Builder。
 */
public abstract class NotificationBuilderFactory {
    public static Notification.Builder create(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }
}

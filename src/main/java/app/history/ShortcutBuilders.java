/*
 * Static factory returning a fresh ShortcutInfo.Builder for the given context and shortcut id.
 */
package app.history;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilders {
    public static ShortcutInfo.Builder newShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}

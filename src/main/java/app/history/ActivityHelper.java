/*
 * Declares a static onUnlocked, called when an entitlement arrives unlocked; its body is empty,
 * so calling it does nothing.
 */
package app.history;

import android.content.Context;

public abstract class ActivityHelper {
    public static void onUnlocked(Context context) {}
}

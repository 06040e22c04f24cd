/*
 * Declares a static onStart whose body is empty, so calling it does nothing.
 */
package app.history;

public abstract class ActivityHooks {
    public static void onStart() {}
}

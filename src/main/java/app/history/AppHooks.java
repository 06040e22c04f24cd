/*
 * Declares a static onInit whose body is empty, so calling it does nothing.
 */
package app.history;

public abstract class AppHooks {
    public static void onInit() {}
}

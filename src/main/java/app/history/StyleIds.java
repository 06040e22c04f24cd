/*
 * Holds one style resource id in a reassignable public static field.
 */
package app.history;

public abstract class StyleIds {
    public static int styleId = 2131755192;
}

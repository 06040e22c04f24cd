package app.history;

public abstract class ThemeIds {
    /**
     * A style resource id, in the 0x7f0e range by its value.
     */
    public static int themeId = 2131623936;
}

package app.history;

// Raw resource ids.
public abstract class StringResIds {
    public static int ruleAccentNormal = 2131034150;
    public static int stringId2 = 2131034169;
    public static int stringId3 = 2131034170;
    public static int stringId4 = 2131034221;
    public static int stringId5 = 2131034878;
    public static int stringId6 = 2131034879;
    public static int ruleAccentAi = 2131034891;
    public static int stringId8 = 2131034894;
    public static int stringId9 = 2131034895;
    public static int stringId10 = 2131034912;
}

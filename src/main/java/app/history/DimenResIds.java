package app.history;

// Raw resource ids.
public abstract class DimenResIds {
    public static int dimenId1 = 2131165328;
    public static int dimenId2 = 2131165329;
    public static int dimenId3 = 2131165337;
    public static int dimenId4 = 2131165349;
    public static int ruleTagAiBg = 2131165393;
    public static int ruleTagNormalBg = 2131165394;
    public static int dimenId7 = 2131165447;
    public static int dimenId8 = 2131165448;
}

package app.support;

public abstract class AppIcons {
    public static int iconA = 2131230978;
    public static int iconB = 2131230992;
    public static int iconC = 2131231015;
    public static int iconD = 2131231016;
}

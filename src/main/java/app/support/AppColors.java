package app.support;

public abstract class AppColors {
    public static int colorA = 2131099685;
    public static int colorB = 2131099710;
    public static int colorC = 2131100407;
    public static int colorD = 2131100408;
    public static int colorE = 2131100498;
}

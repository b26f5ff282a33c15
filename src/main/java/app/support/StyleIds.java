package app.support;

public abstract class StyleIds {
    public static int styleB = 2131952790;
    public static int dialogStyle = 2131951631;
}

package app.support;

public abstract class ArrayIds {
    public static int arrayA = 2130903040;
}

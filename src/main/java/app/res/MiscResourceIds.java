/*
 * Holds one public static int resource id that is not final, so any code can read or reassign it.
 */
package app.res;

public abstract class MiscResourceIds {
    public static int resourceId = 2131230856;
}

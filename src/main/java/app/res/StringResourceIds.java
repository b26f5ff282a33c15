/*
 * Groups fifteen public static int string resource ids in an abstract class, so code reads them
 * through the class name and never needs an instance. The fields are not final, so any code can
 * reassign them while the program runs.
 */
package app.res;

// Raw string resource ids.
public abstract class StringResourceIds {
    public static int string7f120045 = 2131886149;
    public static int string7f120046 = 2131886150;
    public static int string7f120047 = 2131886151;
    public static int string7f120048 = 2131886152;
    public static int string7f120049 = 2131886153;
    public static int string7f12004a = 2131886154;
    public static int string7f12004b = 2131886155;
    public static int string7f12004c = 2131886156;
    public static int string7f12004e = 2131886158;
    public static int string7f12004f = 2131886159;
    public static int string7f120050 = 2131886160;
    public static int string7f120051 = 2131886161;
    public static int string7f120052 = 2131886162;
    public static int string7f120053 = 2131886163;
    public static int string7f120054 = 2131886164;
}

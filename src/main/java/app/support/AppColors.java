/*
 * Holds color identifiers as static ints for other code to read. The first five are fixed integer
 * literals, while the rest copy values from the generated R.color class when this class is
 * initialised.
 */
package app.support;

import selvitia.com.swarajkriyaapp.R;

public abstract class AppColors {
    public static int colorA = 2131099685;
    public static int colorB = 2131099710;
    public static int colorC = 2131100407;
    public static int colorD = 2131100408;
    public static int colorE = 2131100498;

    public static int SELECTED_MONTH_COLOR = R.color.SELECTED_MONTH_COLOR;
    public static int UNSELECTED_MONTH_COLOR = R.color.UNSELECTED_MONTH_COLOR;
    public static int notificationColor = R.color.notificationColor;
    public static int statusBar = R.color.statusBar;
    public static int statusBarColor = R.color.statusBarColor;
    public static int tint = R.color.tint;
    public static int tintAlt = R.color.tintAlt;
}

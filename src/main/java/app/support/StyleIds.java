/*
 * Holds style identifiers: two fixed literals, including the dialogStyle that LoadingDialogHelper
 * uses, and one taken from R.style.
 */
package app.support;

import selvitia.com.swarajkriyaapp.R;

public abstract class StyleIds {
    public static int styleB = 2131952790;
    public static int dialogStyle = 2131951631;

    public static int progressDialogStyle = R.style.progressDialogStyle;
}

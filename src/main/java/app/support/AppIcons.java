/*
 * Exposes drawable identifiers as static ints. The four lettered fields are fixed literals, and
 * the others are read from R.drawable, so they follow whatever the resource build assigns.
 */
package app.support;

import selvitia.com.swarajkriyaapp.R;

public abstract class AppIcons {
    public static int iconA = 2131230978;
    public static int iconB = 2131230992;
    public static int iconC = 2131231015;
    public static int iconD = 2131231016;

    public static int SELECTED_MONTH_BACKGROUND = R.drawable.selected_month_background;
    public static int UNSELECTED_MONTH_BACKGROUND = R.drawable.unselected_month_background;
    public static int largeIcon = R.drawable.large_icon;
    public static int playingAnimation = R.drawable.playing_animation;
    public static int smallIcon = R.drawable.small_icon;
}

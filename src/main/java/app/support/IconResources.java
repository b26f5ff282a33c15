/*
 * Collects identifiers as static ints. Ten lettered fields hold fixed integer literals, and the
 * named fields take their values from R.drawable when the class initialises.
 */
package app.support;

import selvitia.com.swarajkriyaapp.R;

public abstract class IconResources {
    public static int iconResA = 2131689479;
    public static int iconResB = 2131689489;
    public static int iconResC = 2131689490;
    public static int iconResD = 2131689491;
    public static int iconResE = 2131689492;
    public static int iconResF = 2131689500;
    public static int iconResG = 2131689502;
    public static int iconResH = 2131689504;
    public static int iconResI = 2131689513;
    public static int iconResJ = 2131689515;

    /**
     * These follow R.drawable, so renaming or removing one of these drawables breaks compilation
     * here instead of giving a wrong id at run time.
     */
    public static int pause = R.drawable.pause;
    public static int pauseButton = R.drawable.pause_button;
    public static int pausedIcon = R.drawable.paused_icon;
    public static int play = R.drawable.play;
    public static int playButton = R.drawable.play_button;
    public static int smallIcon = R.drawable.small_icon;
    public static int stop = R.drawable.stop;
    public static int syncIcon = R.drawable.sync_icon;
}

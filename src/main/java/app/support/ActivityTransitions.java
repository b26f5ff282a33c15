/*
 * Shares one pair of enter and exit animation ids across screens.
 */
package app.support;

import selvitia.com.swarajkriyaapp.R;

public abstract class ActivityTransitions {
    public static int enterAnim = R.anim.enter_anim;
    public static int exitAnim = R.anim.exit_anim;
}

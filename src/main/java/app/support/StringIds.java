/*
 * Exposes string identifiers as static ints in two groups, both assigned when the class
 * initialises. Callers read them wherever a string id is needed.
 */
package app.support;

import selvitia.com.swarajkriyaapp.R;

public abstract class StringIds {
    /**
     * These literal values stay the same when resources are regenerated, unlike the R.string
     * fields below.
     */
    public static int stringA = 2131886108;
    public static int stringB = 2131886114;
    public static int stringC = 2131886139;
    public static int stringD = 2131886167;
    public static int stringE = 2131886168;
    public static int stringF = 2131886174;
    public static int stringG = 2131886176;
    public static int stringH = 2131886249;
    public static int stringI = 2131886250;
    public static int stringJ = 2131886254;
    public static int stringK = 2131886358;
    public static int stringL = 2131886386;
    public static int stringM = 2131886395;

    /**
     * Each field copies an R.string constant, so a missing string resource fails the build instead
     * of yielding a wrong id at run time.
     */
    public static int NO_DATA = R.string.NO_DATA;
    public static int accountDeactivated = R.string.accountDeactivated;
    public static int account_deactivated_message = R.string.account_deactivated_message;
    public static int are_you_sure_want_to_logout = R.string.are_you_sure_want_to_logout;
    public static int cancelDownloadMessage = R.string.cancelDownloadMessage;
    public static int cancelDownloadTitle = R.string.cancelDownloadTitle;
    public static int colorPrimaryAudioPlayer = R.string.colorPrimaryAudioPlayer;
    public static int connectionError = R.string.connectionError;
    public static int deactivatedMessage = R.string.deactivatedMessage;
    public static int extendedTitle = R.string.extendedTitle;
    public static int headphones_required_message = R.string.headphones_required_message;
    public static int ioError = R.string.ioError;
    public static int loginFailed = R.string.loginFailed;
    public static int logoutMessage = R.string.logoutMessage;
    public static int logoutTitle = R.string.logoutTitle;
    public static int malformedUrlError = R.string.malformedUrlError;
    public static int skl1Title = R.string.skl1Title;
}

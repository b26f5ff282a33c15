package selvitia.com.swarajkriyaapp.ui;

import selvitia.com.swarajkriyaapp.Utility;

/**
 * Passed to the logout confirmation. dismiss() continues with logoutUser using the current
 * login id.
 */
class DialogDismissCallback implements Utility.DialogDismissListener {
    final MainActivity activity;

    DialogDismissCallback(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void dismiss() {
        activity.logoutUser(MainActivity.getLoginId(activity));
    }
}

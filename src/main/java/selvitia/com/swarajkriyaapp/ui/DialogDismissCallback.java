package selvitia.com.swarajkriyaapp.ui;

import selvitia.com.swarajkriyaapp.Utility;

/**
 * Passed to the logout confirmation. dismiss() continues with onLoginSuccess using the current
 * login id.
 */
class DialogDismissCallback implements Utility.DialogDismissListener {
    final MainActivity activity;

    DialogDismissCallback(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void dismiss() {
        activity.onLoginSuccess(MainActivity.getLoginId(activity));
    }
}

package selvitia.com.swarajkriyaapp.ui;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog only; the session is not started.
 */
class DialogDismissOnlyListener implements View.OnClickListener {
    final MainActivity activity;
    final Dialog dialog;

    DialogDismissOnlyListener(MainActivity mainActivity, Dialog dialog1) {
        activity = mainActivity;
        dialog = dialog1;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

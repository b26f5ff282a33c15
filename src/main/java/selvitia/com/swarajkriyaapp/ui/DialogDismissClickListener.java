/*
 * Click handler that closes the dialog it was given; MainActivity.onPlayClicked attaches it to the
 * OK button of the reminder shown while a network is available.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.app.Dialog;
import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {
    final MainActivity activity;
    final Dialog dialog;

    DialogDismissClickListener(MainActivity mainActivity, Dialog dialog) {
        activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

/*
 * Click handler that closes its dialog and does nothing else; MainActivity.onPlayClicked attaches
 * it to the OK button of the offline headset and airplane-mode prompts.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.app.Dialog;
import android.view.View;

class DialogDismissOnlyListener implements View.OnClickListener {
    final MainActivity activity;
    final Dialog dialog;

    DialogDismissOnlyListener(MainActivity mainActivity, Dialog dialog) {
        activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

/*
 * Click handler that closes its dialog, then opens MainActivityPlayerNew for the "SKL1" session
 * with no transition animation and finishes MainActivity, so the player replaces the home screen
 * rather than stacking on top of it. MainActivity.onPlayClicked attaches it to the prompt's cancel
 * button.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class DialogPlayerClickListener implements View.OnClickListener {
    final MainActivity activity;
    final Dialog dialog;

    DialogPlayerClickListener(MainActivity mainActivity, Dialog dialog) {
        activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent intent = new Intent(activity, MainActivityPlayerNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("session", "SKL1");
        activity.startActivity(intent);
        activity.finish();
    }
}

/*
 * Keeps at most one loading dialog open app-wide, held in a static field. showDialog dismisses any
 * previous dialog before it builds, styles and shows a new one, and dismissDialog closes the
 * stored dialog and forgets it.
 */
package app.support;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import selvitia.com.swarajkriyaapp.Utility;

public abstract class LoadingDialogHelper {

    private static Dialog currentDialog;

    /**
     * Clears the stored reference even when dismiss throws, so a later call always starts with no
     * dialog.
     */
    public static synchronized void dismissDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentDialog = null;
        }
    }

    public static void showDialog(Context context, String message, boolean cancellable) {
        // A null context returns early and leaves any dialog already showing untouched.
        if (context == null) {
            return;
        }
        dismissDialog();
        currentDialog = new Dialog(context, StyleIds.dialogStyle);
        // The transparent window background means only the inflated layout is visible.
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View layout = LayoutInflater.from(context).inflate(LayoutIds.loadingDialogLayout, null);
        currentDialog.setContentView(layout);
        Utility.styleDialogWindow(currentDialog);
        // Returning true consumes back and search, so pressing back does not cancel the dialog
        // whatever cancellable value is passed.
        currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Swallow back and search key presses
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        currentDialog.setCancelable(cancellable);
        if (currentDialog != null) {
            try {
                currentDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Static helpers shared across screens: window and status-bar styling, stream reading, date and
 * time strings, foreground and headset checks, and a yes/no confirmation dialog. The methods hold
 * no state and do not call one another. The application class uses isAppInBackground to decide
 * whether to start an offline sync.
 */
package selvitia.com.swarajkriyaapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.support.AppColors;

public abstract class Utility {
    /**
     * From Android 6, gives a dialog's own window dark status-bar icons and the app's status-bar
     * colour. Any exception, such as one from a dialog without a window, is printed and ignored.
     */
    public static void styleDialogWindow(Dialog dialog) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Window window = dialog.getWindow();

                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }

                    window.setStatusBarColor(ContextCompat.getColor(dialog.getContext(), AppColors.statusBarColor));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream as text in the platform default charset and appends a newline after
     * every line, including the last, so "a\r\nb" comes back as "a\nb\n". Closing the reader also
     * closes the stream.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder sb = new StringBuilder();
        while((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        br.close();
        return sb.toString();
    }

    /**
     * Formats the hour without a leading zero, then the minutes and the locale's day-period
     * marker, and upper-cases a lowercase am or pm. For example, 9:05 in the morning gives "9:05
     * AM" where the locale prints "am".
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("h:mm aa", Locale.getDefault()).format(date).replace("am", "AM").replace("pm", "PM");
    }

    public static String getCurrentYear() {
        Date date = new Date();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new SimpleDateFormat("yyyy").format(date).toUpperCase();
        } else {
            return "2021";
        }
    }

    public static String getCurrentDay() {
        // Day of month without padding, e.g. "5" rather than "05".
        return String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Always an English full month name such as "March", whatever the device language.
     */
    public static String getCurrentMonthName() {
        Calendar cal = Calendar.getInstance(Locale.US);

        return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
    }


    /**
     * Starts from true and flips to false only when a process at foreground importance lists this
     * package, so an empty process list also reports background.
     */
    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
            if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for(String activeProcess : processInfo.pkgList) {
                    if(activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }

        return isInBackground;
    }

    /**
     * Below Android 6 it checks the audio manager's routing flags. From Android 6 it scans output
     * devices and returns true on the first wired or Bluetooth headset or headphone it finds.
     */
    public static boolean isHeadsetConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
        } else {
            for (AudioDeviceInfo audioDevice : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (audioDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || audioDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || audioDevice.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || audioDevice.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface DialogDismissListener {
        void dismiss();
    }

    /**
     * The button argument becomes the dialog title. Only "Yes" calls the listener, "No" just
     * cancels, and back presses or outside taps cannot dismiss the dialog.
     */
    public static void showConfirmDialog(Activity activity, String message, String button, DialogDismissListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(button)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                listener.dismiss();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * color is a resource id resolved through ContextCompat. When lightIcons is false, the whole
     * system UI visibility is set to 0, which clears every other flag on the decor view as well as
     * the light status bar one.
     */
    public static void setStatusBarColor(int color, Activity activity, Boolean lightIcons) {
        int sdkVersion = Build.VERSION.SDK_INT;
        int c = ContextCompat.getColor(activity, color);
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(c);
        if (sdkVersion >= Build.VERSION_CODES.M) {
            activity.getWindow().getDecorView().setSystemUiVisibility(lightIcons? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        }
    }
}

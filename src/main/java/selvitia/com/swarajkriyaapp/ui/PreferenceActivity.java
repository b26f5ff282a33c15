/*
 * Shows the settings screen: the user's full name, the app version, a daily reminder time, terms
 * text read from assets, a feedback mail action and navigation back to MoreDataPage. The reminder
 * is kept in the AlarmSetTime preferences as "hr", "min" and a formatted "time". onCreate reads
 * these to fill alarmLabel, onTimeSet writes them and schedules one exact RTC_WAKEUP alarm that
 * broadcasts to NotificationForFormFillAlarm, and the cancel row clears that alarm and resets the
 * hour and minute to zero. Scheduling and cancelling build the PendingIntent with the same request
 * code and receiver intent, and that match is what lets the cancel reach the scheduled alarm. The
 * time picker reports back through this activity's onTimeSet.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import selvitia.com.swarajkriyaapp.Utility;
import selvitia.com.swarajkriyaapp.receiver.NotificationForFormFillAlarm;

import app.support.LayoutIds;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import util.AppLog;

public class PreferenceActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {

    private TextView alarmLabel;
    /**
     * Holds the moment the screen was created; the picker always opens at this hour and minute.
     */
    private Calendar selectedTime;
    private Typeface regularTypeface;

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Starts MoreDataPage explicitly and finishes, the same navigation as the back row's
        // handler.
        Intent returnIntent = new Intent(this, MoreDataPage.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPreference);
        regularTypeface = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");

        final TrackingPrefs trackingPrefs = new TrackingPrefs(PreferenceActivity.this);
        String userFullName = trackingPrefs.getFullUserName();

        selectedTime = Calendar.getInstance(Locale.US);

        RelativeLayout changeTimeRelLayout = (RelativeLayout) findViewById(ViewIds.changeTimeLayout);
        RelativeLayout viewTandCRelLayout = (RelativeLayout) findViewById(ViewIds.termsLayout);
        RelativeLayout goBackLayout = (RelativeLayout) findViewById(ViewIds.backLayout);
        RelativeLayout sendFeedbackRelLayout = (RelativeLayout) findViewById(ViewIds.feedbackLayout);
        alarmLabel = (TextView) findViewById(ViewIds.alarmTimeText);
        TextView usernameTextView = (TextView) findViewById(ViewIds.userNameText);

        RelativeLayout btn_notifiCancel = (RelativeLayout) findViewById(ViewIds.cancelReminderLayout);

        TextView headingTextView = (TextView) findViewById(ViewIds.headingText);
        TextView usernameLabel = (TextView) findViewById(ViewIds.userNameLabel);
        TextView settingsLabel = (TextView) findViewById(ViewIds.settingsLabel);
        TextView changeTimeLabel = (TextView) findViewById(ViewIds.firstLabel);
        TextView hintLabel = (TextView) findViewById(ViewIds.hintText);
        TextView blankSpaceLabel = (TextView) findViewById(ViewIds.blankSpaceText);
        TextView tvSendFeedBack = (TextView) findViewById(ViewIds.feedbackText);
        TextView versionName = (TextView) findViewById(ViewIds.versionText);

        TextView changeTimeText = (TextView) findViewById(ViewIds.changeTimeText);
        changeTimeText.setTypeface(regularTypeface);

        usernameTextView.setText(userFullName);

        alarmLabel.setTypeface(regularTypeface);
        usernameTextView.setTypeface(regularTypeface);
        usernameLabel.setTypeface(regularTypeface);
        changeTimeLabel.setTypeface(regularTypeface);
        headingTextView.setTypeface(regularTypeface);
        hintLabel.setTypeface(regularTypeface);
        blankSpaceLabel.setTypeface(regularTypeface);
        tvSendFeedBack.setTypeface(regularTypeface);
        versionName.setTypeface(regularTypeface);
        settingsLabel.setTypeface(boldTypeface);


        String currentVersionNames;
        try {
            currentVersionNames = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Shown only when the package's versionName cannot be read.
            currentVersionNames = "3.6";
        }
        versionName.setText("By Example Organization, Example City.\n Version no - " + currentVersionNames);

        SharedPreferences alarmSetTime = getSharedPreferences("AlarmSetTime", Context.MODE_PRIVATE);
        // A default of 0 for both keys means no reminder is set, the same pair the cancel row
        // writes.
        int savedHr = alarmSetTime.getInt("hr", 0);
        int savedMin = alarmSetTime.getInt("min", 0);
        String savedDateTime = alarmSetTime.getString("time", "");

        // Cancelling the reminder stores 0:00
        if (savedHr != 0 || savedMin != 0) {

            // Cancelling resets only hr and min, so "time" keeps its last formatted text. When
            // "time" is empty, the label is built from the raw numbers without padding; for
            // example, 7 and 5 give "7:5, Everyday".
            if (savedDateTime != null && savedDateTime.isEmpty()) {
                savedDateTime = savedHr + ":" + savedMin + ", Everyday";
            } else {
                // Appends the repeat text to the value that onTimeSet saved through
                // Utility.formatTime.
                savedDateTime = savedDateTime + ", Everyday";
            }
            alarmLabel.setText(savedDateTime);
        } else {
            // With no reminder set, the label shows only the repeat text.
            alarmLabel.setText("Everyday");
        }


        viewTandCRelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms are read from assets on each tap, before the dialog is built; a failed
                // read leaves the dialog body empty.
                final CharSequence termsText = readTermsFromAssets(PreferenceActivity.this);
                final Dialog dialog = new Dialog(PreferenceActivity.this);
                dialog.setContentView(LayoutIds.termsDialog);
                dialog.setTitle("Terms and conditions");
                TextView T_and_C_text = (TextView) dialog.findViewById(ViewIds.termsText);
                T_and_C_text.setTypeface(regularTypeface);

                T_and_C_text.setText(termsText);

                Button closeDialog = (Button) dialog.findViewById(ViewIds.closeButton);

                closeDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        changeTimeRelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The last argument selects the picker's 24-hour mode, and the chosen time comes
                // back through this activity's onTimeSet.
                TimePickerDialog tpd = TimePickerDialog.newInstance(PreferenceActivity.this, selectedTime.get(Calendar.HOUR_OF_DAY), selectedTime.get(Calendar.MINUTE), true);

                // The library dialog is a platform fragment, so it is shown with
                // getFragmentManager rather than the support manager.
                tpd.show(getFragmentManager(), "timePicker");
            }
        });


        goBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same navigation as onBackPressed, but without the default back handling first.
                Intent prefIntent = new Intent(PreferenceActivity.this, MoreDataPage.class);
                prefIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(prefIntent);
                finish();
            }
        });
        sendFeedbackRelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_SEND with only a recipient set; setPackage limits the chooser to that
                // single mail package.
                Intent email = new Intent(android.content.Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@organization.example"});
                email.setType("text/html");
                email.setPackage("com.google.android.gm"); //to open gmail only
                startActivity(Intent.createChooser(email, "Send mail"));

            }
        });

        btn_notifiCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                android.app.AlarmManager alarmManager = (android.app.AlarmManager) getSystemService(Activity.ALARM_SERVICE);
                Intent intentAlarmReceiver = new Intent(PreferenceActivity.this, NotificationForFormFillAlarm.class);
                PendingIntent pendingAlarm;
                // From Android 12 (API S) a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is added there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Request code 634 and the same receiver intent match the PendingIntent that
                    // onTimeSet registers, so this one identifies the scheduled alarm;
                    // FLAG_CANCEL_CURRENT drops any existing one first.
                    pendingAlarm = PendingIntent.getBroadcast(PreferenceActivity.this, 634, intentAlarmReceiver, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingAlarm = PendingIntent.getBroadcast(PreferenceActivity.this, 634, intentAlarmReceiver, PendingIntent.FLAG_CANCEL_CURRENT);
                }

                try {
                    Toast.makeText(PreferenceActivity.this, "Reminder has cancelled!", Toast.LENGTH_LONG).show();
                    // The toast above is shown before this cancel runs, and it still shows if a
                    // later step throws.
                    alarmManager.cancel(pendingAlarm);

                    SharedPreferences.Editor alarmSetTime = getSharedPreferences("AlarmSetTime", Context.MODE_PRIVATE).edit();
                    // Writing 0 and 0 makes onCreate show the no-reminder label next time; "time"
                    // is left unchanged.
                    alarmSetTime.putInt("hr", 0);
                    alarmSetTime.putInt("min", 0);
                    alarmSetTime.apply();

                    alarmLabel.setText("Everyday");

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Also removes the posted notification with id 6942, if one is showing.
                    if (notificationManager != null)
                        notificationManager.cancel(6942);
                } catch (Exception e) {
                    AppLog.error("CancelAlarm", "AlarmManager update was not canceled. " + e.toString());
                }
            }
        });
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

        // Starts from today at the picked hour and minute, with seconds and milliseconds zeroed,
        // so the comparison and the firing time fall exactly on the minute.
        Calendar calender = Calendar.getInstance(Locale.US);
        calender.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calender.set(Calendar.MINUTE, minute);
        calender.set(Calendar.SECOND, 0);
        calender.set(Calendar.MILLISECOND, 0);

        // A time already past today is scheduled for tomorrow
        if (calender.before(Calendar.getInstance(Locale.US))) {
            AppLog.debug("TimeTRYDemo", "calendar " + hourOfDay + " " + minute);
            // Rebuilt as now plus one day at the picked time. For example, picking 06:00 at 09:15
            // gives 06:00 tomorrow, while picking 10:00 takes the else branch and fires today.
            calender = Calendar.getInstance(Locale.US);
            calender.add(Calendar.DAY_OF_YEAR, 1);
            calender.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calender.set(Calendar.MINUTE, minute);
            calender.set(Calendar.SECOND, 0);
            calender.set(Calendar.MILLISECOND, 0);

            Date time = calender.getTime();
            // Date.toString puts the full date, time and zone in the toast.
            Toast.makeText(PreferenceActivity.this, "Alarm set at " + time, Toast.LENGTH_SHORT).show();
            AppLog.debug("TimeTRYDemo", "alarmTime " + time);

            SharedPreferences.Editor saveTime = getSharedPreferences("AlarmSetTime", Context.MODE_PRIVATE).edit();
            // Stores what onCreate reads back: the raw hour and minute, and the formatted text
            // under "time".
            saveTime.putInt("hr", hourOfDay);
            saveTime.putInt("min", minute);
            saveTime.putString("time", Utility.formatTime(time));
            saveTime.apply();

            alarmLabel.setText(Utility.formatTime(time) + ", Everyday");

            // Epoch milliseconds, the wall-clock time that RTC_WAKEUP expects.
            long firingTime = time.getTime();
            Intent intentAlarmReceiver = new Intent(this, NotificationForFormFillAlarm.class);
            PendingIntent pendingAlarm;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 634, so a new time
                // replaces the previous alarm instead of adding a second one.
                pendingAlarm = PendingIntent.getBroadcast(this, 634, intentAlarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingAlarm = PendingIntent.getBroadcast(this, 634, intentAlarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            android.app.AlarmManager alarmManager = (android.app.AlarmManager) getSystemService(Activity.ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the alarm may fire during Doze; earlier versions use setExact.
                // Either way, this schedules a single firing, not a repeating alarm.
                alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, firingTime, pendingAlarm);
            } else {
                alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, firingTime, pendingAlarm);
            }
        } else {
            // The picked time is still ahead today, so the alarm fires today; the steps below
            // repeat the branch above with this Date.
            AppLog.debug("TimeTRYDemo", "calendar " + hourOfDay + " " + minute);
            Date time = calender.getTime();
            Toast.makeText(PreferenceActivity.this, "Alarm set at " + time, Toast.LENGTH_SHORT).show();
            AppLog.debug("TimeTRYDemo", "alarmTime " + time);

            SharedPreferences.Editor saveTime = getSharedPreferences("AlarmSetTime", Context.MODE_PRIVATE).edit();

            saveTime.putInt("hr", hourOfDay);
            saveTime.putInt("min", minute);
            saveTime.putString("time", Utility.formatTime(time));
            saveTime.apply();

            alarmLabel.setText(Utility.formatTime(time) + ", Everyday");
            long firingTime = time.getTime();
            Intent intentAlarmReceiver = new Intent(this, NotificationForFormFillAlarm.class);

            PendingIntent pendingAlarm;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingAlarm = PendingIntent.getBroadcast(this, 634, intentAlarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingAlarm = PendingIntent.getBroadcast(this, 634, intentAlarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            android.app.AlarmManager alarmManager = (android.app.AlarmManager) getSystemService(Activity.ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, firingTime, pendingAlarm);
            } else {
                alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, firingTime, pendingAlarm);
            }
        }
    }

    /**
     * Reads the asset named TnC line by line and ends every line with '\n', the last one included;
     * the StringBuilder itself is returned as the CharSequence. The finally block closes the
     * reader on both the return path and the IOException path.
     */
    private static CharSequence readTermsFromAssets(Activity targetActivity) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(targetActivity.getAssets().open("TnC")));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }
            return stringBuilder;
        } catch (IOException ioException) {
            // A missing or unreadable asset yields empty text
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        // Reached only after an IOException.
        return "";
    }
}

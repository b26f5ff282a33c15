/*
 * Shows the settings screen opened from the more menu: the user's name, the app version, the daily
 * reminder time, the terms text, feedback and back navigation. onCreate links each row to a click
 * listener. The set-alarm row opens a TimePickerDialog, and the chosen time comes back in
 * onTimeSet. onTimeSet schedules an exact RTC_WAKEUP broadcast to NotificationForFormFillAlarm and
 * saves hr, min and a formatted time in the AlarmSetTime preferences. The cancel row asks
 * AlarmManager to cancel that broadcast, dismisses the reminder notification and resets hr and min
 * to 0. onCreate reads the same preferences to show the saved time, so the preference keys and
 * request code 634 must stay the same across all these paths.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import app.support.ViewIds;
import app.support.TrackingPrefs;
import util.AppLog;

/**
 * Implements OnTimeSetListener so the picker opened in onCreate calls back into onTimeSet on this
 * activity.
 */
public class PreferenceActivity2FromMoreScreen extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {

    /**
     * Kept as a field because the cancel listener and onTimeSet rewrite its text after onCreate
     * returns.
     */
    private TextView alarmTimeView;
    /**
     * Set only once, in onCreate, and used only to give the picker its starting hour and minute,
     * so the picker opens at the time the screen was created rather than the current time.
     */
    private Calendar calendar;
    /**
     * Kept as a field because the terms dialog, built later in a click listener, uses it.
     */
    private Typeface regularTypeface;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.preferenceMoreScreen);

        regularTypeface = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");
        TrackingPrefs trackingPrefs = new TrackingPrefs(this);
        String userName = trackingPrefs.getFullUserName();

        calendar = Calendar.getInstance(Locale.US);

        RelativeLayout alarm = findViewById(ViewIds.setAlarmLayout);
        RelativeLayout tncLayout = findViewById(ViewIds.termsLayout);
        RelativeLayout backLayout = findViewById(ViewIds.backLayout);
        RelativeLayout cancelLayout = findViewById(ViewIds.cancelAlarmLayout);
        TextView prefBack = findViewById(ViewIds.backText);
        alarmTimeView = findViewById(ViewIds.alarmTimeText);
        TextView nameSet = findViewById(ViewIds.userNameText);
        TextView alarmLabel = findViewById(ViewIds.alarmLabel);
        TextView boldScreenName = findViewById(ViewIds.screenTitle);
        TextView aboutApp = findViewById(ViewIds.aboutAppText);
        TextView yourName = findViewById(ViewIds.yourNameLabel);
        TextView AlarmTime = findViewById(ViewIds.alarmTimeText);
        TextView clickOnLink = findViewById(ViewIds.linkText);
        TextView infoText = findViewById(ViewIds.infoText);
        TextView note = findViewById(ViewIds.versionNoteText);
        RelativeLayout sendFeedback = findViewById(ViewIds.feedbackLayout);



        nameSet.setText(userName);

        alarmTimeView.setTypeface(regularTypeface);
        nameSet.setTypeface(regularTypeface);
        alarmLabel.setTypeface(regularTypeface);
        aboutApp.setTypeface(regularTypeface);
        yourName.setTypeface(regularTypeface);
        AlarmTime.setTypeface(regularTypeface);
        prefBack.setTypeface(regularTypeface);
        clickOnLink.setTypeface(regularTypeface);
        TextView onlyForAndroid = findViewById(ViewIds.androidOnlyText);
        onlyForAndroid.setTypeface(regularTypeface);
        infoText.setTypeface(regularTypeface);
        note.setTypeface(regularTypeface);
        boldScreenName.setTypeface(boldTypeface);


        // If the package lookup throws, the version label falls back to the literal "3.6" instead
        // of staying incomplete.
        String versionStr;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionStr = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionStr = "3.6";
        }

        note.setText("By Example Foundation, Springfield.\n Version no - " + versionStr);


        // Same preference file and keys that onTimeSet writes and the cancel listener resets.
        SharedPreferences mySharedPreferences = getSharedPreferences("AlarmSetTime", MODE_PRIVATE);
        int hr = mySharedPreferences.getInt("hr", 0);
        int min = mySharedPreferences.getInt("min", 0);
        String savedTime = mySharedPreferences.getString("time", "");
        // hr and min are both 0 when no reminder is set
        if (hr == 0 && min == 0) {
            alarmTimeView.setText("Everyday");
        } else {
            // The formatted string saved by onTimeSet is shown when present; otherwise the raw
            // numbers are joined without zero padding, so hr 7 and min 5 show as "7:5, Everyday".
            if (!savedTime.isEmpty())
                alarmTimeView.setText(savedTime + ", Everyday");
            else
                alarmTimeView.setText(hr + ":" + min + ", Everyday");
        }


        // The terms text is read from assets again on every click, and the dialog shows an empty
        // text if reading fails with an IOException.
        tncLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CharSequence termsText = getTermsText(PreferenceActivity2FromMoreScreen.this);
                final Dialog dialog = new Dialog(PreferenceActivity2FromMoreScreen.this);
                dialog.setContentView(LayoutIds.termsDialog);
                dialog.setTitle("Terms and conditions");
                TextView termsView = (TextView) dialog.findViewById(ViewIds.termsText);
                termsView.setTypeface(regularTypeface);
                termsView.setText(termsText);
                Button closeButton = (Button) dialog.findViewById(ViewIds.termsCloseButton);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        });




        // Cancels the daily reminder
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                // Uses the same receiver class and request code 634 as onTimeSet, so this
                // PendingIntent refers to the scheduled one when it is passed to
                // AlarmManager.cancel.
                Intent myIntent = new Intent(PreferenceActivity2FromMoreScreen.this, NotificationForFormFillAlarm.class);
                PendingIntent pendingIntent = null;

                // Android 12 (S) and later require a PendingIntent to state its mutability, which
                // is why FLAG_IMMUTABLE is added only on this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getBroadcast(
                            PreferenceActivity2FromMoreScreen.this,
                            634,
                            myIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                    );
                } else {
                    pendingIntent = PendingIntent.getBroadcast(
                            PreferenceActivity2FromMoreScreen.this,
                            634,
                            myIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                    );
                }
                // Dismisses the notification with id 6942 if one is currently showing.
                try {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(6942);
                    SharedPreferences mySharedPreferences = getSharedPreferences("AlarmSetTime", MODE_PRIVATE);
                    SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                    // Only hr and min are reset. The saved "time" string stays, but onCreate
                    // ignores it once both values are 0.
                    myEditor.putInt("hr", 0);
                    myEditor.putInt("min", 0);
                    myEditor.apply();
                    alarmTimeView.setText("Everyday");
                    Toast.makeText(PreferenceActivity2FromMoreScreen.this, "Reminder has cancelled!", Toast.LENGTH_LONG).show();
                    alarmManager.cancel(pendingIntent);
                } catch (Exception e) {
                    // Exceptions thrown inside the try block are logged here instead of
                    // propagating out of the click handler.
                    AppLog.error("CancelAlarm", "AlarmManager update was not canceled. " + e.toString());
                }

            }

        });

        alarm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The last argument, true, selects 24-hour mode. The chosen time arrives in
                // onTimeSet.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(PreferenceActivity2FromMoreScreen.this,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show(getFragmentManager(), "timePicker");

            }

        });

        sendFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_SEND with EXTRA_EMAIL fills in the recipient. setPackage limits the
                // targets to the Gmail app package, and the chooser wraps that single target.
                String[] TO = {"feedback@app.example"};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.setType("text/html");
                emailIntent.setPackage("com.google.android.gm");
                startActivity(Intent.createChooser(emailIntent, "Send mail"));
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts MainActivity without animation and finishes this screen so it does not
                // stay on the back stack.
                Intent i = new Intent(PreferenceActivity2FromMoreScreen.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                PreferenceActivity2FromMoreScreen.this.finish();
            }
        });


    }

    /**
     * The alarm fires once, at the start of the picked minute. Example: at 09:15:42, picking 07:30
     * schedules tomorrow at 07:30:00.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // Builds today's date at the picked hour and minute with seconds and milliseconds set to
        // zero, so the check below compares against the start of that minute.
        Calendar c = Calendar.getInstance(Locale.US);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Calendar now = Calendar.getInstance(Locale.US);
        // A time already passed today is scheduled for tomorrow
        if (c.before(now)) {
            AppLog.debug("TimeTRYDemo", "calendar " + hourOfDay + " " + minute);
            // The current minute also counts as passed: at 09:15:42, picking 09:15 gives 09:15:00,
            // which is before now, so the alarm moves to tomorrow.
            Calendar cal = Calendar.getInstance(Locale.US);
            // The day is added before the time fields are set, leaving month and year rollover to
            // Calendar; for example, the last day of a month becomes the first day of the next.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date alarmTime = cal.getTime();
            Toast.makeText(this, "Alarm set at " + alarmTime, Toast.LENGTH_SHORT).show();
            AppLog.debug("TimeTRYDemo", "alarmTime " + alarmTime);
            SharedPreferences mySharedPreferences = getSharedPreferences("AlarmSetTime", MODE_PRIVATE);

            SharedPreferences.Editor myEditor = mySharedPreferences.edit();
            myEditor.putInt("hr", hourOfDay);
            myEditor.putInt("min", minute);
            // Saves the formatted time that onCreate shows later. hr and min stay as raw numbers
            // for the 0/0 check there.
            myEditor.putString("time", Utility.formatTime(alarmTime));
            myEditor.apply();

            alarmTimeView.setText(Utility.formatTime(alarmTime) + ", " + "Everyday");

            long startUpTime = alarmTime.getTime();

            Intent myIntent = new Intent(this, NotificationForFormFillAlarm.class);
            PendingIntent pendingIntent = null;

            // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 634. Because
            // AlarmManager replaces an alarm set with an equal PendingIntent, picking a new time
            // replaces the earlier alarm instead of adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(
                        this,
                        634,
                        myIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
            } else {
                pendingIntent = PendingIntent.getBroadcast(
                        this,
                        634,
                        myIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // On Android 6 (M) and later, setExactAndAllowWhileIdle lets the alarm fire while the
            // device is idle in Doze. RTC_WAKEUP takes wall-clock milliseconds and wakes the
            // device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startUpTime, pendingIntent); // Millisec
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, startUpTime, pendingIntent); // Millisec
            }
        } else {
            // The picked time is still ahead today: at 09:15:42, picking 18:00 schedules today at
            // 18:00:00.
            AppLog.debug("TimeTRYDemo", "calendar " + hourOfDay + " " + minute);
            Date alarmTime = c.getTime();

            Toast.makeText(this, "Alarm set at " + alarmTime, Toast.LENGTH_SHORT).show();
            AppLog.debug("TimeTRYDemo", "alarmTime " + alarmTime);
            SharedPreferences mySharedPreferences = getSharedPreferences("AlarmSetTime", MODE_PRIVATE);

            SharedPreferences.Editor myEditor = mySharedPreferences.edit();
            myEditor.putInt("hr", hourOfDay);
            myEditor.putInt("min", minute);
            myEditor.putString("time", Utility.formatTime(alarmTime));
            myEditor.apply();

            alarmTimeView.setText(Utility.formatTime(alarmTime) + ", " + "Everyday");

            long startUpTime = alarmTime.getTime();

            // This branch repeats the setup above using today's time. Both branches must keep the
            // same receiver, request code and flags so that cancelling and rescheduling keep
            // matching.
            Intent myIntent = new Intent(this, NotificationForFormFillAlarm.class);

            PendingIntent pendingIntent = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(
                        this,
                        634,
                        myIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
            } else {
                pendingIntent = PendingIntent.getBroadcast(
                        this,
                        634,
                        myIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startUpTime, pendingIntent); // Millisec

            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, startUpTime, pendingIntent); // Millisec
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, then MainActivity is started without
        // animation, the same as the back row's listener.
        super.onBackPressed();
        Intent intent = new Intent(PreferenceActivity2FromMoreScreen.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Reads the asset named TnC line by line and ends each line, including the last, with '\n'. It
     * returns the StringBuilder itself as the CharSequence, and returns an empty string on
     * IOException.
     */
    private static CharSequence getTermsText(Activity activity) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(activity.getAssets().open("TnC")));

            String line;
            StringBuilder result = new StringBuilder();

            while ((line = bufferedReader.readLine()) != null) {
                result.append(line).append('\n');
            }
            return result;
        } catch (IOException e) {
            return "";
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}

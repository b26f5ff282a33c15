/*
 * Re-arms the app's daily schedules when this broadcast arrives. It first registers a headset-plug
 * listener that only logs. It then re-arms the reminder alarm from the saved hour and minute,
 * today if that time is still ahead and otherwise tomorrow. Next it keeps the daily preference
 * reset going: if BrFor12AmAlarmClearSP already ran today, that receiver is scheduled for shortly
 * after the next midnight, and otherwise it is run at once. Finally it writes 0 to the DailyAlarm
 * runOnce value.
 */
package selvitia.com.swarajkriyaapp.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import util.AppLog;

public class OnRestartClass extends BroadcastReceiver
{
    int hour, minute = 0;
    /**
     * A new instance is created and assigned on every receipt.
     */
    public HeadsetReceiver headsetReceiver;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //*********************************************** DETECT HEADPHONE
        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // It is registered on the application context because a manifest receiver's own
            // context may not register receivers.
            context.getApplicationContext().registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            context.getApplicationContext().registerReceiver(headsetReceiver, filter);
        }


        //ALARM

        //GET SAVED ALARM TIME SHARE PREFERENCE DATA
        SharedPreferences sharedPreferences = context.getSharedPreferences("AlarmSetTime", Context.MODE_PRIVATE);
        // These are the same preference keys NotificationForFormFillAlarm reads, defaulting to 0
        // when unset.
        hour = sharedPreferences.getInt("hr", 0);
        minute = sharedPreferences.getInt("min", 0);

        // Nothing is scheduled when both the saved hour and the saved minute are zero (no reminder).
        if (hour != 0 || minute != 0)
        {
            // Only hour and minute are set, so the seconds carry over from the current time.
            Calendar calendarAR = Calendar.getInstance(Locale.US);

            calendarAR.set(Calendar.HOUR_OF_DAY, hour);
            calendarAR.set(Calendar.MINUTE, minute);

            Date alarmTime = calendarAR.getTime();
            AppLog.log("TimeTRYDemo", "NextDay alarmTime " + alarmTime);

            // If the time is still ahead today, it is used as is. For example, at 06:00 with a
            // saved 07:30 the alarm goes at 07:30 today, while at 08:00 it goes at 07:30 tomorrow.
            if (Calendar.getInstance(Locale.US).getTimeInMillis() < calendarAR.getTimeInMillis())
            {
                calendarAR.getTimeInMillis();
                AppLog.log("AlarmActWeek", "AUTO RESTART@@@ this Day alarm" + calendarAR.getTime());
                // code for this day

                Intent notificationIntentAR = new Intent(context, NotificationForFormFillAlarm.class);
                PendingIntent broadcastAR;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    // Request code 634 matches NotificationForFormFillAlarm, so this replaces any
                    // reminder already pending instead of adding a second one.
                    broadcastAR = PendingIntent.getBroadcast(context, 634, notificationIntentAR, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }
                else
                {
                    broadcastAR = PendingIntent.getBroadcast(context, 634, notificationIntentAR, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                AlarmManager alarmManagerAR = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    alarmManagerAR.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTime(), broadcastAR);
                }
                else
                {
                    alarmManagerAR.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTime(), broadcastAR);
                }
            }
            else
            {
                //AUTOMATICALLY SET NEXT DAY ALARM
                Calendar calendarTmrw = Calendar.getInstance(Locale.US);
                // The day is added before setting the time, as in NotificationForFormFillAlarm.
                calendarTmrw.add(Calendar.DAY_OF_YEAR, 1);

                calendarTmrw.set(Calendar.HOUR_OF_DAY, hour);
                calendarTmrw.set(Calendar.MINUTE, minute);

                Date nextDayAlarmTime = calendarTmrw.getTime();
                AppLog.log("AlarmActWeek", "AUTO RESTART@@@ Next day's alarm" + calendarTmrw.getTime());

                Intent notificationIntentAR = new Intent(context, NotificationForFormFillAlarm.class);
                PendingIntent broadcastAR;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    broadcastAR = PendingIntent.getBroadcast(context, 634, notificationIntentAR, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }
                else
                {
                    broadcastAR = PendingIntent.getBroadcast(context, 634, notificationIntentAR, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                AlarmManager alarmManagerAR = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    alarmManagerAR.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextDayAlarmTime.getTime(), broadcastAR);
                }
                else
                {
                    alarmManagerAR.setExact(AlarmManager.RTC_WAKEUP, nextDayAlarmTime.getTime(), broadcastAR);
                }
            }
        }


        // This defaults to an empty string when the clear has never run, which never equals today
        // and so leads to the immediate clear below.
        String savedClearDate = context.getSharedPreferences("MORE_DATA_DETAILS", Context.MODE_PRIVATE)
                .getString("SPClearDate", "");
        Calendar calendarClear = Calendar.getInstance(Locale.US);
        int month = calendarClear.get(Calendar.MONTH) + 1;

        String currentDateTime = calendarClear.get(Calendar.DAY_OF_MONTH) + "-" + month;

        // A match means the preferences were already cleared today. For example, if today is 5-3
        // and "5-3" is saved, the next clear is scheduled for 00:03:40 on 6-3.
        if (savedClearDate.trim().equals(currentDateTime.trim()))
        {
            calendarClear = Calendar.getInstance(Locale.US);
            //For next day alarm
            calendarClear.add(Calendar.DAY_OF_YEAR, 1);

            calendarClear.set(Calendar.HOUR_OF_DAY, 0); //00
            calendarClear.set(Calendar.MINUTE, 3);
            calendarClear.set(Calendar.SECOND, 40);

            long clearTimeMillis = calendarClear.getTimeInMillis();

            AppLog.log("12amClearSPAlarm", "As all SP are cleared next day alarm " + calendarClear.getTime());


            Intent notificationClear = new Intent(context, BrFor12AmAlarmClearSP.class);
            PendingIntent broadcastClear;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                broadcastClear = PendingIntent.getBroadcast(context, 2145, notificationClear, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                broadcastClear = PendingIntent.getBroadcast(context, 2145, notificationClear, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager alarmManagerClear = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 2145 keeps this separate from the reminder alarm. `set` is inexact, so
            // the system may deliver it later than 00:03:40.
            alarmManagerClear.set(AlarmManager.RTC_WAKEUP, clearTimeMillis, broadcastClear);
        }
        else
        {
            AppLog.log("12amClearSPAlarm", "As all SP are NOT cleared next day alarm ELSE");
            // This explicit broadcast runs the clear right away, which also stores today's date.
            // This branch schedules no alarm itself.
            context.sendBroadcast(new Intent(context, BrFor12AmAlarmClearSP.class));
        }

        calendarClear = Calendar.getInstance(Locale.US);
        calendarClear.add(Calendar.DAY_OF_YEAR, 1);

        calendarClear.set(Calendar.HOUR_OF_DAY, 9); //9
        calendarClear.set(Calendar.MINUTE, 1);
        calendarClear.set(Calendar.SECOND, 10);

        long mornNextdayCalEnd = calendarClear.getTimeInMillis();

        calendarClear = Calendar.getInstance(Locale.US);
        calendarClear.add(Calendar.DAY_OF_YEAR, 1);

        calendarClear.set(Calendar.HOUR_OF_DAY, 0); //0
        calendarClear.set(Calendar.MINUTE, 2);
        calendarClear.set(Calendar.SECOND, 10);


        // Reset the daily run flag
        SharedPreferences.Editor dailyAlarmEditor =
                context.getSharedPreferences("DailyAlarm", Context.MODE_PRIVATE).edit();
        // This runs on every receipt, whichever branch was taken above.
        dailyAlarmEditor.putLong("runOnce", 0);
        dailyAlarmEditor.apply();
    }

    //*********************************************** DETECT HEADPHONE
    public class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check if data has the state of the headset in it?
            AppLog.log("MediaPlayerHandsFree", "MusicIntentReceiver called....");

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG))
            {
                // The extra is 0 for unplugged and 1 for plugged. When it is missing, the -1
                // default falls through to the default case.
                int state = intent.getIntExtra("state", -1);
                AppLog.log("MediaPlayerHandsFree", "state = " + state);
                switch (state)
                {
                    case 0:
                        // headset is unplugged
                        AppLog.log("MediaPlayerHandsFree", "Headset is unplugged");
                        break;
                    case 1:
                        // headset plugged in
                        AppLog.log("MediaPlayerHandsFree", "Headset is plugged");
                        break;
                    default:
                        AppLog.log("MediaPlayerHandsFree", "I have no idea what the headset state is");
                }
            }
        }
    }
}

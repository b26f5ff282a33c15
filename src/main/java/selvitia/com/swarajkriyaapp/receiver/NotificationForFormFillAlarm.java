/*
 * Fires the daily practice reminder. Each time it runs it reads the saved hour and minute, re-arms
 * a one-shot exact alarm for the same time tomorrow that targets this receiver, and then posts a
 * notification that opens MainActivity. The PendingIntent uses request code 634, the same code
 * OnRestartClass uses, so an alarm set from either place replaces the other rather than adding a
 * second one.
 */
package selvitia.com.swarajkriyaapp.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import builders.NotificationBuilderHelper;
import channels.NotificationChannelHelper;
import selvitia.com.swarajkriyaapp.ui.MainActivity;
import util.AppLog;
import app.support.AppIcons;

public class NotificationForFormFillAlarm extends BroadcastReceiver
{
    /**
     * Only minute has an explicit initializer, but both fields default to 0 and are overwritten
     * from preferences on each receipt.
     */
    int hour, minute = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AlarmSetTime", Context.MODE_PRIVATE);
        // If nothing has been saved, both values are 0, which gives 00:00 tomorrow.
        hour = sharedPreferences.getInt("hr", 0);
        minute = sharedPreferences.getInt("min", 0);

        //AUTOMATICALLY SET NEXT DAY ALARM
        Calendar calendarTmrw = Calendar.getInstance(Locale.US);
        // The day is added first and then hour and minute are set, so an alarm firing at 07:30:02
        // on the 10th re-arms for 07:30:02 on the 11th, because seconds and milliseconds are
        // carried over from now.
        calendarTmrw.add(Calendar.DAY_OF_YEAR, 1);

        calendarTmrw.set(Calendar.HOUR_OF_DAY, hour);
        calendarTmrw.set(Calendar.MINUTE, minute);

        Date nextDayAlarmTime = calendarTmrw.getTime();
        AppLog.log("TimeTRYDemo", "NextDay alarmTime " + nextDayAlarmTime);

        Intent notificationIntent = new Intent(context, NotificationForFormFillAlarm.class);
        PendingIntent broadcast;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // The same class and request code give the same PendingIntent, and FLAG_UPDATE_CURRENT
            // reuses it, so the new alarm replaces any pending one. Android 12 and later require
            // an explicit mutability flag.
            broadcast = PendingIntent.getBroadcast(context, 634, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
        {
            broadcast = PendingIntent.getBroadcast(context, 634, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Exact alarms are one-shot, so this re-arming is what makes the reminder repeat each
            // day. The AllowWhileIdle variant also fires during Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextDayAlarmTime.getTime(), broadcast);
        }
        else
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextDayAlarmTime.getTime(), broadcast);
        }


        //NOTIFICATION
        Intent myIntentNotification = new Intent(context, MainActivity.class);
        PendingIntent myPendingIntentNotification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // This request code differs from the alarm's, so the notification's tap intent does
            // not collide with the alarm's broadcast intent.
            myPendingIntentNotification = PendingIntent.getActivity(context,
                    31232,
                    myIntentNotification,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
        else
        {
            myPendingIntentNotification = PendingIntent.getActivity(context,
                    31232,
                    myIntentNotification,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        Notification.Builder mBuilder;
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = "swarajkriya_notify_21082020";// The id of the channel.
            CharSequence name = "SwaRaj Selvitia Notifications";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Creating a channel that already exists leaves its importance unchanged, so doing it
            // on every fire is harmless.
            NotificationChannel mChannel = NotificationChannelHelper.create(NOTIFICATION_CHANNEL_ID, name, importance);
            if (mNotifyMgr != null)
            {
                mNotifyMgr.createNotificationChannel(mChannel);
            }

            mBuilder = NotificationBuilderHelper.create(context, NOTIFICATION_CHANNEL_ID);
        }
        else
        {
            // Before Android O there are no channels, so the builder takes only the context.
            mBuilder = new Notification.Builder(context);
        }

        mBuilder.setContentTitle("Reminder");
        mBuilder.setContentText("Time to do SwarajSelvitia");

        mBuilder.setSmallIcon(AppIcons.smallIcon)
                .setContentIntent(myPendingIntentNotification);
        mBuilder.setAutoCancel(true);
        // The first value is the delay before vibrating and the second is how long it vibrates,
        // both in milliseconds.
        long[] vibrationPattern = {1000, 1000};
        mBuilder.setVibrate(vibrationPattern);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(notificationSound);

        // The fixed id means a newer reminder replaces one that is still showing instead of
        // stacking.
        if (mNotifyMgr != null)
            mNotifyMgr.notify(6942, mBuilder.build());
    }

}

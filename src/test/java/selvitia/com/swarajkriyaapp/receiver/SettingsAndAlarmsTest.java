/*
 * Covers the two settings screens (setting and cancelling the daily reminder, terms, feedback
 * mail, back navigation), the reminder receiver, boot-time re-arming with the midnight clear, and
 * push messages. Each test writes the preferences the code reads (AlarmSetTime for the reminder,
 * DailyAlarm for the clear) before it triggers a screen, a receiver or a broadcast. It then checks
 * results through Robolectric's shadows. Alarms are found by their PendingIntent's request code,
 * and assertDaily checks the single alarm under a code for its receiver and clock time. idle
 * drains the main looper so queued dialogs and broadcasts run before anything is asserted.
 */
package selvitia.com.swarajkriyaapp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.support.ViewIds;
import selvitia.com.swarajkriyaapp.AppTest;
import selvitia.com.swarajkriyaapp.services.MyFirebaseMessagingService;
import selvitia.com.swarajkriyaapp.ui.MainActivity;
import selvitia.com.swarajkriyaapp.ui.MoreDataPage;
import selvitia.com.swarajkriyaapp.ui.PreferenceActivity;
import selvitia.com.swarajkriyaapp.ui.PreferenceActivity2FromMoreScreen;

public class SettingsAndAlarmsTest extends AppTest {

    /**
     * Filters every scheduled alarm by its PendingIntent's request code; an empty result means
     * nothing is set under that code.
     */
    private static List<ScheduledAlarm> alarms(int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) found.add(alarm);
        }
        return found;
    }

    /** The one alarm under requestCode: aimed at receiver, due at hour:minute(:second) tomorrow or next. */
    private static void assertDaily(int requestCode, Class<?> receiver, int hour, int minute, int second, boolean tomorrow) {
        List<ScheduledAlarm> found = alarms(requestCode);
        // Exactly one alarm must exist, so a duplicate left by re-arming fails here.
        assertEquals(1, found.size());
        assertEquals(receiver.getName(), shadowOf(found.get(0).operation).getSavedIntent().getComponent().getClassName());
        long at = found.get(0).getTriggerAtMs();
        long now = System.currentTimeMillis();
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(at);
        Calendar next = Calendar.getInstance();
        // next is now plus one day; with tomorrow set, the due day must be that day, e.g. day 101
        // when today is day 100.
        next.add(Calendar.DAY_OF_YEAR, 1);
        if (tomorrow) assertEquals(next.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        else assertTrue(at > now - 60000 && at <= now + 24 * 3600 * 1000L);
        // Hour and minute are compared as one unpadded string, e.g. "21:5", so a failure shows
        // both.
        assertEquals(hour + ":" + minute, due.get(Calendar.HOUR_OF_DAY) + ":" + due.get(Calendar.MINUTE));
        // A negative second skips the seconds check.
        if (second >= 0) assertEquals(second, due.get(Calendar.SECOND));
    }

    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void saveReminder(int hr, int min, String time) {
        // commit writes synchronously, so the receiver or screen reads the values at once.
        prefs("AlarmSetTime").edit().putInt("hr", hr).putInt("min", min).putString("time", time).commit();
    }

    private static Notification assertPosted(int id, String channel, String title, String text) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by id; the checks cover the channel, the title and text extras, and that a tap
        // opens MainActivity.
        Notification posted = shadowOf(manager).getNotification(id);
        assertEquals(channel, posted.getChannelId());
        assertEquals(title, posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        return posted;
    }

    /**
     * Depth-first search of the dialog's views; the first TimePicker found is returned, or null if
     * there is none.
     */
    private static TimePicker findPicker(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker picker = findPicker(((ViewGroup) view).getChildAt(i));
                if (picker != null) return picker;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsFromHomeSetsAndCancelsTheReminderAndShowsTheTerms() {
        logIn();
        saveReminder(7, 30, "7:30 AM");
        PreferenceActivity2FromMoreScreen screen = Robolectric.buildActivity(PreferenceActivity2FromMoreScreen.class,
                new Intent(context(), PreferenceActivity2FromMoreScreen.class)).setup().get();
        TextView label = screen.findViewById(ViewIds.alarmTimeText);
        // The label is the stored time string followed by ", Everyday".
        assertEquals("7:30 AM, Everyday", label.getText().toString());

        screen.findViewById(ViewIds.setAlarmLayout).performClick();
        // Drains the looper so the picker dialog is showing before it is looked up.
        idle();
        AlertDialog pickerDialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = findPicker(pickerDialog.getWindow().getDecorView());
        picker.setHour(21);
        picker.setMinute(5);
        pickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // 21:05 may fall today or tomorrow depending on when the test runs, so only the one-day
        // window is checked.
        assertDaily(634, NotificationForFormFillAlarm.class, 21, 5, -1, false);
        assertEquals(21, prefs("AlarmSetTime").getInt("hr", 0));
        assertEquals(5, prefs("AlarmSetTime").getInt("min", 0));
        // The label is rebuilt in 12-hour form: 21:05 becomes "9:05 PM".
        assertEquals("9:05 PM, Everyday", label.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set at "));

        // Cancel removes the alarm, resets hr to 0 and leaves the label as "Everyday" alone.
        screen.findViewById(ViewIds.cancelAlarmLayout).performClick();
        assertTrue(alarms(634).isEmpty());
        assertEquals(0, prefs("AlarmSetTime").getInt("hr", -1));
        assertEquals("Everyday", label.getText().toString());
        assertEquals("Reminder has cancelled!", ShadowToast.getTextOfLatestToast());

        screen.findViewById(ViewIds.termsLayout).performClick();
        TextView terms = ShadowDialog.getLatestDialog().findViewById(ViewIds.termsText);
        assertTrue(terms.getText().toString().startsWith("Terms and conditions\n"));

        // Back starts MainActivity and finishes this screen.
        screen.findViewById(ViewIds.backLayout).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsFromMoreShowsTheUserAndOpensTheFeedbackMail() {
        logIn();
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class,
                new Intent(context(), PreferenceActivity.class)).setup().get();
        assertEquals("Asha Rao", ((TextView) screen.findViewById(ViewIds.userNameText)).getText().toString());
        // Only the ending is checked, so any prefix before the version number passes.
        assertTrue(((TextView) screen.findViewById(ViewIds.versionText)).getText().toString().endsWith("Version no - 3.6"));
        assertEquals("Everyday", ((TextView) screen.findViewById(ViewIds.alarmTimeText)).getText().toString());

        screen.findViewById(ViewIds.feedbackLayout).performClick();
        // The feedback click starts a chooser; the mail intent is carried in its EXTRA_INTENT.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@organization.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Back from this screen goes to More rather than home.
        screen.onBackPressed();
        assertEquals(MoreDataPage.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderPostsItsNotificationAndReArmsForTomorrow() {
        saveReminder(7, 30, "7:30 AM");
        // The receiver is called directly, not through a broadcast; it posts the reminder and
        // re-arms the saved 7:30 for tomorrow.
        new NotificationForFormFillAlarm().onReceive(context(), new Intent(context(), NotificationForFormFillAlarm.class));

        assertPosted(6942, "swarajkriya_notify_21082020", "Reminder", "Time to do SwarajSelvitia");
        assertDaily(634, NotificationForFormFillAlarm.class, 7, 30, -1, true);
    }

    @Test
    public void bootReArmsTheReminderAndSendsTheClearUntilItHasRunToday() {
        saveReminder(7, 30, "7:30 AM");
        // The first boot runs with both DailyAlarm keys present.
        prefs("DailyAlarm").edit().putLong("runOnce", 657).putLong("runOnceAlarm", 5487).commit();

        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertDaily(634, NotificationForFormFillAlarm.class, 7, 30, -1, false);
        // On this boot no clear alarm is scheduled; the clear runs at once, stores today as
        // day-month with a one-based month (e.g. "5-3"), and drops runOnceAlarm.
        assertTrue(alarms(2145).isEmpty());
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "-" + (today.get(Calendar.MONTH) + 1),
                prefs("MORE_DATA_DETAILS").getString("SPClearDate", ""));
        assertFalse(prefs("DailyAlarm").contains("runOnceAlarm"));

        // Cleared today: the next boot schedules the clear for 00:03:40 instead of sending it
        prefs("DailyAlarm").edit().putLong("runOnce", 657).commit();
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Now the clear is scheduled for 00:03:40 the next day, and runOnce is reset to 0.
        assertDaily(2145, BrFor12AmAlarmClearSP.class, 0, 3, 40, true);
        assertEquals(0, prefs("DailyAlarm").getLong("runOnce", -1));

        // A reminder on the hour is re-armed too
        saveReminder(7, 0, "7:00 AM");
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Minute 0 must still produce an alarm at 7:00.
        assertDaily(634, NotificationForFormFillAlarm.class, 7, 0, -1, false);
    }

    @Test
    public void pushMessagePostsItsNotificationAndNewTokenIsStored() {
        // Sent as Google Play services sends a high-priority message to the manifest's receiver
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context().getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "sender").putExtra("google.message_id", "0:1")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Practice").putExtra("gcm.n.body", "Join today"));
        // The receiver queues the message and starts the messaging service, which takes it from there
        Intent[] started = new Intent[1];
        // Drains started services until one with the messaging event action appears; any others
        // are discarded.
        idleUntil(() -> {
            Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && "com.google.firebase.MESSAGING_EVENT".equals(next.getAction())) started[0] = next;
            return started[0] != null;
        });
        // The service is built with that intent and its start command runs, so it processes the
        // queued message.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, started[0]).create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(manager).getNotification(75555) != null);

        Notification posted = assertPosted(75555, "swarajkriya_notify_16071984", "Practice", "Join today");
        // The notification colour must match the app's notification colour resource.
        assertEquals(context().getColor(app.support.AppColors.notificationColor), posted.color);
        // A data message: its title under "msg", its text under "body"
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("msg", "Reminder").addData("body", "Sit at 7").build());
        assertPosted(75555, "swarajkriya_notify_16071984", "Reminder", "Sit at 7");

        service.onNewToken("token-1");
        // The new token is stored under "token" in FCM_TOKENS.
        assertEquals("token-1", prefs("FCM_TOKENS").getString("token", ""));
    }
}

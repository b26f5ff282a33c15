/*
 * Receives push messages from Firebase Cloud Messaging, turns each one into a system notification,
 * and stores refreshed registration tokens. onMessageReceived picks a body and title from the data
 * map or from the notification part. It passes them through showMessage to sendNotification, which
 * builds and posts the notification. Every post uses one fixed notification id, so a new message
 * replaces the one still shown. Tokens are written under the key "token" in the private
 * preferences file "FCM_TOKENS".
 */
package selvitia.com.swarajkriyaapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import selvitia.com.swarajkriyaapp.ui.MainActivity;

import app.support.AppColors;
import app.support.AppIcons;
import app.support.IconResources;

import channels.NotificationChannelHelper;

import builders.NotificationBuilderHelper;

import setup.ChannelSetupHelper;

import util.AppLog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getName();

    private void showMessage(String body, String title) {
        sendNotification(body, title);
    }

    private void sendNotification(String body, String title) {

        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity in the task, so a tap
        // returns to it instead of stacking further screens on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int notificationColor = ContextCompat.getColor(this, AppColors.notificationColor);

        // The fixed request code with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent whose intent is updated in place. Android 12 (S) and later require an
        // explicit mutability flag, so FLAG_IMMUTABLE is added only there.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 7414, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                AppIcons.largeIcon);

        Notification.Builder mBuilder;

        // Android 8 (O) and later drop notifications that have no channel, so the channel is
        // registered before posting. Registering the same id again does not reset an existing
        // channel's importance. The builder is then created with that same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = NotificationChannelHelper.create("swarajkriya_notify_16071984", "SwaRaj Selvitia Notifications", NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            ChannelSetupHelper.setup();
            mBuilder = NotificationBuilderHelper.create(getApplicationContext(), "swarajkriya_notify_16071984");


        } else {
            // Before O there are no channels, and only the context-only constructor is available.
            mBuilder = new Notification.Builder(getApplicationContext());

        }
        // Appending "" turns a null title into the text "null" instead of passing null on.
        mBuilder.setContentTitle(title + "");
        mBuilder.setContentText(body);
        mBuilder.setAutoCancel(true);
        mBuilder.setLargeIcon(icon);
        // On O and later the channel's settings decide sound and lights, so these calls take
        // effect only on older releases.
        mBuilder.setSound(alarmSound);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setLights(Color.BLACK, 500, 500);
        mBuilder.setColor(notificationColor);
        mBuilder.setSmallIcon(IconResources.smallIcon);


        if (notificationManager != null) {

            // The constant id means each call replaces the previous notification from this service
            // instead of adding another.
            notificationManager.notify(75555, mBuilder.build());
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        AppLog.debug(TAG, "From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppLog.debug(TAG, "Message data payload: " + remoteMessage.getData());


            // With a data payload the notification has to be built here,
            // so the texts are extracted from the map under the keys "body" and "msg".
            String bodyText = remoteMessage.getData().get("body") + "";
            // get returns null for a missing key, and + "" turns it into the text "null". For
            // example, a map holding only body=Hi gives the title "null".
            String title = remoteMessage.getData().get("msg") + "";


            // When a notification part arrives as well, its body, not its title, replaces the
            // title taken from "msg".
            if (remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getBody() + "";
            }

            showMessage(bodyText + "", "" + title);
        } else if (remoteMessage.getNotification() != null) {



            // If we have notification data, then we can simply show it.

            AppLog.debug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Notification-only messages use the notification's own body and title. If neither a
            // data map nor a notification part is present, nothing is shown.
            showMessage(remoteMessage.getNotification().getBody() + "", remoteMessage.getNotification().getTitle() + "");


        }


    }

    @Override
    public void onNewToken(String token) {
        AppLog.debug(TAG, "Refreshed token received");


        //saving the token on shared preferences
        SharedPreferences.Editor editor = getSharedPreferences("FCM_TOKENS", Context.MODE_PRIVATE).edit();
        // Each refresh overwrites the single stored token.
        editor.putString("token", token + "");
        // apply writes to disk asynchronously, while the new value is visible in memory at once.
        editor.apply();

        super.onNewToken(token);
    }
}

/*
 * Returns a new builder bound to channelId; nothing else is set on it.
 */
package builders;

import android.app.Notification;
import android.content.Context;

/** Builds notifications on a channel (Android 8 and later only). */
public class NotificationBuilderHelper {

    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}

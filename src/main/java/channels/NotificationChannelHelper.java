/*
 * Returns a new channel from id, name and importance; it is not registered with any manager here.
 */
package channels;

import android.app.NotificationChannel;

/** Builds notification channels (Android 8 and later only). */
public class NotificationChannelHelper {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

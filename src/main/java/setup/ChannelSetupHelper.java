/*
 * setup has an empty body, so calling it any number of times changes nothing.
 */
package setup;

/** Called after the notification channel is created; there is nothing more to set up. */
public class ChannelSetupHelper {

    public static void setup() {
    }
}

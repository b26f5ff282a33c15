/*
 * Walks the launch and login screens against the stub server. MainStart and the splash screen
 * route by the stored session. LoginActivity is checked for success, a wrong password, a
 * deactivated account, empty fields and an unreachable server. Activities are built with
 * Robolectric, clicks are real view clicks, and waits go through idleUntil because the login reply
 * comes back on the main looper. The success test also checks the special meditation list and
 * images that login preloads into app storage.
 */
package selvitia.com.swarajkriyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.support.SessionPrefs;
import app.support.StringIds;
import app.support.TrackingPrefs;
import app.support.ViewIds;
import network.fetch.SpecialMeditationLoader;
import selvitia.com.swarajkriyaapp.ui.LoginActivity;
import selvitia.com.swarajkriyaapp.ui.MainActivity;
import selvitia.com.swarajkriyaapp.ui.WelcomeActivity;

public class LaunchAndLoginTest extends AppTest {

    private static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the last one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Opens the login screen as MainStart does, fills the fields (null keeps the prefill) and taps Login. */
    private static LoginActivity logInWith(String id, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a null id, both fields keep what the screen prefilled.
        if (id != null) {
            ((EditText) login.findViewById(ViewIds.usernameInput)).setText(id);
            ((EditText) login.findViewById(ViewIds.passwordInput)).setText(password);
        }
        login.findViewById(ViewIds.loginButton).performClick();
        return login;
    }

    @Test
    public void startRoutesByTheSessionFlag() {
        Activity start = Robolectric.buildActivity(MainStart.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(start));
        // With no session the start screen opens login and finishes itself.
        assertTrue(start.isFinishing());

        logIn();
        assertEquals(MainActivity.class.getName(), next(Robolectric.buildActivity(MainStart.class).setup().get()));
    }

    @Test
    public void splashRoutesAfterFourSecondsAndHoldsTheKeys() {
        new TrackingPrefs(context()).setOfflineDataSynced(true);
        long created = SystemClock.uptimeMillis();
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Creating the splash clears the offline-synced flag set just before.
        assertFalse(new TrackingPrefs(context()).isOfflineDataSynced());
        // Back is consumed while the splash waits.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Idles to 3999 ms after creation: if setup took 30 ms, it idles 3969 ms, one short of the
        // four-second delay, so nothing has started yet; the next 1 ms triggers the route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 3999 - SystemClock.uptimeMillis()));
        assertNull(next(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(LoginActivity.class.getName(), next(splash));

        logIn();
        splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(MainActivity.class.getName(), next(splash));

        // An inactive account routes to login even though the session is still stored.
        new SessionPrefs(context()).markAccountInactive();
        splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(LoginActivity.class.getName(), next(splash));
    }

    @Test
    public void successSavesTheSessionOpensMainAndPreloadsSpecialMeditations() throws Exception {
        LoginActivity login = logInWith("1001", "pass1");
        Intent[] started = new Intent[1];
        // Saved inside the lambda because getNextStartedActivity consumes the intent it returns.
        idleUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("1001", started[0].getStringExtra("uniqueId"));
        TrackingPrefs tracking = new TrackingPrefs(context());
        assertEquals("yes", tracking.getSessionLogin());
        assertEquals("1001", tracking.getUniqueId());
        assertEquals("Asha Rao", tracking.getFullUserName());
        assertTrue(new SessionPrefs(context()).isLoggedIn());

        SharedPreferences special = context().getSharedPreferences("SPECIAL_DATA", Context.MODE_PRIVATE);
        File images = new File(context().getFilesDir(), "SwarajSelvitiaFilesN");
        String[] names = {"morning_calm.png", "deep_rest.png", "evening_peace.png"};
        // Login preloads three special meditations; the wait ends once the count is stored and
        // every image file has bytes.
        idleUntil(() -> special.getInt("totalCount", 0) == 3
                && java.util.Arrays.stream(names).allMatch(n -> new File(images, n).length() > 0));
        assertEquals("Deep Rest", special.getString("Name2", null));
        // Entries are numbered from 1; path2 is the stub's base URL followed by the provider path
        // of the second item.
        assertEquals(server.baseUrl() + "app.provider.example/api/special/deep_rest.mp3", special.getString("path2", null));
        assertEquals("3", special.getString("size2", null));
        assertEquals(3, images.list().length);
        // The session prefs must not keep the password.
        assertFalse(context().getSharedPreferences("SESSION_TRACKING", 0).contains("password"));

        // A later fetch that can't reach the server keeps the list already stored
        System.setProperty("app.server", "http://127.0.0.1:1/");
        new SpecialMeditationLoader().execute().get();
        assertEquals(3, special.getInt("totalCount", 0));
    }

    @Test
    public void wrongPasswordFromThePrefilledFieldsShowsLoginFailed() {
        // Prefills user 1001 with a wrong password; logInWith(null, null) then submits those
        // prefilled values.
        new SessionPrefs(context()).saveLogin("Asha Rao", "1001", "wrong");
        LoginActivity login = logInWith(null, null);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context().getString(StringIds.loginFailed), ShadowToast.getTextOfLatestToast());
        // A failed login starts no activity.
        assertNull(next(login));
    }

    @Test
    public void deactivatedAccountDialogOkMarksTheAccountInactive() {
        // Stub user 1003 logs in as a deactivated account, which brings up an AlertDialog.
        logInWith("1003", "pass3");
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context().getString(StringIds.accountDeactivated),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new SessionPrefs(context()).isAccountActive());
    }

    @Test
    public void emptyFieldsAreFlaggedAndNothingIsSent() {
        // A lone space counts as an empty username, and each field gets its own error text.
        LoginActivity login = logInWith(" ", "");
        assertEquals("Enter Username", ((EditText) login.findViewById(ViewIds.usernameInput)).getError().toString());
        assertEquals("Enter Password.", ((EditText) login.findViewById(ViewIds.passwordInput)).getError().toString());
        // No dialog appears, which is how the test sees that no request was made.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noReplyShowsTheConnectionToast() {
        // With the stub stopped the call fails, and login shows the connection toast in place of
        // any reply.
        server.stop();
        logInWith("1001", "pass1");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to fetch the data.\nPlease check your internet connection!", ShadowToast.getTextOfLatestToast());
    }
}

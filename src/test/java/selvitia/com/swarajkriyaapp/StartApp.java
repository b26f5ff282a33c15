/*
 * Runs the app on the host against the stub server, whose base URL reaches the app through the
 * app.server system property. The launcher activity is built first. Each pass of the loop prints
 * the current screen's class and shown text, then builds whichever activity that screen asked to
 * start, and stops when a screen starts nothing. The property is cleared and the server stopped in
 * finally, even when a screen fails to build.
 */
package selvitia.com.swarajkriyaapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The start command (README: mvn -B test -Dtest=StartApp): the host's part only. Starts the stub
 * server, points the app at it, launches the launcher activity under Robolectric and follows the
 * screens the app opens, printing each one and its visible text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        // Set before the first activity is built and left set until finally, so every screen in
        // the chain sees the same address.
        System.setProperty("app.server", server.baseUrl());
        try {
            Activity screen = Robolectric.buildActivity(MainStart.class).setup().get();
            while (true) {
                StringBuilder text = new StringBuilder();
                visibleText(screen.getWindow().getDecorView(), text);
                System.out.println("Screen: " + screen.getClass().getSimpleName() + text);
                // Robolectric launches nothing for real; this takes the start request the screen
                // recorded, and null ends the chain.
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                // The next screen is built with the recorded intent itself, so it receives the
                // extras its predecessor put in.
                screen = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            System.clearProperty("app.server");
            server.stop();
        }
    }

    private static void visibleText(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so one check prunes the
        // whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field prints its hint instead, e.g. an empty input with hint "Email" adds
            // "Email"; a null hint is caught below.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                out.append("\n  ").append(text);
            }
        }
        // Checked apart from the TextView case, so a view that is both is still walked; children
        // print depth-first in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

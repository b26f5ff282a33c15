package selvitia.com.swarajkriyaapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.support.LayoutIds;
import app.support.SessionPrefs;
import app.support.TrackingPrefs;
import app.support.ViewIds;

/**
 * Splash screen. After 4 seconds it opens login or the main screen, depending on the session.
 */
public class WelcomeActivity extends AppCompatActivity {

	private SessionPrefs session;

	private TextView splashText;

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityWelcome);

		splashText = (TextView) findViewById(ViewIds.splashText);

		// Set the session prefs
		session = new SessionPrefs(getApplicationContext());
		TrackingPrefs trackingPrefs = new TrackingPrefs(this);
		// Cleared on every app start, before any routing happens.
		trackingPrefs.setOfflineDataSynced(false);

		handler.postDelayed(new Runnable() {

			/*
			 * Showing splash screen with a timer. This will be useful when you
			 * want to show case your app logo / company
			 */

			@Override
			public void run() {
				// This method will be executed once the timer is over
				// Start your app main activity
				Intent i;
				// A logged-in user whose account is not active is sent to login, the same as a
				// logged-out user.
				if (!session.isLoggedIn()) {
					// The user is still not logged in
					i = new Intent(WelcomeActivity.this, LoginActivity.class);
				} else if (session.isAccountActive()) {
					// Go to the main screen
					i = new Intent(WelcomeActivity.this, MainActivity.class);
				} else {
					// Account not active, back to login
					i = new Intent(WelcomeActivity.this, LoginActivity.class);
				}
				startActivity(i);

				// close this activity
				finish();
			}
		}, 4000L); // splash screen delay in milliseconds
	}

	@Override
	protected void onDestroy() {
		// A destroyed splash (e.g. on rotation) must not open the next screen as well.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Back, menu and search are consumed so the user cannot leave the splash screen before the
	 * timer opens the next one.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// implement whatever you want in response to these keys
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return false;
	}
}

/*
 * Signs a user in. onCreate prefills the username and password fields from SessionPrefs and asks
 * Firebase Messaging for a registration token, which it writes to the FCM_TOKENS preferences under
 * "token". A tap on the button runs attemptLogin, which validates the trimmed fields, shows a
 * blocking progress dialog and posts the credentials with device and app version details through a
 * Retrofit call whose body arrives as a raw String. The "result" field of the JSON reply picks the
 * outcome: "success" starts SpecialMeditationLoader, stores the session and hands off to
 * MainActivity through openMainScreen, while other values show a dialog or a toast. attemptLogin
 * writes the username, password and serverUsername fields, and openMainScreen reads them later, so
 * that order of calls matters.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import selvitia.com.swarajkriyaapp.Utility;
import selvitia.com.swarajkriyaapp.network.ApiService;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import app.support.AppColors;
import app.support.AsyncTaskUtils;
import app.support.LayoutIds;
import app.support.SessionPrefs;
import app.support.StringIds;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import network.fetch.SpecialMeditationLoader;

import util.AppLog;
import app.network.ServerConfig;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

	private TrackingPrefs trackingPrefs;
	private EditText usernameField, passwordField;

	/**
	 * attemptLogin fills username and password from the trimmed input. The token callback in
	 * onCreate sets fcmToken asynchronously, so it stays null until that callback succeeds, and
	 * the debug log in attemptLogin shows that.
	 */
	private String username, password, fcmToken;

	/**
	 * The server receives this value only when reading the installed package's versionName throws;
	 * otherwise attemptLogin overwrites it before each request.
	 */
	private String appVersion = "3.6";

	private SessionPrefs sessionManager;

	/**
	 * Set from the "username" field of a successful login reply, before openMainScreen reads it.
	 */
	private String serverUsername;


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View view) {
		// The login button is the only view that onCreate registers with this listener, so every
		// click here starts a login attempt.
		attemptLogin();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FirebaseApp.initializeApp(this);

		setContentView(LayoutIds.activityLogin);
		trackingPrefs = new TrackingPrefs(LoginActivity.this);

		Utility.setStatusBarColor(AppColors.statusBar, this, true);

		sessionManager = new SessionPrefs(getApplicationContext());

		Typeface myFont = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");

		usernameField = (EditText) findViewById(ViewIds.usernameInput);
		passwordField = (EditText) findViewById(ViewIds.passwordInput);

		usernameField.setTypeface(myFont);
		passwordField.setTypeface(myFont);

		Button loginBtn = (Button) findViewById(ViewIds.loginButton);
		loginBtn.setTypeface(myFont);
		loginBtn.setOnClickListener(this);


		// Prefills the form with the credentials that the success branch of attemptLogin stored
		// through saveLogin.
		usernameField.setText(sessionManager.getEmail());
		passwordField.setText(sessionManager.getPassword());

		FirebaseApp.initializeApp(this);
		// The token request completes asynchronously, so a login attempt can run before fcmToken
		// is set.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							AppLog.warn("OTP_Activity", "Fetching FCM registration token failed " + task.getException());
							return;
						}

						try {
							fcmToken = task.getResult();
							SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences("FCM_TOKENS", Context.MODE_PRIVATE).edit();
							// Concatenating with "" stores the text "null" rather than a null
							// value if the result is null.
							sharedPreferencesEditor.putString("token", "" + fcmToken);
							sharedPreferencesEditor.apply();

						} catch (NullPointerException nullPointerException) {
							nullPointerException.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}

	private void attemptLogin() {
		try {
			// Read on every attempt so the request carries the installed versionName; if the read
			// throws, appVersion keeps its previous value.
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		AppLog.debug("Device Token Id", "MainStart " + fcmToken);

		username = usernameField.getText().toString().trim();
		password = passwordField.getText().toString().trim();

		// validateCredentials marks each empty field with an error and returns false, and no
		// request is sent; for example, a username of "  " trims to "" and fails.
		boolean valid = validateCredentials(username, password);

		if (!valid) {
			return;
		}

		// Not cancelable, so the user cannot submit again while the call is in flight; both
		// callbacks dismiss it first.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Please Wait...");
		progressDialog.setProgressStyle(-2);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// ScalarsConverterFactory delivers the body as a plain String, which the code below parses
		// by hand with JSONObject.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ServerConfig.url("https://app.service.example/api/"))
				.addConverterFactory(ScalarsConverterFactory.create())
				.build();

		ApiService serverInterface = retrofit.create(ApiService.class);
		// Besides the credentials, the request carries the OS release, the app version, the
		// literal "Android", the device model and the manufacturer, in the order the ApiService
		// method declares them.
		Call<String> serverCall = serverInterface.loginUser(username, password, Build.VERSION.RELEASE, appVersion, "Android", Build.MODEL, Build.MANUFACTURER);

		serverCall.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				progressDialog.dismiss();
				AppLog.debug("UserNameFromServ", "response.trim() " + ((response.body() != null) ? response.body().toString().trim() : "null"));

				try {
					// Retrofit leaves body() null for non-2xx responses, and this case is reported
					// with the same connectivity message as a network failure.
					if (response.body() == null) {
						Toast.makeText(LoginActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
						return;
					}

					JSONObject jsonObjectResponse = new JSONObject(response.body().toString());
					// A reply without a non-null "result" key falls through: the dialog is already
					// dismissed and no message is shown.
					if (jsonObjectResponse.has("result") && (!jsonObjectResponse.isNull("result"))) {


						String result = jsonObjectResponse.getString("result");

						// Each comparison trims the result first, so " success " also matches.
						if (result.trim().equals("deactivated")) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
							alertDialogBuilder.setMessage(getString(StringIds.accountDeactivated));
							alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The account is marked inactive only when the user presses
									// OK, and the login screen stays open.
									sessionManager.markAccountInactive();
								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

						} else if (result.trim().equals("success")) {

							// The loader starts through AsyncTaskUtils before the session is saved
							// and the screen changes.
							AsyncTaskUtils.execute(new SpecialMeditationLoader());

							// getString throws JSONException if "username" is absent; the catch
							// below then shows the connectivity toast and no session is saved.
							serverUsername = jsonObjectResponse.getString("username");

							sessionManager.saveLogin(serverUsername, username, password);
							openMainScreen();

						} else if (result.trim().equals("failure")) {
							Toast.makeText(LoginActivity.this, LoginActivity.this.getString(StringIds.loginFailed), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoginActivity.this, LoginActivity.this.getString(StringIds.loginFailed), Toast.LENGTH_SHORT).show();
						}

					}

				} catch (JSONException e) {
					// Malformed JSON in a non-null body gets the same message as a network
					// failure.
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				// onFailure covers I/O errors and cancellation; the dialog is dismissed before the
				// toast so the screen can be used again.
				progressDialog.dismiss();
				Toast.makeText(LoginActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void openMainScreen() {
		// Relies on username, password and serverUsername having been set by the success branch of
		// attemptLogin.
		trackingPrefs.saveSession("yes", username, password, serverUsername);

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// MainActivity receives the entered username as "uniqueId", not the name the server
		// returned.
		intent.putExtra("uniqueId", username);
		startActivity(intent);
		// Finishing removes the login screen from the back stack, so Back from MainActivity does
		// not return here.
		finish();
	}


	/**
	 * Both checks run even when the first one fails, so both fields can show errors at once.
	 * Callers pass already trimmed text, so whitespace-only input counts as empty.
	 */
	public boolean validateCredentials(String username, String password) {

		int usernameLength = username.length();
		int passwordLength = password.length();

		boolean valid = true;

		if (usernameLength <= 0) {
			valid = false;
			usernameField.setError("Enter Username");
		}

		if (passwordLength <= 0) {
			valid = false;
			passwordField.setError("Enter Password.");
		}

		return valid;
	}

}

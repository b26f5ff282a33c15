/*
 * Collects free-text feedback and sends it with UploadFeedbackTask, reporting the outcome in a
 * toast through FeedbackListener. The "fromWhat" extra read in onCreate sets origin, and both the
 * back key and the back layout use origin to pick which screen to reopen before finishing.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import selvitia.com.swarajkriyaapp.interfaces.AsyncTaskCompleteListener;

import app.support.AsyncTaskUtils;
import app.support.LayoutIds;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import network.fetch.UploadFeedbackTask;

import util.ApiException;

public class SubmitFeedback extends AppCompatActivity {

	Button submitButton;
	EditText feedbackInput;
	TextView headerText;
	String feedbackText = "";
	String userId;
	RelativeLayout backLayout;
	Typeface regularFont;
	Typeface boldFont;

	// for where this activity is called from
	int origin = 0;

	@Override
	public void onBackPressed() {
		// Default back handling runs first; then the screen chosen by origin is opened without a
		// transition and this one finished.
		super.onBackPressed();
		// To simulate back button function
		if (origin == 1) {
			Intent in = new Intent(this, PreferenceActivity2FromMoreScreen.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(in);
			finish();
		} else if (origin == 0) {
			Intent in = new Intent(this, PreferenceActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(in);
			finish();
		} else if (origin == 2) {
			Intent in = new Intent(this, MoreDataPage.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(in);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activitySubmitFeedback);

		regularFont = Typeface.createFromAsset(getAssets(),
				"open-sans.regular.ttf");
		boldFont = Typeface.createFromAsset(getAssets(),
				"open-sans.bold.ttf");
		submitButton = (Button) findViewById(ViewIds.submitButton);
		feedbackInput = (EditText) findViewById(ViewIds.feedbackInput);
		headerText = (TextView) findViewById(ViewIds.headerText);
		backLayout = (RelativeLayout) findViewById(ViewIds.backLayout);

		if (getIntent() != null) {
			// Maps "act2SuccessfullLogin" to 1, "act1MoreActivity" to 0 and
			// "CalledFromMoreScreenAct" to 2, reading the extra again for each comparison.
			if (getIntent().getExtras().getString("fromWhat")
					.equals("act2SuccessfullLogin")) {
				origin = 1;
			} else if (getIntent().getExtras().getString("fromWhat")
					.equals("act1MoreActivity")) {
				origin = 0;
			} else if (getIntent().getExtras().getString("fromWhat")
					.equals("CalledFromMoreScreenAct")) {
				origin = 2;
			}
		}

		// Same origin-based navigation as onBackPressed, without the default back handling.
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// To simulate back button function
				if (origin == 1) {
					Intent in = new Intent(SubmitFeedback.this, PreferenceActivity2FromMoreScreen.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(in);
					finish();
				} else if (origin == 0) {
					Intent in = new Intent(SubmitFeedback.this, PreferenceActivity.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(in);
					finish();
				} else if (origin == 2) {
					Intent in = new Intent(SubmitFeedback.this, MoreDataPage.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(in);
					finish();
				}
			}
		});

		submitButton.setTypeface(regularFont);
		feedbackInput.setTypeface(regularFont);
		headerText.setTypeface(boldFont);

		userId = new TrackingPrefs(this).getUniqueId();

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input sends nothing; otherwise the field is cleared as soon as the upload
				// is started, and the task receives the text captured here.
				feedbackText = feedbackInput.getText().toString();

				if (!feedbackText.isEmpty()) {

					feedbackInput.setText("");

					UploadFeedbackTask task = new UploadFeedbackTask(
							SubmitFeedback.this, new FeedbackListener(),
							feedbackText);

					AsyncTaskUtils.execute(task);

				}

			}
		});

	}

	/**
	 * Callbacks from UploadFeedbackTask: only onError and onResult act, each showing a short toast
	 * with the error's message or the result string.
	 */
	private class FeedbackListener implements AsyncTaskCompleteListener {

		@Override
		public void onStart() {
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onError(ApiException error) {
			Toast.makeText(SubmitFeedback.this, error.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResult(Object result) {
			// Get message from result and show it
			String message = (String) result;
			showMessage(message);
		}

		public void showMessage(String message) {
			// Show the message
			Toast.makeText(SubmitFeedback.this, message, Toast.LENGTH_SHORT)
					.show();
		}
	}

}

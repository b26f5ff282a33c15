package selvitia.com.swarajkriyaapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a YouTube channel page in a WebView created in code, so no layout file is used.
 */
public class ViewResourcesYouTube extends AppCompatActivity {

	WebView webView;

	/**
	 * Back always goes to MoreDataPage and does not step through the WebView's page history.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent in = new Intent(this, MoreDataPage.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(in);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);

		// Enable Javascript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Force links and redirects to open in the WebView instead of in a
		// browser
		final ViewResourcesYouTube activity = this;
		// Load errors are shown as a toast with the WebView's error description.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}
		});

		// load the channel page in the WebView
		webView.loadUrl("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");

		// show the WebView as the content
		setContentView(webView);
	}
}

/*
 * Shows the current month's review counts (SKL, interruptions and energization) and lets the user
 * post a text message for the leader to the server. onCreate builds the views and the shared
 * Volley queue. When a network is available, a background task enqueues two POST requests, and
 * their callbacks fill the count views and cache values in the "REVIEW_THIS_MONTH_DATA"
 * preferences. Offline, the counts come from DatabaseHelper instead. The fetch and send methods
 * use requestQueue, prefsEditor and uniqueId, which are only set in onCreate, so those methods
 * must not run before it.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import util.AppLog;
import com.android.volley.toolbox.StringRequest;
import app.offline.storage.DatabaseHelper;
import app.support.AsyncTaskUtils;
import app.support.LayoutIds;
import app.support.NetworkUtils;
import app.support.StringIds;
import app.support.TrackingPrefs;
import app.support.ViewIds;
import selvitia.com.swarajkriyaapp.Utility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import app.network.ServerConfig;

public class ReviewActivity extends AppCompatActivity {

    /**
     * uniqueId comes from TrackingPrefs in onCreate and is sent with every request. message is
     * copied from the input when the send button is clicked, then read back when the send request
     * builds its body.
     */
    private String monthlyResponse = "", uniqueId, message = "", pendingText = "";
    private TextView sklView, interruptionView, energizationView;
    /**
     * Editor for the review preferences, created in onCreate. The response callbacks write the
     * fetched counts through it so they outlive the screen.
     */
    private SharedPreferences.Editor prefsEditor;
    private EditText messageInput;
    private Typeface typeface;
    /** One queue for all of this screen's requests, stopped when the screen is destroyed. */
    private RequestQueue requestQueue;

    /**
     * Posts the user id plus the current month and year, then fills the SKL and energization views
     * from the reply. Volley delivers this listener on the main thread, which is why it can touch
     * views directly.
     */
    public void fetchMonthlyData() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConfig.url("https://app.example/api/fixed_final_monthly.php"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                monthlyResponse = response;

                AppLog.debug("ResultOfAudioFetch", "Review  " + monthlyResponse);

                // Response format: skl1_skl2_energization. The two underscores added make sure
                // there are three fields: a missing or blank one stays empty, so an empty response
                // or one of just underscores leaves all three empty and shows the no-data text.
                String[] fields = (monthlyResponse + "__").split("_", -1);

                // Worked example: a reply of "12_5_7" becomes "12_5_7__", which splits to
                // ["12","5","7","",""], giving skl1 "12", skl2 "5" and energization "7". An empty
                // reply becomes "__", which splits to three empty strings.
                String skl1 = fields[0], skl2 = fields[1], energization = fields[2];

                AppLog.debug("ResultOfReviewFetch", "skl1 = " + skl1 + " skl2 = " + skl2 + " energization " + energization);

                sklView = (TextView) findViewById(ViewIds.SKL_VIEW);
                energizationView = (TextView) findViewById(ViewIds.ENERGIZATION_VIEW);

                // Only a non-empty value is cached under "monthlySKL1". An empty one shows the
                // no-data text and leaves any earlier cached value unchanged.
                if(! skl1.isEmpty()) {
                    prefsEditor.putString("monthlySKL1", "" + skl1);
                    prefsEditor.apply();

                    sklView.setText(skl1 + " Times");
                }

                else
                    sklView.setText(getString(StringIds.NO_DATA));

                // Same rule as for SKL: only a non-empty value overwrites "monthlyEnergization".
                if(! energization.isEmpty()) {
                    prefsEditor.putString("monthlyEnergization", "" + energization);
                    prefsEditor.apply();

                    energizationView.setText(energization + " Times");
                }

                else
                    energizationView.setText(getString(StringIds.NO_DATA));
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ReviewActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("uniqueId", uniqueId);

                params.put("month", Utility.getCurrentMonthName());
                params.put("year", Utility.getCurrentYear());

                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Posts only the user id. The whole reply body is taken as the interruption count, with no
     * parsing.
     */
    public void fetchInterruptionCount() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConfig.url("https://app.example/api/fetch_interruption.php"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.debug("ReviewMissedDays", "interruption  COUNT " + response);
                interruptionView.setText(response + " Times");

                // An empty reply replaces the text set just above with the no-data string. For
                // example, "3" shows "3 Times".
                if (! response.isEmpty())
                    interruptionView.setText(response + " Times");

                else
                    interruptionView.setText(getString(StringIds.NO_DATA));

                // Unlike the monthly fields, this value is cached even when it is empty, so an
                // empty reply overwrites the stored count with "".
                prefsEditor.putString("monthlyInterruption", "" + response);
                prefsEditor.apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ReviewActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("uniqueId", uniqueId);

                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Posts the user id and the message text, and shows the server's reply body as a toast. The
     * text comes from the message field at the moment Volley builds the body, so it reflects the
     * latest send click.
     */
    public void sendMessageToLeader() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConfig.url("https://app.example/api/insert_message_to_leader.php"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.debug("primaryKey", "pk test response " + response);

                Toast.makeText(ReviewActivity.this, response, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ReviewActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uniqueId", uniqueId);
                params.put("message", message);

                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent = new Intent(ReviewActivity.this, MoreDataPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.REVIEW);
        // The queue must exist before FetchReviewTask starts further down, because both fetch
        // methods add to it.
        requestQueue = Volley.newRequestQueue(this);

        DatabaseHelper databaseHelper = new DatabaseHelper();

        typeface = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");

        TrackingPrefs trackingPrefs = new TrackingPrefs(this);

        uniqueId = trackingPrefs.getUniqueId();

        // The displayed month is the full English name of the current month, for example "March".
        Calendar calendar = Calendar.getInstance(Locale.US);
        String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);

        AppLog.debug("MonthName", "" + monthName);

        SharedPreferences sharedPreferences = getSharedPreferences("REVIEW_THIS_MONTH_DATA", Context.MODE_PRIVATE);
        prefsEditor = sharedPreferences.edit();
        // The new editor has no pending changes yet. It is kept so the response callbacks can
        // write to it later.
        prefsEditor.apply();

        Button sendButton = (Button) findViewById(ViewIds.SEND_BUTTON);
        RelativeLayout moreLayout = (RelativeLayout) findViewById(ViewIds.MORE_LAYOUT);
        TextView headerText = (TextView) findViewById(ViewIds.HEADER_TEXT);
        TextView monthText = (TextView) findViewById(ViewIds.MONTH_TEXT);
        TextView labelOne = (TextView) findViewById(ViewIds.LABEL_ONE);
        TextView labelTwo = (TextView) findViewById(ViewIds.LABEL_TWO);
        TextView labelThree = (TextView) findViewById(ViewIds.LABEL_THREE);
        TextView labelFour = (TextView) findViewById(ViewIds.LABEL_FOUR);
        TextView labelFive = (TextView) findViewById(ViewIds.LABEL_FIVE);
        TextView labelSix = (TextView) findViewById(ViewIds.LABEL_SIX);

        sklView = (TextView) findViewById(ViewIds.SKL_VIEW);
        interruptionView = (TextView) findViewById(ViewIds.INTERRUPTION_VIEW);
        energizationView = (TextView) findViewById(ViewIds.ENERGIZATION_VIEW);
        messageInput = (EditText) findViewById(ViewIds.MESSAGE_INPUT);

        monthText.setText("" + monthName);

        headerText.setTypeface(boldTypeface);
        monthText.setTypeface(typeface);
        sklView.setTypeface(typeface);
        interruptionView.setTypeface(typeface);
        energizationView.setTypeface(typeface);
        labelOne.setTypeface(typeface);
        labelTwo.setTypeface(typeface);
        labelThree.setTypeface(typeface);
        labelFour.setTypeface(typeface);
        labelFive.setTypeface(typeface);
        labelSix.setTypeface(typeface);
        messageInput.setTypeface(typeface);
        sendButton.setTypeface(typeface);

        // Online, nothing cached is shown. The count views keep their layout text until each
        // response arrives and sets them.
        if (NetworkUtils.isNetworkAvailable(this)) {

            FetchReviewTask fetchReviewTask = new FetchReviewTask();
            AsyncTaskUtils.execute(fetchReviewTask);
        }

        else {
            // These cached values are only defaults. The database tokens below replace the SKL and
            // energization values.
            String sklOne = sharedPreferences.getString("monthlySKL1", "");
            String sklTwo = sharedPreferences.getString("monthlySKL2", "");
            String energization = sharedPreferences.getString("monthlyEnergization", "");
            String missedDays = sharedPreferences.getString("monthlyMissedDays", "");
            String interruption = sharedPreferences.getString("monthlyInterruption", "");

            // Offline: read the locally stored review data instead
            String reviewData = databaseHelper.getReviewData();

            // The database string uses the same skl1_skl2_energization layout as the server reply.
            // StringTokenizer treats consecutive underscores as a single separator and never
            // yields empty fields.
            StringTokenizer stringTokenizer = new StringTokenizer(reviewData, "_");

            if (stringTokenizer.hasMoreTokens()) {
                sklOne = stringTokenizer.nextToken();
                sklTwo = stringTokenizer.nextToken();
                energization = stringTokenizer.nextToken();
            }

            // The interruption view is filled only from the database count. The cached
            // "monthlyInterruption" value read above is not used for it.
            String interruptionCount = databaseHelper.getInterruptionCount();

            if(! sklOne.isEmpty())
                sklView.setText(sklOne + " Times");

            else
                sklView.setText(getString(StringIds.NO_DATA));

            if(! energization.isEmpty())
                energizationView.setText(energization + " Times");

            else
                energizationView.setText(getString(StringIds.NO_DATA));

            if(! interruptionCount.isEmpty())
                interruptionView.setText(interruptionCount + " Times");

            else
                interruptionView.setText(getString(StringIds.NO_DATA));
        }

        // Tapping this layout does the same thing as back: it opens MoreDataPage without animation
        // and closes this screen.
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReviewActivity.this, MoreDataPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is copied into the field first because sendMessageToLeader reads
                // message rather than the input view.
                message = messageInput.getText().toString();

                if(NetworkUtils.isNetworkAvailable(ReviewActivity.this)) {
                    // An empty message is ignored without feedback. Clearing the input afterwards
                    // does not change what is sent, since the text was already copied.
                    if (! message.isEmpty()){
                        SendMessageTask sendMessageTask = new SendMessageTask();
                        AsyncTaskUtils.execute(sendMessageTask);

                        messageInput.setText("");
                    }
                }

                else {
                    // Offline, the app shows an alert dialog built from the ALERT layout and keeps
                    // the typed text in the input. The OK button only dismisses the dialog.
                    final Dialog dialog=new Dialog(ReviewActivity.this);
                    dialog.setContentView(LayoutIds.ALERT);
                    dialog.setTitle("Alert");

                    TextView alertMessage = (TextView) dialog.findViewById(ViewIds.ALERT_MESSAGE);
                    alertMessage.setTypeface(typeface);
                    alertMessage.setText("Please check the internet.");

                    Button okButton = (Button) dialog.findViewById(ViewIds.ALERT_OK_BUTTON);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });
    }

    /**
     * doInBackground only enqueues the two requests and returns at once. Volley's own threads do
     * the network work, and results arrive through the listeners, not through onPostExecute.
     */
    class FetchReviewTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            fetchMonthlyData();
            fetchInterruptionCount();

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Enqueues the message request off the main thread. Like FetchReviewTask, it finishes before
     * the request completes, and the reply is shown by the Volley listener.
     */
    class SendMessageTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            sendMessageToLeader();

            return null;
        }
    }
}

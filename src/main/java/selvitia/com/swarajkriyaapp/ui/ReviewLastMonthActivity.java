/*
 * Shows the name of the month before the current one, with five counts read from the server or
 * from local storage. When a network is available, onCreate starts a background task that enqueues
 * three Retrofit requests. Their callbacks fill the views and cache the values in the
 * REVIEW_LAST_MONTH_DATA preferences. Without a network, onCreate fills the views at once from
 * those preferences and the local database. Each count shows as "N Times" or as the no-data
 * string. The back layout and the back key both open MoreDataPage with no animation and finish
 * this screen.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

import util.AppLog;
import app.offline.storage.DatabaseHelper;
import app.support.AsyncTaskUtils;
import app.support.LayoutIds;
import app.support.NetworkUtils;
import app.support.StringIds;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import selvitia.com.swarajkriyaapp.network.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import app.network.ServerConfig;

/**
 * Holds the five value views as fields because the network callbacks set them after onCreate has
 * returned.
 */
public class ReviewLastMonthActivity extends AppCompatActivity {
    private TextView skl1View;
    private TextView skl2View;
    private TextView interruptionView;
    private TextView missedDaysView;
    private TextView energizationView;
    /**
     * Raw body of the review request, kept as text in the form skl1_skl2_energization.
     */
    private String reviewData = "";
    private String missedDaysData = "";
    private String userKey;
    private String lastFetchedData = "";
    /**
     * One editor shared by all three callbacks. Each callback commits right after its own puts, so
     * no write waits on another request.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * doInBackground only enqueues the three calls, and enqueue returns at once. The responses
     * come later on the main thread through Retrofit's Android callback executor, so the callbacks
     * may touch views. The three requests can finish in any order, but each one writes to its own
     * views and keys.
     */
    class MonthlyFetchTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            fetchReviewData();
            fetchMissedDays();
            fetchInterruptionCount();
            return null;
        }

        /**
         * Runs as soon as the three calls are enqueued, before any response arrives, so it cannot
         * rely on fetched data.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(LayoutIds.ACTIVITY_REVIEW_LAST_MONTH);
        DatabaseHelper databaseHelper = new DatabaseHelper();
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");
        // The offline branch below reads this same preferences file back.
        SharedPreferences sharedPreferences = getSharedPreferences("REVIEW_LAST_MONTH_DATA", Context.MODE_PRIVATE);
        // Kept in a field so that the response callbacks can write the fetched values into the
        // same preferences file.
        this.prefsEditor = sharedPreferences.edit();
        this.prefsEditor.apply();
        // The same id goes with each of the three requests.
        this.userKey = new TrackingPrefs(this).getUniqueId();
        Calendar calendar = Calendar.getInstance(Locale.US);
        // This steps back one month and rolls the year when needed.
        // In January it yields "December" of the year before.
        calendar.add(Calendar.MONTH, -1);
        // With Locale.US the name is in English. Run on 15 March, this gives "February".
        String monthName = new SimpleDateFormat("MMMM", Locale.US).format(calendar.getTime());
        AppLog.log("MonthName", "" + monthName);
        RelativeLayout backLayout = (RelativeLayout) findViewById(ViewIds.BACK_LAYOUT);
        TextView monthNameView = (TextView) findViewById(ViewIds.MONTH_NAME);
        TextView headerTitle = (TextView) findViewById(ViewIds.HEADER_TITLE);
        this.skl1View = (TextView) findViewById(ViewIds.SKL1_VIEW);
        this.skl2View = (TextView) findViewById(ViewIds.SKL2_VIEW);
        this.interruptionView = (TextView) findViewById(ViewIds.INTERRUPTION_VIEW);
        this.missedDaysView = (TextView) findViewById(ViewIds.MISSED_DAYS_VIEW);
        this.energizationView = (TextView) findViewById(ViewIds.ENERGIZATION_VIEW);
        TextView labelOne = (TextView) findViewById(ViewIds.LABEL_ONE);
        TextView labelTwo = (TextView) findViewById(ViewIds.LABEL_TWO);
        TextView labelThree = (TextView) findViewById(ViewIds.LABEL_THREE);
        TextView labelFour = (TextView) findViewById(ViewIds.LABEL_FOUR);
        TextView labelFive = (TextView) findViewById(ViewIds.LABEL_FIVE);
        TextView labelSix = (TextView) findViewById(ViewIds.LABEL_SIX);
        monthNameView.setText("" + monthName);
        headerTitle.setTypeface(boldTypeface);
        monthNameView.setTypeface(regularTypeface);
        this.skl1View.setTypeface(regularTypeface);
        this.skl2View.setTypeface(regularTypeface);
        this.interruptionView.setTypeface(regularTypeface);
        this.missedDaysView.setTypeface(regularTypeface);
        this.energizationView.setTypeface(regularTypeface);
        labelOne.setTypeface(regularTypeface);
        labelThree.setTypeface(regularTypeface);
        labelFour.setTypeface(regularTypeface);
        labelFive.setTypeface(regularTypeface);
        labelTwo.setTypeface(regularTypeface);
        labelSix.setTypeface(regularTypeface);
        // The choice between network and cache is made once, in onCreate. The screen does not
        // switch if connectivity changes while it is open.
        if (NetworkUtils.isNetworkAvailable(this)) {
            AsyncTaskUtils.execute(new MonthlyFetchTask());
        } else {
            // Offline: fall back to cached preferences, overridden by locally stored data
            // The preference values are only defaults. A non-empty row from the local database
            // replaces all three.
            String skl1 = sharedPreferences.getString("monthlySKL1", "");
            String skl2 = sharedPreferences.getString("monthlySKL2", "");
            String energization = sharedPreferences.getString("monthlyEnergization", "");
            // For example, "5_3_2" gives skl1 "5", skl2 "3" and energization "2". An empty string
            // yields no tokens, so the preference values stand. A non-empty result needs at least
            // three non-empty fields, because StringTokenizer skips empty ones.
            String lastMonthSkills = databaseHelper.getLastMonthSkills();
            // Format: skl1_skl2_energization
            StringTokenizer stringTokenizer = new StringTokenizer(lastMonthSkills, "_");
            if (stringTokenizer.hasMoreTokens()) {
                skl1 = stringTokenizer.nextToken();
                skl2 = stringTokenizer.nextToken();
                energization = stringTokenizer.nextToken();
            }
            // In this branch, interruption and missed days come from the database alone, not from
            // the preferences. Both results must be non-null for the isEmpty checks below.
            String lastMonthInterruptionCount = databaseHelper.getLastMonthInterruptionCount();
            String lastMonthMissedDays = databaseHelper.getLastMonthMissedDays();
            // The same rule holds for every view: a null or empty value shows the no-data string,
            // and any other value shows with " Times" appended.
            if (skl1 == null || skl1.isEmpty()) {
                this.skl1View.setText(getString(StringIds.NO_DATA));
            } else {
                this.skl1View.setText(skl1 + " Times");
            }
            if (skl2 == null || skl2.isEmpty()) {
                this.skl2View.setText(getString(StringIds.NO_DATA));
            } else {
                this.skl2View.setText(skl2 + " Times");
            }
            if (energization == null || energization.isEmpty()) {
                this.energizationView.setText(getString(StringIds.NO_DATA));
            } else {
                this.energizationView.setText(energization + " Times");
            }
            if (lastMonthInterruptionCount.isEmpty()) {
                this.interruptionView.setText(getString(StringIds.NO_DATA));
            } else {
                this.interruptionView.setText(lastMonthInterruptionCount + " Times");
            }
            if (lastMonthMissedDays.isEmpty()) {
                this.missedDaysView.setText(getString(StringIds.NO_DATA));
            } else {
                this.missedDaysView.setText(lastMonthMissedDays + " Times");
            }
        }
        // Does the same as onBackPressed, for the on-screen back area.
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ReviewLastMonthActivity.this, MoreDataPage.class);
                // Going back to MoreDataPage has no transition. finish() keeps this screen off
                // the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ReviewLastMonthActivity.this.startActivity(intent);
                ReviewLastMonthActivity.this.finish();
            }
        });
    }

    /**
     * super.onBackPressed runs the default back handling first. Then MoreDataPage starts with no
     * animation, as from the back layout.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MoreDataPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a new Retrofit client on each call. The scalars converter hands back the body as a
     * plain String, which this screen splits into three counts.
     */
    public void fetchReviewData() {
        new Retrofit.Builder().baseUrl(ServerConfig.url("https://app.example/api/")).addConverterFactory(ScalarsConverterFactory.create()).build().create(ApiService.class).reviewFetchLastMonth(this.userKey).enqueue(new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body for a response that is not successful. The null check
                // below then leaves all three fields empty.
                ReviewLastMonthActivity.this.reviewData = response.body();
                AppLog.log("ResultOfAudioFetch", "Review  " + ReviewLastMonthActivity.this.reviewData);
                String skl1 = "";
                String skl2 = "";
                String energization = "";
                if (ReviewLastMonthActivity.this.reviewData != null) {
                    // The two underscores added make sure there are three fields. A missing or
                    // blank field stays empty and shows no-data.
                    String[] fields = (ReviewLastMonthActivity.this.reviewData + "__").split("_", -1);
                    skl1 = fields[0];
                    skl2 = fields[1];
                    energization = fields[2];
                }
                AppLog.log("ResultOfReviewFetch", "skl1 = " + skl1 + " skl2 = " + skl2 + " energization " + energization);
                ReviewLastMonthActivity.this.skl1View = (TextView) ReviewLastMonthActivity.this.findViewById(ViewIds.SKL1_VIEW);
                ReviewLastMonthActivity.this.skl2View = (TextView) ReviewLastMonthActivity.this.findViewById(ViewIds.SKL2_VIEW);
                ReviewLastMonthActivity.this.energizationView = (TextView) ReviewLastMonthActivity.this.findViewById(ViewIds.ENERGIZATION_VIEW);
                if (skl1.isEmpty()) {
                    ReviewLastMonthActivity.this.skl1View.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    // Only non-empty values are cached. An empty field leaves the earlier cached
                    // value in place for the offline branch.
                    ReviewLastMonthActivity.this.prefsEditor.putString("monthlySKL1", "" + skl1);
                    ReviewLastMonthActivity.this.prefsEditor.commit();
                    ReviewLastMonthActivity.this.skl1View.setText(skl1 + " Times");
                }
                if (skl2.isEmpty()) {
                    ReviewLastMonthActivity.this.skl2View.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    ReviewLastMonthActivity.this.prefsEditor.putString("monthlySKL2", "" + skl2);
                    ReviewLastMonthActivity.this.prefsEditor.commit();
                    ReviewLastMonthActivity.this.skl2View.setText(skl2 + " Times");
                }
                if (energization.isEmpty()) {
                    ReviewLastMonthActivity.this.energizationView.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    ReviewLastMonthActivity.this.prefsEditor.putString("monthlyEnergization", "" + energization);
                    ReviewLastMonthActivity.this.prefsEditor.commit();
                    ReviewLastMonthActivity.this.energizationView.setText(energization + " Times");
                }
            }

            // Each of the three requests reports its own failure, so one dropped connection can
            // raise up to three toasts.
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(ReviewLastMonthActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The body is shown as is, with no parsing, as the number of missed days.
     */
    public void fetchMissedDays() {
        new Retrofit.Builder().baseUrl(ServerConfig.url("https://app.example/api/")).addConverterFactory(ScalarsConverterFactory.create()).build().create(ApiService.class).fetchLastMonthMissedDays(this.userKey).enqueue(new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) {
                ReviewLastMonthActivity.this.missedDaysData = response.body();
                AppLog.log("ReviewMissedDays", "ReviewMissedDays  " + ReviewLastMonthActivity.this.missedDaysData);
                if (ReviewLastMonthActivity.this.missedDaysData == null || ReviewLastMonthActivity.this.missedDaysData.isEmpty()) {
                    ReviewLastMonthActivity.this.missedDaysView.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    ReviewLastMonthActivity.this.missedDaysView.setText(ReviewLastMonthActivity.this.missedDaysData + " Times");
                }
                // The cache write happens whatever the body is. Concatenating a null body with ""
                // stores the text "null".
                ReviewLastMonthActivity.this.prefsEditor.putString("monthlyMissedDays", "" + ReviewLastMonthActivity.this.missedDaysData);
                ReviewLastMonthActivity.this.prefsEditor.commit();
            }

            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(ReviewLastMonthActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Follows the same pattern as fetchMissedDays, but keeps the body in a local variable instead
     * of a field.
     */
    public void fetchInterruptionCount() {
        new Retrofit.Builder().baseUrl(ServerConfig.url("https://app.example/api/")).addConverterFactory(ScalarsConverterFactory.create()).build().create(ApiService.class).fetchLastMonthInterruption(this.userKey).enqueue(new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) {
                String interruptionCount = response.body();
                AppLog.log("ReviewMissedDays", "interruption  COUNT " + interruptionCount);
                if (interruptionCount == null || interruptionCount.isEmpty()) {
                    ReviewLastMonthActivity.this.interruptionView.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    ReviewLastMonthActivity.this.interruptionView.setText(interruptionCount + " Times");
                }
                // As with missed days, this writes even an empty or null body. A null body becomes
                // the text "null".
                ReviewLastMonthActivity.this.prefsEditor.putString("monthlyInterruption", "" + interruptionCount);
                ReviewLastMonthActivity.this.prefsEditor.commit();
            }

            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(ReviewLastMonthActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

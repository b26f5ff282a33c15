package selvitia.com.swarajkriyaapp.ui;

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
 * Shows last month's practice counts. Online it requests three values from the server and caches
 * some of them in preferences. Offline it reads them back from preferences and the local database.
 */
public class ReviewLastMonthActivity extends AppCompatActivity {
    private TextView skl1View;
    private TextView skl2View;
    private TextView interruptionView;
    private TextView missedDaysView;
    private TextView energizationView;
    private String reviewData = "";
    private String missedDaysData = "";
    private String userKey;
    private String lastFetchedData = "";
    private SharedPreferences.Editor prefsEditor;

    /**
     * This only starts the three requests. Each enqueue returns at once and its callback later
     * runs on the main thread. So doInBackground finishes before any data arrives, and
     * onPostExecute has nothing to show.
     */
    class MonthlyFetchTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objArr) {
            fetchReviewData();
            fetchMissedDays();
            fetchInterruptionCount();
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ACTIVITY_REVIEW_LAST_MONTH);
        DatabaseHelper databaseHelper = new DatabaseHelper();
        Typeface createFromAsset = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        Typeface createFromAsset2 = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");
        // Mode 0 is MODE_PRIVATE. The offline branch below reads this same preferences file back.
        SharedPreferences sharedPreferences = getSharedPreferences("REVIEW_LAST_MONTH_DATA", 0);
        this.prefsEditor = sharedPreferences.edit();
        this.prefsEditor.apply();
        this.userKey = new TrackingPrefs(this).getUniqueId();
        Calendar instance = Calendar.getInstance(Locale.US);
        // Field 2 is Calendar.MONTH, so this steps back one month and rolls the year when needed.
        // In January it yields "December" of the year before.
        instance.add(2, -1);
        // Locale.US keeps the month name in English whatever the device language is.
        String str = new SimpleDateFormat("MMMM", Locale.US).format(instance.getTime());
        AppLog.log("MonthName", "" + str);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(ViewIds.BACK_LAYOUT);
        TextView textView = (TextView) findViewById(ViewIds.MONTH_NAME);
        TextView textView2 = (TextView) findViewById(ViewIds.HEADER_TITLE);
        this.skl1View = (TextView) findViewById(ViewIds.SKL1_VIEW);
        this.skl2View = (TextView) findViewById(ViewIds.SKL2_VIEW);
        this.interruptionView = (TextView) findViewById(ViewIds.INTERRUPTION_VIEW);
        this.missedDaysView = (TextView) findViewById(ViewIds.MISSED_DAYS_VIEW);
        this.energizationView = (TextView) findViewById(ViewIds.ENERGIZATION_VIEW);
        TextView textView3 = (TextView) findViewById(ViewIds.LABEL_ONE);
        TextView textView4 = (TextView) findViewById(ViewIds.LABEL_TWO);
        TextView textView5 = (TextView) findViewById(ViewIds.LABEL_THREE);
        TextView textView6 = (TextView) findViewById(ViewIds.LABEL_FOUR);
        TextView textView7 = (TextView) findViewById(ViewIds.LABEL_FIVE);
        TextView textView8 = (TextView) findViewById(ViewIds.LABEL_SIX);
        textView.setText("" + str);
        textView2.setTypeface(createFromAsset2);
        textView.setTypeface(createFromAsset);
        this.skl1View.setTypeface(createFromAsset);
        this.skl2View.setTypeface(createFromAsset);
        this.interruptionView.setTypeface(createFromAsset);
        this.missedDaysView.setTypeface(createFromAsset);
        this.energizationView.setTypeface(createFromAsset);
        textView3.setTypeface(createFromAsset);
        textView5.setTypeface(createFromAsset);
        textView6.setTypeface(createFromAsset);
        textView7.setTypeface(createFromAsset);
        textView4.setTypeface(createFromAsset);
        textView8.setTypeface(createFromAsset);
        // Network availability is checked once, at creation. A connection lost afterwards shows up
        // only as the failure toasts.
        if (NetworkUtils.isNetworkAvailable(this)) {
            AsyncTaskUtils.execute(new MonthlyFetchTask());
        } else {
            // Offline: fall back to cached preferences, overridden by locally stored data
            String str2 = "";
            // The preference values are only defaults. A non-empty row from the local database
            // replaces all three.
            String string = sharedPreferences.getString("monthlySKL1", str2);
            String string2 = sharedPreferences.getString("monthlySKL2", str2);
            // The month label was already set above, so str is free to hold the energization count
            // from here on.
            str = sharedPreferences.getString("monthlyEnergization", str2);
            str2 = databaseHelper.getLastMonthSkills();
            // Format: skl1_skl2_energization
            StringTokenizer stringTokenizer2 = new StringTokenizer(str2, "_");
            // hasMoreTokens is false for an empty string, so an empty database result keeps the
            // preference values.
            if (stringTokenizer2.hasMoreTokens()) {
                string = stringTokenizer2.nextToken();
                string2 = stringTokenizer2.nextToken();
                str = stringTokenizer2.nextToken();
            }
            // Interruption and missed-day counts come only from the database here. The preference
            // keys written for them online are not read in this branch.
            String lastMonthInterruptionCount = databaseHelper.getLastMonthInterruptionCount();
            str2 = databaseHelper.getLastMonthMissedDays();
            if (string == null || string.isEmpty()) {
                this.skl1View.setText(getString(StringIds.NO_DATA));
            } else {
                this.skl1View.setText(string + " Times");
            }
            if (string2 == null || string2.isEmpty()) {
                this.skl2View.setText(getString(StringIds.NO_DATA));
            } else {
                this.skl2View.setText(string2 + " Times");
            }
            if (str == null || str.isEmpty()) {
                this.energizationView.setText(getString(StringIds.NO_DATA));
            } else {
                this.energizationView.setText(str + " Times");
            }
            if (lastMonthInterruptionCount.isEmpty()) {
                this.interruptionView.setText(getString(StringIds.NO_DATA));
            } else {
                this.interruptionView.setText(lastMonthInterruptionCount + " Times");
            }
            if (str2.isEmpty()) {
                this.missedDaysView.setText(getString(StringIds.NO_DATA));
            } else {
                this.missedDaysView.setText(str2 + " Times");
            }
        }
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ReviewLastMonthActivity.this, MoreDataPage.class);
                // 65536 is FLAG_ACTIVITY_NO_ANIMATION, so going back to MoreDataPage has no
                // transition. finish() keeps this screen off the back stack.
                intent.addFlags(65536);
                ReviewLastMonthActivity.this.startActivity(intent);
                ReviewLastMonthActivity.this.finish();
            }
        });
    }

    /**
     * Back always lands on a fresh MoreDataPage without animation, not on whatever screen was
     * beneath this one.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MoreDataPage.class);
        intent.addFlags(65536);
        startActivity(intent);
        finish();
    }

    /**
     * Expects a body of the form skl1_skl2_energization. Each field is cached only when non-empty,
     * so a blank field leaves the earlier cached value in place for offline use.
     */
    public void fetchReviewData() {
        ((ApiService) new Retrofit.Builder().baseUrl(ServerConfig.url("https://app.example/api/")).addConverterFactory(ScalarsConverterFactory.create()).build().create(ApiService.class)).reviewFetchLastMonth(this.userKey).enqueue(new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) {
                ReviewLastMonthActivity.this.reviewData = (String) response.body();
                AppLog.log("ResultOfAudioFetch", "Review  " + ReviewLastMonthActivity.this.reviewData);
                String str = "";
                String str2 = str;
                String str3 = str2;
                // A null body, as with an error status, leaves all three values empty, and each
                // view shows no-data.
                if (ReviewLastMonthActivity.this.reviewData != null) {
                    // The two underscores added make sure there are three fields. A missing or
                    // blank field stays empty and shows no-data.
                    String[] fields = (ReviewLastMonthActivity.this.reviewData + "__").split("_", -1);
                    str = fields[0];
                    str2 = fields[1];
                    str3 = fields[2];
                }
                AppLog.log("ResultOfReviewFetch", "skl1 = " + str + " skl2 = " + str2 + " energization " + str3);
                ReviewLastMonthActivity.this.skl1View = (TextView) ReviewLastMonthActivity.this.findViewById(ViewIds.SKL1_VIEW);
                ReviewLastMonthActivity.this.skl2View = (TextView) ReviewLastMonthActivity.this.findViewById(ViewIds.SKL2_VIEW);
                ReviewLastMonthActivity.this.energizationView = (TextView) ReviewLastMonthActivity.this.findViewById(ViewIds.ENERGIZATION_VIEW);
                if (str.isEmpty()) {
                    ReviewLastMonthActivity.this.skl1View.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    ReviewLastMonthActivity.this.prefsEditor.putString("monthlySKL1", "" + str);
                    ReviewLastMonthActivity.this.prefsEditor.commit();
                    ReviewLastMonthActivity.this.skl1View.setText(str + " Times");
                }
                if (str2.isEmpty()) {
                    ReviewLastMonthActivity.this.skl2View.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    ReviewLastMonthActivity.this.prefsEditor.putString("monthlySKL2", "" + str2);
                    ReviewLastMonthActivity.this.prefsEditor.commit();
                    ReviewLastMonthActivity.this.skl2View.setText(str2 + " Times");
                }
                if (str3.isEmpty()) {
                    ReviewLastMonthActivity.this.energizationView.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    ReviewLastMonthActivity.this.prefsEditor.putString("monthlyEnergization", "" + str3);
                    ReviewLastMonthActivity.this.prefsEditor.commit();
                    ReviewLastMonthActivity.this.energizationView.setText(str3 + " Times");
                }
            }

            // Each of the three requests reports its own failure, so one dropped connection can
            // raise up to three toasts. Duration 0 is Toast.LENGTH_SHORT.
            public void onFailure(Call<String> call, Throwable th) {
                Toast.makeText(ReviewLastMonthActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", 0).show();
            }
        });
    }

    /**
     * Unlike the review fields, this value is written to preferences on every response, empty or
     * not.
     */
    public void fetchMissedDays() {
        ((ApiService) new Retrofit.Builder().baseUrl(ServerConfig.url("https://app.example/api/")).addConverterFactory(ScalarsConverterFactory.create()).build().create(ApiService.class)).fetchLastMonthMissedDays(this.userKey).enqueue(new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) {
                ReviewLastMonthActivity.this.missedDaysData = (String) response.body();
                AppLog.log("ReviewMissedDays", "ReviewMissedDays  " + ReviewLastMonthActivity.this.missedDaysData);
                if (ReviewLastMonthActivity.this.missedDaysData == null || ReviewLastMonthActivity.this.missedDaysData.isEmpty()) {
                    ReviewLastMonthActivity.this.missedDaysView.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    ReviewLastMonthActivity.this.missedDaysView.setText(ReviewLastMonthActivity.this.missedDaysData + " Times");
                }
                ReviewLastMonthActivity.this.prefsEditor.putString("monthlyMissedDays", "" + ReviewLastMonthActivity.this.missedDaysData);
                ReviewLastMonthActivity.this.prefsEditor.commit();
            }

            public void onFailure(Call<String> call, Throwable th) {
                Toast.makeText(ReviewLastMonthActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", 0).show();
            }
        });
    }

    /**
     * Follows the missed-days pattern: the value is shown, then always written under
     * "monthlyInterruption". The three requests can finish in any order because each one touches
     * only its own views and keys.
     */
    public void fetchInterruptionCount() {
        ((ApiService) new Retrofit.Builder().baseUrl(ServerConfig.url("https://app.example/api/")).addConverterFactory(ScalarsConverterFactory.create()).build().create(ApiService.class)).fetchLastMonthInterruption(this.userKey).enqueue(new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) {
                String str = (String) response.body();
                AppLog.log("ReviewMissedDays", "interruption  COUNT " + str);
                if (str == null || str.isEmpty()) {
                    ReviewLastMonthActivity.this.interruptionView.setText(ReviewLastMonthActivity.this.getString(StringIds.NO_DATA));
                } else {
                    ReviewLastMonthActivity.this.interruptionView.setText(str + " Times");
                }
                ReviewLastMonthActivity.this.prefsEditor.putString("monthlyInterruption", "" + str);
                ReviewLastMonthActivity.this.prefsEditor.commit();
            }

            public void onFailure(Call<String> call, Throwable th) {
                Toast.makeText(ReviewLastMonthActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", 0).show();
            }
        });
    }
}

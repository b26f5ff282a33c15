/*
 * Lists the review entries for the current month, one row per week. When a network is available,
 * onCreate starts a task that enqueues one Retrofit request with the user id, the current month
 * name and the year. The callback parses the body into a title and a list of Article objects, then
 * installs a new ReviewNewWeeksAdapter. Offline, no request is made, so the list stays empty and
 * the title keeps its layout text. The back key opens MoreDataPage with no animation.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.StringTokenizer;

import util.AppLog;
import app.support.Article;
import app.support.AsyncTaskUtils;
import app.support.LayoutIds;
import app.support.NetworkUtils;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import selvitia.com.swarajkriyaapp.Utility;
import selvitia.com.swarajkriyaapp.network.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import app.network.ServerConfig;

public class ReviewMonthlyUpdatedUiActivity extends AppCompatActivity {
    private RecyclerView weeksList;
    private ReviewNewWeeksAdapter weeksAdapter;
    private String userKey;
    private TextView monthTitle;

    /**
     * Only enqueues the request. The result arrives later through the Retrofit callback on the
     * main thread.
     */
    class MonthlyReviewTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            fetchMonthlyReview();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ACTIVITY_REVIEW_MONTHLY);
        this.weeksList = (RecyclerView) findViewById(ViewIds.WEEKS_LIST);
        this.monthTitle = (TextView) findViewById(ViewIds.MONTH_TITLE);
        this.userKey = new TrackingPrefs(this).getUniqueId();
        if (NetworkUtils.isNetworkAvailable(this)) {
            AsyncTaskUtils.execute(new MonthlyReviewTask());
        }
        // Setting the layout manager after the request is enqueued still works: the callback is
        // posted to the main thread, so it cannot run before onCreate returns.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        this.weeksList.setLayoutManager(linearLayoutManager);
    }

    /**
     * Sends the month name and year from Utility, so the rows are always for the current month. A
     * new Retrofit client is built on each call.
     */
    public void fetchMonthlyReview() {
        new Retrofit.Builder().baseUrl(ServerConfig.url("https://app.example/api/")).addConverterFactory(ScalarsConverterFactory.create()).build().create(ApiService.class).getMonthlyReview(this.userKey, Utility.getCurrentMonthName(), Utility.getCurrentYear()).enqueue(new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) {
                AppLog.log("ResultOfAudioFetch", "Review  " + response.body());
                // A null body, which Retrofit gives for an unsuccessful response, is skipped, as
                // is any body containing "Notice" or "Warning". In those cases the title and the
                // list stay as they were.
                if (response.body() != null && !response.body().contains("Notice") && !response.body().contains("Warning")) {
                    // Format: title:item_item_..., each item being three "@"-separated parts
                    String[] split = response.body().split(":", 2);
                    // Example: "June:Week 1@u1@text1_Week 2@u2@text2" gives the title "JUNE" and
                    // two articles. Only the first ':' divides, so later ones stay in the items. A
                    // body with no ':', as for a month without reviews, gives the title alone and
                    // an empty list.
                    ReviewMonthlyUpdatedUiActivity.this.monthTitle.setText(split[0].toUpperCase());
                    // An empty string yields no tokens, so the adapter is still set, but with an
                    // empty list.
                    StringTokenizer stringTokenizer = new StringTokenizer(split.length > 1 ? split[1] : "", "_");
                    ArrayList arrayList = new ArrayList();
                    while (stringTokenizer.hasMoreElements()) {
                        // Each item needs at least three '@' parts. Any parts beyond three are
                        // ignored. The third part must not be empty, because split drops trailing
                        // empty strings.
                        String[] parts = stringTokenizer.nextToken().split("@");
                        Article article = new Article();
                        article.setTitle(parts[0]);
                        article.setUrl(parts[1]);
                        article.setBody(parts[2]);
                        arrayList.add(article);
                    }
                    // Each response replaces the whole adapter instead of updating the existing
                    // one.
                    ReviewMonthlyUpdatedUiActivity.this.weeksAdapter = new ReviewNewWeeksAdapter(arrayList);
                    ReviewMonthlyUpdatedUiActivity.this.weeksList.setAdapter(ReviewMonthlyUpdatedUiActivity.this.weeksAdapter);
                }
            }

            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(ReviewMonthlyUpdatedUiActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MoreDataPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}

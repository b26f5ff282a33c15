/*
 * Shows the user's practice review for the current year: a four-column grid of months with
 * per-week counts, and a list of weeks for one month. onCreate sets up the views and a Volley
 * queue, then, if a network is available, starts FetchDataTask. That task queues a weeks request
 * for the current month and a yearly request. The yearly response fills yearlyData, which
 * buildMonthItems turns into the month grid. Tapping a month fetches its weeks again, and every
 * weeks response replaces the weeks list with a new adapter. The queue must exist before any
 * fetch, and onDestroy stops it.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import app.support.Article;
import app.support.AsyncTaskUtils;
import app.support.LayoutIds;
import app.support.NetworkUtils;
import app.support.ProductInfo;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import com.android.volley.toolbox.StringRequest;

import selvitia.com.swarajkriyaapp.Utility;

import util.AppLog;
import app.network.ServerConfig;

public class ReviewUpdateUiActivity extends AppCompatActivity {

    private TextView titleView;
    /**
     * Stays empty until onCreate reads it from TrackingPrefs, and is sent as "uniqueId" with both
     * requests.
     */
    private String userId = "";
    private RecyclerView monthsRecycler;
    private RecyclerView weeksRecycler;
    /**
     * Keys are the integers 0, 1, 2 and so on, in response order. LinkedHashMap keeps that order
     * for buildMonthItems. A later, shorter response overwrites only its own indices, so higher
     * keys from an earlier response remain.
     */
    private LinkedHashMap yearlyData = new LinkedHashMap();
    private ReviewNewWeeksAdapter weeksAdapter;
    private ReviewNewMonthsAdapter monthsAdapter;
    /** One queue for all of this screen's requests, stopped when the screen is destroyed. */
    private RequestQueue requestQueue;

    /**
     * Each yearly value must look like "month:a_b_c_d". For example, "march:2_0_5_1" gives code
     * "March" and counts "2 Times", "0 Times", "5 Times", "1 Times". A value with no ':', fewer
     * than four '_' parts or an empty month name is skipped.
     */
    private ArrayList buildMonthItems() {
        ArrayList monthItems = new ArrayList();
        Date date = new Date();
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(date);
        ProductInfo productInfo;
        // Calendar.MONTH counts from zero, so in March this is 2, and the placeholder loop below
        // adds three entries (0 to 2).
        int currentMonth = calendar.get(Calendar.MONTH);

        int count = 0;
        for (String value : (Collection<String>) this.yearlyData.values()) {
            AppLog.log("yearlyData", "key = " + value);

            String[] monthWeeks = value.split(":");
            // A value without a month, a ':' or four counts is skipped.
            if (monthWeeks.length < 2 || monthWeeks[0].isEmpty() || monthWeeks[1].split("_").length < 4) continue;
            String monthName = monthWeeks[0];

            String[] counts = monthWeeks[1].split("_");

            productInfo = new ProductInfo(monthName.substring(0, 1).toUpperCase() + monthName.substring(1), counts[0] + " Times", counts[1] + " Times", counts[2] + " Times", counts[3] + " Times");
            // The month matching Utility.getCurrentMonthName(), the value fetchWeeks is first
            // called with, is marked selected and becomes the title.
            if (monthName.equalsIgnoreCase(Utility.getCurrentMonthName())) {
                productInfo.setSelected(true);
                this.titleView.setText(productInfo.getCode().toUpperCase());
            }
            // Since count always equals the list size here, this appends.
            monthItems.add(count, productInfo);
            count++;
        }
        // No yearly data yet: show an empty entry for every month up to the current one
        if (count == 0) {
            for (int i = 0; i <= currentMonth; i++) {
                // Placeholder entries use a three-space name, as the month grid shows a code's
                // first three characters, and zero counts.
                productInfo = new ProductInfo("   ", "0 Times", "0 Times", "0 Times", "0 Times");
                monthItems.add(i, productInfo);
            }
        }
        return monthItems;
    }



    /**
     * doInBackground only queues the requests. Volley then sends them on its own threads and runs
     * the listeners on the main thread, so the listeners can touch views.
     */
    class FetchDataTask extends AsyncTask {
        FetchDataTask() {
        }

        protected Object doInBackground(Object[] objects) {
            // The queue runs both requests at once, so the responses can arrive in either order.
            // Both set titleView, and the later one wins.
            ReviewUpdateUiActivity.this.fetchWeeks(Utility.getCurrentMonthName());
            ReviewUpdateUiActivity.this.fetchYearly();
            return null;
        }
    }

    public void fetchWeeks(final String month) {
        // Sent as a POST whose form fields come from getParams below.
        StringRequest weeksRequest = new StringRequest(Request.Method.POST, ServerConfig.url("https://api.practice.example/review/fixed_final_monthly.php"), new Response.Listener<String>() {
            public void onResponse(String response) {
                parseWeeksResponse(response);
            }

            public void parseWeeksResponse(String response) {
                AppLog.log("ResultOfAudioFetch", "Review  " + response);

                // A response containing "Notice" or "Warning" is dropped whole, so the previous
                // title and weeks list stay on screen.
                if (!response.contains("Notice") && !response.contains("Warning")) {
                    // Expected form is "title:week@date@count_week@date@count...". For example,
                    // "march:W1@1-7@3_W2@8-14" gives W1 with 3 and W2 with 0. Only the first ':'
                    // divides, so later ones stay in the weeks. A response with no ':' gives the
                    // title alone and no weeks.
                    String[] split = response.split(":", 2);
                    ReviewUpdateUiActivity.this.titleView.setText(split[0].toUpperCase());

                    // StringTokenizer skips empty tokens, so "W1@1-7@3__W2@8-14@1" still yields
                    // two weeks.
                    StringTokenizer stringTokenizer = new StringTokenizer(split.length > 1 ? split[1] : "", "_");
                    ArrayList arrayList = new ArrayList();
                    while (stringTokenizer.hasMoreElements()) {
                        String[] weekParts = stringTokenizer.nextToken().split("@");
                        Article article = new Article();
                        // A token with three or more '@' parts uses the first three, and any
                        // further parts are ignored.
                        if (weekParts.length > 2) {
                            article.setTitle(weekParts[0]);
                            article.setUrl(weekParts[1]);
                            article.setBody(weekParts[2]);
                        } else {
                            if (weekParts.length > 1) {
                                article.setTitle(weekParts[0]);
                                article.setUrl(weekParts[1]);
                            } else {
                                String weekTitle = "No Week";
                                if (weekParts.length == 1) {
                                    weekTitle = weekParts[0];
                                }
                                article.setTitle(weekTitle);
                                article.setUrl("No Date");
                            }
                            article.setBody("0");
                        }
                        arrayList.add(article);
                    }
                    // Each response gets a fresh adapter, so nothing from the old list carries
                    // over.
                    ReviewUpdateUiActivity.this.weeksAdapter = new ReviewNewWeeksAdapter(arrayList);
                    ReviewUpdateUiActivity.this.weeksRecycler.setAdapter(ReviewUpdateUiActivity.this.weeksAdapter);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ReviewUpdateUiActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map getParams() {
                HashMap hashMap = new HashMap();
                hashMap.put("uniqueId", ReviewUpdateUiActivity.this.userId);
                // This is the current month's name from FetchDataTask, or the tapped month item's
                // code, such as "March".
                hashMap.put("month", month);
                hashMap.put("year", Utility.getCurrentYear());
                return hashMap;
            }
        };
        // requestQueue is created in onCreate before FetchDataTask starts, so it is already set
        // here.
        requestQueue.add(weeksRequest);
    }

    public void fetchYearly() {
        StringRequest yearlyRequest = new StringRequest(Request.Method.POST, ServerConfig.url("https://api.practice.example/review/yearly.php"), new Response.Listener<String>() {
            public void onResponse(final String response) {
                parseYearlyResponse(response);
            }

            public void parseYearlyResponse(String response) {
                AppLog.log("ResultOfAudioFetch", "Review  " + response);
                // The trimmed response is cut at commas into one yearlyData value per month, with
                // empty pieces skipped. For example, "march:2_0_5_1,april:1_1_0_0" fills keys 0
                // and 1.
                StringTokenizer stringTokenizer = new StringTokenizer("" + response.trim(), ",");
                int index = 0;
                while (stringTokenizer.hasMoreTokens()) {
                    String nextToken = stringTokenizer.nextToken();
                    AppLog.log("yearlyData", "" + nextToken);
                    ReviewUpdateUiActivity.this.yearlyData.put(index, nextToken);
                    index++;
                }
                AppLog.log("yearlyData", "11111111111 hashMap = " + ReviewUpdateUiActivity.this.yearlyData);
                // The month grid is rebuilt from all of yearlyData after each yearly response. The
                // listener stays with the adapter and sends the tapped ProductInfo back to this
                // screen.
                ReviewUpdateUiActivity.this.monthsAdapter = new ReviewNewMonthsAdapter(ReviewUpdateUiActivity.this.buildMonthItems(), new ReviewNewMonthsAdapter.MyClickListener() {
                    public void onItemClick(int position, View view, ProductInfo productInfo) {
                        AppLog.debug("ReviewUpdateUiActivity", "onItemClick: " + position);
                        ReviewUpdateUiActivity.this.titleView.setText(productInfo.getCode().toUpperCase());
                        // The tapped item's code becomes the "month" field. A placeholder item
                        // sends its three-space name.
                        ReviewUpdateUiActivity.this.fetchWeeks(productInfo.getCode());
                        // Called after the weeks request is only queued, so the grid redraws
                        // before the new weeks arrive.
                        ReviewUpdateUiActivity.this.monthsAdapter.notifyDataSetChanged();
                    }
                });
                ReviewUpdateUiActivity.this.monthsRecycler.setAdapter(ReviewUpdateUiActivity.this.monthsAdapter);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // On failure only a toast is shown, and any grid already set stays as it was.
                Toast.makeText(ReviewUpdateUiActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map getParams() {
                HashMap hashMap = new HashMap();
                hashMap.put("uniqueId", ReviewUpdateUiActivity.this.userId);
                return hashMap;
            }
        };
        requestQueue.add(yearlyRequest);
    }

    protected void onDestroy() {
        // Stopping the queue ends its dispatch threads, so requests still waiting are never sent
        // and no listener runs against the destroyed screen.
        requestQueue.stop();
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Back always leads to MoreDataPage, opened without a transition, and this screen is then
        // finished.
        Intent moreIntent = new Intent(this, MoreDataPage.class);
        moreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(moreIntent);
        finish();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.reviewUpdateUi);
        this.requestQueue = Volley.newRequestQueue(this);
        this.userId = new TrackingPrefs(this).getUniqueId();
        this.monthsRecycler = (RecyclerView) findViewById(ViewIds.monthsRecycler);
        this.weeksRecycler = (RecyclerView) findViewById(ViewIds.weeksRecycler);
        this.titleView = (TextView) findViewById(ViewIds.monthTitle);
        this.monthsRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        // monthsAdapter is still null at this point, so the grid stays empty until the first
        // yearly response arrives.
        this.monthsRecycler.setAdapter(this.monthsAdapter);
        this.weeksRecycler.setLayoutManager(new LinearLayoutManager(this));
        // With no network, nothing is fetched and no message is shown, so both lists stay empty.
        if (NetworkUtils.isNetworkAvailable(this)) {
            AsyncTaskUtils.execute(new FetchDataTask());
        }
    }
}

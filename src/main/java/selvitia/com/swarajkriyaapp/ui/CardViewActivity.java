/*
 * Shows the user's yearly review as a vertical list of cards, one per month. onCreate first fills
 * the list from the still-empty reviewData, which gives one blank-labelled card per month from
 * January up to the current month. If the network is available, it then starts a background task
 * that sends a request for the user's review. When the reply arrives, its comma-separated entries
 * are stored in reviewData, and a new adapter built from them is set on the recycler view. The
 * static accessors at the end let the anonymous callback reach the private adapter, list and map.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import app.support.AsyncTaskUtils;
import app.support.LayoutIds;
import app.support.NetworkUtils;
import app.support.ProductInfo;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import selvitia.com.swarajkriyaapp.network.ApiService;

import util.AppLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import app.network.ServerConfig;

/*
Details:
    This class is used to create CardView for the Yearly Review

    */

public class CardViewActivity extends androidx.appcompat.app.AppCompatActivity {

    //2: declaring adapter
    private MyRecyclerViewAdapter adapter;

    //3: declaring recyclerView
    private RecyclerView recyclerView;

    /**
     * Filled from TrackingPrefs in onCreate before any fetch starts, and sent as the request
     * parameter.
     */
    private String userId = "";
    /**
     * Raw map keyed by the Integer position of each reply entry. Its insertion order is the order
     * of the cards.
     */
    private LinkedHashMap reviewData = new LinkedHashMap();

    /**
     * Builds one card per value in reviewData, in the map's insertion order. Each value must look
     * like "month:a_b_c_d"; one with fewer than two ':' parts, fewer than four '_' parts or an
     * empty month is skipped. For example, "jan:3_0_1_2" gives "Jan", "3 Times", "0
     * Times", "1 Times" and "2 Times".
     */
    private ArrayList buildYearlyCards() {
        // Cards are appended here in order and returned to the adapter.
        ArrayList yearlyReviewCards = new ArrayList();

        Date d = new Date();
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(d);
        // Zero-based month, so in March monthNow is 2 and the fallback below adds three cards.
        int monthNow = cal.get(Calendar.MONTH);

        int i = 0;

        for (Object object : reviewData.values()) {
            AppLog.debug("yearlyData", "key = " + object);

            // "jan:3_0_1_2" splits into "jan" and "3_0_1_2"; any parts after the second are
            // ignored.
            String tempSplit[] = object.toString().split(":");
            if (tempSplit.length < 2 || tempSplit[0].isEmpty() || tempSplit[1].split("_").length < 4) continue;
            String tempMonthRaw = tempSplit[0];

            // Only the first letter is upper-cased.
            String tempMonth = tempMonthRaw.substring(0, 1).toUpperCase() + tempMonthRaw.substring(1);

            // Only the first four counts are used; extra '_' parts are ignored.
            String tempSplitTwo[] = tempSplit[1].split("_");

            ProductInfo info = new ProductInfo(tempMonth, tempSplitTwo[0] + " Times", tempSplitTwo[1] + " Times",
                    tempSplitTwo[2] + " Times", tempSplitTwo[3] + " Times");
            // i equals the number of cards added so far, so adding at i appends.
            yearlyReviewCards.add(i, info);

            i++;
        }


        // Reached with i == 0 when no value produced a card. That covers an empty map before the
        // fetch, a null reply, or a reply whose entries were all skipped.
        if (i == 0) {
            // The loop runs inclusively to monthNow, giving monthNow + 1 zero-count placeholder
            // cards.
            for (int k = 0; k <= monthNow; k++) {
                ProductInfo info = new ProductInfo("  ", "0 Times",
                        "0 Times", "0 Times", "0 Times");

                yearlyReviewCards.add(k, info);
            }
        }

        return yearlyReviewCards;
    }

    /*
     Details:
          This method is used for Fetch review from server
      */
    public void fetchYearlyReview() {
        //Code to fetch review here
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerConfig.url("https://api.portal.example/service/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        // Retrofit builds the ApiService implementation; the scalars converter lets the body
        // arrive as a plain String.
        ApiService apiService = retrofit.create(ApiService.class);
        Call<String> yearlyReviewCall = apiService.getYearlyReview(userId);

        // enqueue returns at once and sends the request on Retrofit's own thread. On Android the
        // callbacks run on the main thread, so they can touch the views.
        yearlyReviewCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

                // Retrofit gives a null body for an unsuccessful response. The map is then left as
                // it is, and the list is still rebuilt from it.
                String APIResponse = (String) response.body();
                AppLog.debug("ResultOfAudioFetch", "Review  " + APIResponse);
   /* --------------------For Review----------------  */

                if (APIResponse != null) {

                    // Entries are separated by commas, and StringTokenizer skips empty tokens. For
                    // example, "jan:3_0_1_2,,feb:1_1_0_0" stores "jan:3_0_1_2" under 0 and
                    // "feb:1_1_0_0" under 1.
                    StringTokenizer strTokMonths = new StringTokenizer(APIResponse.trim() + "", ",");
                    int index = 0;
                    while (strTokMonths.hasMoreTokens()) {
                        String tempStringToken = strTokMonths.nextToken();
                        AppLog.debug("yearlyData", "" + tempStringToken);

                        // The index restarts at 0 for each reply, so a repeated fetch overwrites
                        // earlier entries in place.
                        getReviewData(CardViewActivity.this).put(index, tempStringToken);

                        index++;
                    }

                }
                AppLog.debug("yearlyData", "11111111111 hashMap = " + getReviewData(CardViewActivity.this));

                //  2: creating adapter for recyclerview

                setAdapter(CardViewActivity.this, new MyRecyclerViewAdapter(getYearlyCards(CardViewActivity.this), new MyRecyclerViewAdapter.MyClickListener() {
                    // Card clicks do nothing.
                    @Override
                    public void onItemClick(int position, View v) {

                    }
                }));
                //4: setting adapter
                getRecyclerView(CardViewActivity.this).setAdapter(getAdapter(CardViewActivity.this));
            }

            /*
              Details:
                    This method is used for shows that fetch review failed.
             */
            @Override
            public void onFailure(Call call, Throwable t) {

                // On failure only a toast is shown; the placeholder list from onCreate stays on
                // screen.
                Toast.makeText(CardViewActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /*
Details:
      This onBackPressed() method is used for go to the previous page and finish this page
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // After the default back handling, MoreDataPage is opened without a transition animation.
        Intent launchNewIntent = new Intent(CardViewActivity.this, MoreDataPage.class);
        launchNewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launchNewIntent);

        finish();

    }

    /*
      Details:
            This method is used for this page created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_card_view);

        // Must be read before the fetch task starts, because fetchYearlyReview sends this id.
        userId = new TrackingPrefs(this).getUniqueId();

        //1:initialize recyclerview
        recyclerView = (RecyclerView) findViewById(ViewIds.recycler_view);

        //adding a layoutmanager
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // LinearLayoutManager defaults to a vertical list.
        recyclerView.setLayoutManager(layoutManager);


        //2: creating adapter for recyclerview
        adapter = new MyRecyclerViewAdapter(buildYearlyCards(), new MyRecyclerViewAdapter.MyClickListener() {
            // Card clicks do nothing.
            @Override
            public void onItemClick(int position, View v) {

            }
        });
        //3: setting adapter
        recyclerView.setAdapter(adapter);

        // When offline, only the placeholder cards are shown and no message appears.
        if (NetworkUtils.isNetworkAvailable(this)) {
            AsyncTaskUtils.execute(new FetchReviewTask());
        }
    }

    /**
     * The background step only enqueues the request; the reply is handled later in the Retrofit
     * callback.
     */
    class FetchReviewTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            fetchYearlyReview();
            return null;
        }
    }

    /**
     * Returns the live map, not a copy, so the callback's puts change the activity's state.
     */
    static LinkedHashMap getReviewData(CardViewActivity activity) {
        return activity.reviewData;
    }

    static MyRecyclerViewAdapter getAdapter(CardViewActivity activity) {
        return activity.adapter;
    }

    static RecyclerView getRecyclerView(CardViewActivity activity) {
        return activity.recyclerView;
    }

    /**
     * Replaces the stored adapter. The caller must still set it on the recycler view, as the
     * response callback does.
     */
    static void setAdapter(CardViewActivity activity, MyRecyclerViewAdapter adapter) {
        activity.adapter = adapter;
    }

    /**
     * Rebuilds the card list from the current contents of reviewData.
     */
    static ArrayList getYearlyCards(CardViewActivity activity) {
        return activity.buildYearlyCards();
    }
}

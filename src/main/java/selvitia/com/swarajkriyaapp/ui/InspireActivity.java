/*
 * Shows an auto-cycling image slider of inspiration pictures fetched from the server. onCreate
 * finds the slider and, if the device is online, calls loadInspireImages. That method sends a
 * request with the user's id, reads the "result" array of the JSON reply, and adds one slide per
 * entry's "Path". onResume starts automatic cycling and onStop stops it. Both the back key and the
 * on-screen back button return to MainActivity. The callbacks reach the private slider through
 * getSlider.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daimajia.slider.library.Animations.DescriptionAnimation;

import app.support.LayoutIds;
import app.support.NetworkUtils;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import selvitia.com.swarajkriyaapp.network.ApiService;

import util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.daimajia.slider.library.SliderTypes.TextSliderView;
import app.network.ServerConfig;

/*
Details:
    This class is used to get data of inspiration pics from server .
    */
public class InspireActivity extends androidx.appcompat.app.AppCompatActivity implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener {

    /**
     * Set in onCreate, which runs before onResume and onStop use it.
     */
    private SliderLayout slider;
    /**
     * Read again on each call to loadInspireImages and sent as the request parameter.
     */
    private String userId;

    /**
     * Slide clicks do nothing.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    /**
     * Required by ViewPagerEx.OnPageChangeListener; scrolling is ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /*
     Details:
          This method is used to catch page change and print a debug message
   */
    @Override
    public void onPageSelected(int position) {
        // Only logs the new page position.
        AppLog.debug("Slider Demo", "Page Changed: " + position);
    }

    /*
     Details:
          This method is used to fetch the pics url from server and displays those pics in the slider
   */
    public void loadInspireImages() {

        userId = new TrackingPrefs(this).getUniqueId();
        //Code to fetch images here
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerConfig.url("https://api.portal.example/service/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        // The scalars converter makes the reply body a raw String, which is parsed as JSON below.
        ApiService apiService = retrofit.create(ApiService.class);
        Call<String> call_inspire_image_fetch = apiService.getInspireImages(userId);

        // The request runs asynchronously. Retrofit delivers these callbacks on the main thread,
        // so slides can be added here.
        call_inspire_image_fetch.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

                try {
                    // A null body, as for an unsuccessful response, leaves the slider empty and
                    // shows no message.
                    if (response.body() == null) {
                        return;
                    }

                    // The expected shape is {"result":[{"Path":...},...]}. Invalid JSON, or a
                    // missing "result" or "Path", throws JSONException.
                    JSONObject jsonObject = new JSONObject((String) response.body());
                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                    // An empty array adds no slides and skips all slider settings below.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);

                            // The image URL is the base URL with Path appended. A Path of
                            // "img/1.jpg" gives the base followed by "img/1.jpg".
                            String url = ServerConfig.url("https://api.portal.example/service/") + jsonObjectTemp.getString("Path");

                            // Each entry becomes a slide with an empty caption whose image is
                            // loaded from url and cropped to fill.
                            BaseSliderView textSliderView = new TextSliderView(InspireActivity.this);
                            textSliderView
                                    .description("")
                                    .image(url)
                                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                    .setOnSliderClickListener(InspireActivity.this);

                            //add your extra information
                            textSliderView.bundle(new Bundle());
                            // Keeps the URL in the slide's bundle under "extra", where a click
                            // handler could read it.
                            textSliderView.getBundle().putString("extra", url);

                            // Slides are added in the order of the JSON array.
                            getSlider(InspireActivity.this).addSlider(textSliderView);
                        }

                        getSlider(InspireActivity.this).setCurrentPosition(0);
                        // Fade is used while the first image appears. The delayed task below
                        // switches to ZoomOut one second later.
                        getSlider(InspireActivity.this).setPresetTransformer(SliderLayout.Transformer.Fade);

                        // To change the animation when the first image load
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The Handler was created on the main thread, so this runs there
                                // too.
                                getSlider(InspireActivity.this).setPresetTransformer(SliderLayout.Transformer.ZoomOut);
                            }
                        }, 1000);

                        getSlider(InspireActivity.this).setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                        getSlider(InspireActivity.this).setCustomAnimation(new DescriptionAnimation());
                        // Each slide stays for 4000 ms before auto cycling moves on.
                        getSlider(InspireActivity.this).setDuration(4000);
                        // Page changes now reach onPageSelected, which logs them.
                        getSlider(InspireActivity.this).addOnPageChangeListener(InspireActivity.this);
                    }


                } catch (JSONException e) {
                    // A reply that cannot be read gets the same message as a failed fetch.
                    e.printStackTrace();
                    // An unreadable reply shows the same message as a failed fetch.
                    Toast.makeText(InspireActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

                // Network failure leaves the slider empty with a toast.
                Toast.makeText(InspireActivity.this, "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();

            }
        });

    }

    /*
Details:
      this method is used for go to the previous page and finish this page
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // After the default back handling, MainActivity is opened without a transition animation.
        Intent intent = new Intent(InspireActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        finish();
    }

    /*
      Details:
            This method is used for this page created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_inspire);

        slider = (SliderLayout) findViewById(ViewIds.slider);

        RelativeLayout backButton = (RelativeLayout) findViewById(ViewIds.backButtonInspire);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The on-screen back button opens MainActivity the same way as the back key. It
                // also stops cycling before finishing.
                Intent launchMain = new Intent(InspireActivity.this, MainActivity.class);
                launchMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(launchMain);
                getSlider(InspireActivity.this).stopAutoCycle();
                finish();
            }
        });


        if (NetworkUtils.isNetworkAvailable(this)) {
            loadInspireImages();
        } else {
            // Offline, no request is sent and the slider stays empty.
            Toast.makeText(this, "It seems you are offline.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {

        // Cycling starts on every resume and is stopped again in onStop.
        slider.startAutoCycle();
        super.onResume();
    }


    @Override
    protected void onStop() {

        slider.stopAutoCycle();
        super.onStop();
    }

    /**
     * Static access to the slider for the anonymous callbacks and runnables.
     */
    static SliderLayout getSlider(InspireActivity activity) {
        return activity.slider;
    }
}

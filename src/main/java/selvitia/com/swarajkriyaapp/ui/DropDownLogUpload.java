package selvitia.com.swarajkriyaapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.support.ArrayIds;
import app.support.LayoutIds;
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
    - This class contains the View of Energization, SKL1 and SKL2 selection
*/

public class DropDownLogUpload extends Activity {


    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Typeface regularFont;
    Typeface boldFont;
    String skl1Selection = "", skl2Selection = "", energizationSelection = "", userId = "";
    /**
     * Chooses the back target. 1 comes from "act2SuccessfullLogin", 0 from "act1MoreActivity" and
     * 2 from "CalledFromMoreScreenAct". An unmatched "fromWhat" leaves it at 0.
     */
    int sourceScreen = 0;


    /* ---background work to Upload the Log
      Details:
         - It will upload the log to the server
*/

    class UploadTask extends AsyncTask {
        /**
         * The upload uses the field values as they are when the task runs, not when OK was
         * pressed.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            uploadLogs(userId, skl1Selection, skl2Selection, energizationSelection);
            return null;
        }
    }

/*

  Details:
    - This method will telecast the Intent to the previous activity

*/

    @Override
    public void onBackPressed() {
        // Each branch reopens the screen this one came from and finishes. Any other sourceScreen
        // value only runs the default back handling.
        super.onBackPressed();
        if (sourceScreen == 1) {
            Intent backIntent = new Intent(DropDownLogUpload.this, PreferenceActivity2FromMoreScreen.class);

            backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(backIntent);
            finish();
        } else if (sourceScreen == 0) {
            Intent backIntent = new Intent(DropDownLogUpload.this, PreferenceActivity.class);

            backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(backIntent);
            finish();
        } else if (sourceScreen == 2) {

            Intent launchNewIntent = new Intent(DropDownLogUpload.this, MoreDataPage.class);
            launchNewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(launchNewIntent);

            finish();
        }
    }

/*

  Details:
    - This method will carry set the view of dropdown in java format by using getElements by ids

*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_drop_down_log_upload);
        // This expects a "fromWhat" string extra on the launching intent.
        if (getIntent() != null) {
            if (getIntent().getExtras().getString("fromWhat").equals("act2SuccessfullLogin")) {

                sourceScreen = 1;

            } else if (getIntent().getExtras().getString("fromWhat").equals("act1MoreActivity")) {

                sourceScreen = 0;

            } else if (getIntent().getExtras().getString("fromWhat").equals("CalledFromMoreScreenAct")) {

                sourceScreen = 2;

            }
        }

        // The id is read once per creation and passed to the upload.
        userId = new TrackingPrefs(this).getUniqueId();

        regularFont = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");

        // "DOWNLOAD_FILE_TRACK" holds the "SKL1", "SKL2" and "energization" flags. A selection
        // counts only when its flag equals "yesDownloaded".
        prefs = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.apply();

        // spinner_view1 feeds skl1Selection (SKL1), spinner_view2 feeds skl2Selection (SKL2) and
        // spinner_view3 feeds energizationSelection (energization).
        final Spinner skl1_drop_down = (Spinner) findViewById(ViewIds.spinner_view1);
        Spinner skl2_drop_down = (Spinner) findViewById(ViewIds.spinner_view2);
        Spinner energization_drop_down = (Spinner) findViewById(ViewIds.spinner_view3);
        Button button_ok = (Button) findViewById(ViewIds.okbutton);
        TextView headView = (TextView) findViewById(ViewIds.head_tv);
        TextView subTv1 = (TextView) findViewById(ViewIds.subtext);
        TextView subTv2 = (TextView) findViewById(ViewIds.subtext2);
        TextView subTv3 = (TextView) findViewById(ViewIds.subtext3);


        headView.setTypeface(boldFont);
        subTv1.setTypeface(regularFont);
        subTv2.setTypeface(regularFont);
        subTv3.setTypeface(regularFont);
        button_ok.setTypeface(regularFont);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> skl1Adapter = ArrayAdapter.createFromResource(this,
                ArrayIds.spinner_data, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        skl1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        skl1_drop_down.setAdapter(skl1Adapter);

        // Each spinner gets its own adapter over the same array.
        ArrayAdapter<CharSequence> skl2Adapter = ArrayAdapter.createFromResource(this,
                ArrayIds.spinner_data, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        skl2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        skl2_drop_down.setAdapter(skl2Adapter);

        ArrayAdapter<CharSequence> energizationAdapter = ArrayAdapter.createFromResource(this,
                ArrayIds.spinner_data, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        energizationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        energization_drop_down.setAdapter(energizationAdapter);
/*

  Details:
    - Stores the SKL1 selection, or "0" if SKL1 has not been downloaded.

*/
        skl1_drop_down.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The flag is read at selection time. If the file is downloaded later, the user
                // must select again before the value counts.
                if (prefs.getString("SKL1", "").equals("yesDownloaded")) {
                    skl1Selection = (String) adapterView.getItemAtPosition(i);
                    AppLog.error("itemSelected", (String) adapterView.getItemAtPosition(i));
                } else {
                    // "0" is what gets uploaded for content that has not been downloaded.
                    skl1Selection = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

                skl1Selection = "0";


            }
        });
        /*

  Details:
    - Stores the SKL2 selection, or "0" if SKL2 has not been downloaded.
*/

        skl2_drop_down.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (prefs.getString("SKL2", "").equals("yesDownloaded")) {
                    skl2Selection = (String) adapterView.getItemAtPosition(i);
                    AppLog.error("itemSelected", (String) adapterView.getItemAtPosition(i));
                } else {
                    skl2Selection = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

                skl2Selection = "0";
            }
        });
        /*

  Details:
    - Stores the energization selection, or "0" if energization has not been downloaded.
*/

        energization_drop_down.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (prefs.getString("energization", "").equals("yesDownloaded")) {
                    energizationSelection = (String) adapterView.getItemAtPosition(i);
                    AppLog.error("itemSelected", (String) adapterView.getItemAtPosition(i));
                } else {
                    energizationSelection = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

                energizationSelection = "0";
            }
        });

        /*

    Details:
      - Starts the upload task on click
*/
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every tap starts a new task, so repeated taps send repeated uploads.
                new UploadTask().execute();


            }
        });
    }

    /*

  Details:
    - Uploads the selected log values to the server
    - Synchronized with ,uploadLogsAfterComplete() from apiService

*/
    private void uploadLogs(String userId, String skl1Selection, String skl2Selection, String energizationSelection) {


        // Values still at "" mean that spinner's listener has not run yet.
        AppLog.debug("ValueToUpload", "SK1 = " + skl1Selection + ",," + "SK2 = " + skl2Selection + ",," + "energ = " + energizationSelection);


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerConfig.url("https://api.portal.example/service/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);
        Call<String> call_uploadLogs = apiService.uploadLogsAfterComplete(userId, skl1Selection, skl2Selection, energizationSelection);

        // Success is silent. A failure or a server error is told to the user, who can press OK
        // again.
        call_uploadLogs.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(DropDownLogUpload.this, "Failed to upload, Please try again.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Toast.makeText(DropDownLogUpload.this, "Failed to upload, Please try again.", Toast.LENGTH_SHORT).show();
            }
        });

    }
}

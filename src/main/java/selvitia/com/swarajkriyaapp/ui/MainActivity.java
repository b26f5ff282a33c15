/*
 * Home screen with two audio session rows, SKL1 and Energization, plus navigation and logout.
 * onCreate prepares this month's SQLite tables, stores today's record, syncs offline rows when
 * online and restores each row's download state from the DOWNLOAD_FILE_TRACK preferences. A row
 * tap either downloads its audio file in an AsyncTask, whose progress reaches the row's views
 * through local broadcasts, or checks the weekly limit and the network, headset and airplane state
 * before opening MainActivityPlayerNew. Listener inner classes write server replies to the
 * database and to WEEKLY_TARGET, which the limit check reads. Logout uploads any pending offline
 * rows before clearing local data.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.ApiException;
import util.AppLog;
import network.fetch.CheckMonthDataLoader;
import network.fetch.PrevMonthDataLoader;
import network.fetch.SyncOfflineDataTask;
import network.fetch.UploadOfflineDataTask;
import network.fetch.ExistingInstallerDataTask;
import network.fetch.SessionDetailsTask;
import network.fetch.WeeklyDataTask;
import selvitia.com.swarajkriyaapp.Utility;
import selvitia.com.swarajkriyaapp.interfaces.AsyncTaskCompleteListener;
import selvitia.com.swarajkriyaapp.network.ApiService;
import app.offline.storage.DatabaseHelper;
import app.support.AsyncTaskUtils;
import app.support.LayoutIds;
import app.support.LoadingDialogHelper;
import app.support.NetworkUtils;
import app.support.SessionPrefs;
import app.support.StringIds;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import app.network.ServerConfig;

/* MainActivity class contains major app flow  */

public class MainActivity extends AppCompatActivity {

    /**
     * Session preferences built on the application context. performLogout calls logout() on it,
     * and the deactivation dialog calls markAccountInactive() before sending the user to
     * LoginActivity.
     */
    private SessionPrefs accountManager;
    /**
     * loginId is read from TrackingPrefs in onCreate and reassigned by logoutUser and
     * syncOfflineRecords. Several per-user steps in onCreate test it with isEmpty(). currentDate
     * is refreshed from Utility.getCurrentDay() just before each insert or upload, so it always
     * holds the day of the latest such call.
     */
    private String currentDate = "", loginId;
    private Typeface regularTypeface, boldTypeface;
    private DatabaseHelper database;
    /**
     * Source of the unique id used as loginId and by updateServerRecords; performLogout clears it,
     * and onBackPressed turns its sync-engaged flag off.
     */
    private TrackingPrefs sessionStore;
    /**
     * For each row, the receivers and download tasks switch among three views: a download icon
     * (not yet downloaded or failed), a progress bar (in flight) and a done icon (file stored).
     * Code that changes one of them usually sets the other two as well.
     */
    private ImageView sk1DoneImage, energizationDoneImage, sk1DownloadImage, energizationDownloadImage;
    private ProgressBar sk1ProgressBar, energizationProgressBar;
    /**
     * Download targets, assigned just before each task starts. doInBackground opens them for
     * writing and deletes them when an exception occurs.
     */
    private File sk1File, energizationFile;
    /**
     * Registered with the system in onCreate and unregistered in onDestroy; its only effect is to
     * update upluggingState.
     */
    public HeadsetReceiver headsetReceiver;
    /**
     * Holds 2 until the first headset broadcast arrives; HeadsetReceiver sets 0 on unplug and 1 on
     * plug. The row click handlers log it, while their playback decisions use
     * Utility.isHeadsetConnected.
     */
    private int upluggingState = 2;
    /**
     * Hold the fields of the latest row parsed from a server reply, keyed "1" to "5" for date,
     * SKL1, SKL2, Energization and interruption. Each row overwrites the previous row's values, so
     * after a loop the map shows the last row, and it is written to the log.
     */
    private final Map serverResult = new HashMap();
    private final Map prevMonthResult = new HashMap();

    /**
     * sk1ProgressReceiver - receiver to get sk1 download progress values
     */
    private final BroadcastReceiver sk1ProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles "updateSk1" broadcasts whose "val" extra is a percentage string. Checks run
            // in order: a set failure flag resets the row first; otherwise a value below 98 shows
            // the progress bar, except "-1", which is the failure marker sent by onPostExecute;
            // anything else switches to the done icon and stores "yesDownloaded". For example "45"
            // shows 45% on the bar and "99" shows the done icon before the task itself reports
            // completion.
            Bundle extra = intent.getExtras();
            String s = extra.getString("val");
            // sk1Failed is written by the background task. When it is 1, the stored state is
            // cleared, so a later tap treats the file as not downloaded and restarts the download,
            // and the row returns to its download icon.
            if(sk1Failed==1){
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("SKL1", "");
                editor.apply();
                sk1ProgressBar.setVisibility(View.GONE);
                sk1DownloadImage.setVisibility(View.VISIBLE);
                sk1DoneImage.setVisibility(View.GONE);
            }else if (s != null && Integer.parseInt(s) <98) {
                if (Integer.parseInt(s) != -1) {
                    sk1DownloadImage.setVisibility(View.GONE);
                    sk1DoneImage.setVisibility(View.GONE);
                    sk1ProgressBar.setVisibility(View.VISIBLE);
                    sk1ProgressBar.setProgress(Integer.parseInt(s));
                }
            }else{
                // A value of 98 or above counts as finished here; Sk1DownloadTask.onPostExecute
                // writes the same "yesDownloaded" state again when the task ends successfully.
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("SKL1", "yesDownloaded");
                editor.apply();
                sk1ProgressBar.setVisibility(View.GONE);
                sk1DownloadImage.setVisibility(View.GONE);
                sk1DoneImage.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * energizationProgressReceiver - receiver to get energization download progress values
     */
    private final BroadcastReceiver energizationProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same three-way handling as the SKL1 receiver, for "updateEnergization" broadcasts:
            // the failure flag first, then progress below 98 apart from the "-1" marker, then the
            // done state at 98 or more. The "energization" key of DOWNLOAD_FILE_TRACK is cleared
            // on failure and set to "yesDownloaded" on the done path.
            Bundle extra = intent.getExtras();
            String s = extra.getString("val");

            if(energizationFailed==1){
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("energization", "");
                editor.apply();
                energizationProgressBar.setVisibility(View.GONE);
                energizationDownloadImage.setVisibility(View.VISIBLE);
                energizationDoneImage.setVisibility(View.GONE);

            }else if (Integer.parseInt(s) < 98) {
                if (Integer.parseInt(s) != -1) {
                    energizationDownloadImage.setVisibility(View.GONE);
                    energizationDoneImage.setVisibility(View.GONE);
                    energizationProgressBar.setVisibility(View.VISIBLE);
                    energizationProgressBar.setProgress(Integer.parseInt(s));
                }
            }else {
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("energization", "yesDownloaded");
                editor.apply();
                energizationProgressBar.setVisibility(View.GONE);
                energizationDownloadImage.setVisibility(View.GONE);
                energizationDoneImage.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The failure flags are set to 1 by a download task when its background work throws and reset
     * to 0 when that task starts. onPostExecute and the progress receivers read them to choose the
     * failure path.
     */
    private int energizationFailed = 0, sk1Failed = 0, downloadStatus = 0;

    /**
     * downloadUpdateReceiver - receiver to switch a session to its downloaded state
     */

    private final BroadcastReceiver downloadUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.info("AudioTest", "ONTouchSeekCalled BroadcastReceiver");
            // Switches a row straight to its done icon without writing DOWNLOAD_FILE_TRACK, so the
            // stored state stays whatever the progress receivers and download tasks last wrote.
            if (intent != null) {
                // Only "SwarajyaSelvitiaLevel1" updates the SKL1 row. Every other value updates the
                // Energization row.
                if (intent.getExtras().getString("layoutToChange").equals("SwarajyaKriyaLevel1")) {
                    sk1DownloadImage.setVisibility(View.GONE);
                    sk1DoneImage.setVisibility(View.VISIBLE);
                }else{
                    energizationDownloadImage.setVisibility(View.GONE);
                    energizationDoneImage.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * onCreate method - Attached layout from XML, Store/Retrieve values from database and shared preference, Validating Relative layout.
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new DatabaseHelper();
        sessionStore = new TrackingPrefs(this);

        // Local broadcasts only: the download tasks send "updateSk1" and "updateEnergization"
        // through the same LocalBroadcastManager instance, and onDestroy unregisters these three
        // receivers, so adding a registration here needs a matching unregister there.
        IntentFilter sk1ProgressFilter = new IntentFilter("updateSk1");
        LocalBroadcastManager.getInstance(this).registerReceiver(sk1ProgressReceiver, sk1ProgressFilter);

        IntentFilter energizationProgressFilter = new IntentFilter("updateEnergization");
        LocalBroadcastManager.getInstance(this).registerReceiver(energizationProgressReceiver, energizationProgressFilter);

        IntentFilter downloadIntent = new IntentFilter("on_download_upate");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadUpdateReceiver, downloadIntent);

        setContentView(LayoutIds.activity_main);

        // loginId is empty when TrackingPrefs holds no user; the record insert, installation date
        // and online tasks below run only when it is non-empty.
        loginId = sessionStore.getUniqueId();

        // Subscribes the device to a Firebase Cloud Messaging topic so that messages sent to that
        // topic reach this install.
        FirebaseMessaging.getInstance()
                .subscribeToTopic("swarajNoti");

        accountManager = new SessionPrefs(getApplicationContext());
        // Table names are the lowercase English month name, "_" and the year modulo 100 as an int.
        // Locale.ENGLISH keeps the name independent of the device language. Because the year part
        // is an int, a year ending in 05 gives "march_5", not "march_05", and the offline table
        // gets "_ofline_" in the middle, e.g. "march_ofline_5".
        String mounthName = Calendar.getInstance(java.util.Locale.US)
                .getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        int todays_year = Calendar.getInstance(java.util.Locale.US)
                .get(Calendar.YEAR) % 100;

        // CREATING CALENDAR TABLES

        boolean result = database.tableExists(mounthName.toLowerCase() + '_' + todays_year);
        AppLog.info("MAINActivity", "result = " + result);
        AppLog.info("MAINActivity", "Sync peform");

        // Both tables are created only when the online table is missing; the offline table's
        // existence is not checked on its own.
        if (!result) {
            AppLog.info("MAINActivity", "Table not exists create tables.");
            String table = mounthName.toLowerCase() + '_' + todays_year;
            AppLog.info("CreateTable", table + " created " + database.createTable(table));
            String offlineTable = mounthName.toLowerCase() + "_ofline_" + todays_year;
            boolean resultCreationOffline = database.createTable(offlineTable);
            AppLog.info("MAINActivity", offlineTable + " created " + resultCreationOffline);
        }


        // SYNCHRONIZING OFFLINE DATA WHEN NETWORK ON

        if (NetworkUtils.isNetworkAvailable(this)) {
            syncOfflineRecords(loginId);
        }

        database.createTable("december_17");
        database.createTable("december_ofline_17");


        // Typefaces are loaded from assets once per onCreate; getRegularTypeface passes the
        // regular one to the dialog texts built in the click handlers.
        regularTypeface = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");

        headsetReceiver = new HeadsetReceiver();
        // On API 26 and above the overload with flags is used, and RECEIVER_EXPORTED lets the
        // system's headset-plug broadcast reach the receiver. onDestroy undoes this registration.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(headsetReceiver, filter);
        }


        // When an audio file is missing on disk, its DOWNLOAD_FILE_TRACK entry is cleared, so the
        // row shows the download icon and the next tap downloads again even if the preferences
        // said "yesDownloaded". Because a failed download deletes its partial file, a failure also
        // ends up cleared here on the next launch. Exceptions are only printed.
        try {


            File sk1CheckFile = new File(getFilesDir(), "/SwarajSelvitiaFilesN/SwaRajSelvitia8_2024_1.mp3");
            File skl2CheckFile = new File(getFilesDir(), "/SwarajSelvitiaFilesN/SwaRajSelvitia8_2024_1.mp3");
            File energizationCheckFile = new File(getFilesDir(), "/SwarajSelvitiaFilesN/SwaRajSelvitia8_2024_extended_1.mp3");


            if (!sk1CheckFile.exists()) {
                AppLog.info("FileExists", "no does not skl1");
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("SKL1", "");
                editor.apply();
            }
            if (!skl2CheckFile.exists()) {
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("SKL2", "");
                editor.apply();
            }
            if (!energizationCheckFile.exists()) {
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("energization", "");
                editor.apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.info("MediaPlayerHandsFree", "MainActivity clear SP");
        AppLog.info("MediaPlayerHandsFree", "AudioManager isWireHeadsetOn() " + Utility.isHeadsetConnected(this));

        // setting sharedddd prefflllllll

        SharedPreferences interruptionPrefs = getSharedPreferences("INTERRUPTION_EVENT", MODE_PRIVATE);
        SharedPreferences.Editor editor = interruptionPrefs.edit();
        editor.putString("HandleInterruption", "");
        editor.apply();


        //  adding Typefaces for headings, subheadings and footers

        TextView heading = (TextView) findViewById(ViewIds.heading_skl1);
        TextView sub_heading = (TextView) findViewById(ViewIds.sub_heading);
        TextView sub_headingenergi = (TextView) findViewById(ViewIds.sub_headingenergi);

        TextView skl1_footer = (TextView) findViewById(ViewIds.skl1_footer);
        TextView energi_footer = (TextView) findViewById(ViewIds.energi_footer);

        // adding click lisnteners to layout

        RelativeLayout sk1Layout = (RelativeLayout) findViewById(ViewIds.skl1_layout);
        RelativeLayout energizationLayout = (RelativeLayout) findViewById(ViewIds.energizationLayout);
        RelativeLayout inspireLayout = (RelativeLayout) findViewById(ViewIds.layout_inspire);
        ImageView moreSettingIcon = (ImageView) findViewById(ViewIds.icon_setting_more);

        sk1DoneImage = (ImageView) findViewById(ViewIds.sk1_done_img);
        energizationDoneImage = (ImageView) findViewById(ViewIds.energi_done_img);

        sk1DownloadImage = (ImageView) findViewById(ViewIds.iv_skl1_icon);
        energizationDownloadImage = (ImageView) findViewById(ViewIds.iv_skl2_icon);

        //moreDataLayout: These help to create a card which has more data means information in it.
        RelativeLayout moreDataLayout = (RelativeLayout) findViewById(ViewIds.moreDataLayout);

        //To logout User means user session is destroyed.
        TextView logout = (TextView) findViewById(ViewIds.logout);

        // setting progreeeessss barrrrsss sk1 and energiii

        sk1ProgressBar = (ProgressBar) findViewById(ViewIds.pb_sk1);
        energizationProgressBar = (ProgressBar) findViewById(ViewIds.pb_energi);

        // assigning Typefaces to views

        logout.setTypeface(boldTypeface);
        heading.setTypeface(boldTypeface);
        sub_heading.setTypeface(regularTypeface);
        sub_headingenergi.setTypeface(regularTypeface);
        skl1_footer.setTypeface(regularTypeface);
        energi_footer.setTypeface(regularTypeface);


        // getting preff for downloads !!

        SharedPreferences downloadPrefs = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
        SharedPreferences.Editor downloadEditor = downloadPrefs.edit();

        String downloadState = downloadPrefs.getString("SKL1", "");

        if (downloadState.equals("downloading")) {
            downloadEditor.putString("SKL1", "");
            downloadEditor.apply();
        }

        if (downloadState.equals("yesDownloaded")) {

            sk1DownloadImage.setVisibility(View.GONE);
            sk1DoneImage.setVisibility(View.VISIBLE);
        }

        // The same local variable is reused for the "energization" key; the SKL1 row has been
        // fully restored by this point.
        downloadState = downloadPrefs.getString("energization", "");

        if (downloadState.equals("downloading")) {
            downloadEditor.putString("energization", "");
            downloadEditor.apply();
        }

        if (downloadState.equals("yesDownloaded")) {
            energizationDownloadImage.setVisibility(View.GONE);
            energizationDoneImage.setVisibility(View.VISIBLE);
        }


        // Both branches do the same work for a logged-in user: make sure this month's tables
        // exist, then insert today's record. The only difference is that the first branch also
        // stores a non-empty "onceAuto" value, even when no one is logged in, so every later
        // launch takes the else branch.
        SharedPreferences sharedPreferencesAutoPref = getSharedPreferences("AUTO_SYNC", MODE_PRIVATE);
        String onceAuto = sharedPreferencesAutoPref.getString("onceAuto", "");

        if (onceAuto.isEmpty()) {
            if (!loginId.isEmpty()) {

                String monthName = java.util.Calendar.getInstance(java.util.Locale.US)
                        .getDisplayName(java.util.Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
                int year = java.util.Calendar.getInstance(java.util.Locale.US)
                        .get(Calendar.YEAR) % 100;
                result = database.tableExists(monthName.toLowerCase() + '_' + year);
                AppLog.info("AlarmActivity", "result = " + result);

                if (!result) {
                    database.createTable(monthName.toLowerCase() + '_' + year);
                    AppLog.info("AlarmActivity", "result = " + result);
                    database.createTable(monthName.toLowerCase() + "_ofline_" + year);
                    AppLog.info("AlarmActivity", "result = false");
                }

                insertCurrentRecord();
            }

            SharedPreferences autoSyncPrefs = getSharedPreferences("AUTO_SYNC", MODE_PRIVATE);
            SharedPreferences.Editor autoSyncEditor = autoSyncPrefs.edit();
            autoSyncEditor.putString("onceAuto", "8657");
            autoSyncEditor.apply();
        } else {
            if (!loginId.isEmpty()) {
                String monthName = java.util.Calendar.getInstance(java.util.Locale.US)
                        .getDisplayName(java.util.Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
                int year = java.util.Calendar.getInstance(java.util.Locale.US)
                        .get(Calendar.YEAR) % 100;
                result = database.tableExists(monthName.toLowerCase() + '_' + year);
                AppLog.info("AlarmActivity", "result = " + result);

                if (!result) {
                    database.createTable(monthName.toLowerCase() + '_' + year);
                    AppLog.info("AlarmActivity", "result = " + result);
                    database.createTable(monthName.toLowerCase() + "_ofline_" + year);
                    AppLog.info("AlarmActivity", "result = " + result);
                }

                insertCurrentRecord();
            }
        }

        // getting shared preff for states

        SharedPreferences dailyAlarmPrefs = getSharedPreferences("DailyAlarm", MODE_PRIVATE);
        SharedPreferences.Editor dailyAlarmEditor = dailyAlarmPrefs.edit();

        long runOnceAlarm = dailyAlarmPrefs.getLong("runOnceAlarm", 0);

        AppLog.info("WriteData", "OfflineUpload");

        SharedPreferences prevMonthSyncPrefs = getSharedPreferences("PrevMonthSync", MODE_PRIVATE);
        SharedPreferences.Editor prevMonthSyncEditor = prevMonthSyncPrefs.edit();


        // For a logged-in user this overwrites "installationDate" and "installationMonth" on each
        // launch with today's day and this month's table name, e.g. "march_5" in a year ending 05.
        if (!loginId.isEmpty()) {
            String dateS = Utility.getCurrentDay();
            String monthName2 = java.util.Calendar.getInstance(java.util.Locale.US).getDisplayName(java.util.Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
            int today_year = java.util.Calendar.getInstance(java.util.Locale.US).get(Calendar.YEAR) % 100;
            AppLog.info("MissedDaysCal", "monthName2 = " + monthName2 + " & dateS = " + dateS);
            prevMonthSyncEditor.putString("installationDate", dateS+"");
            prevMonthSyncEditor.putString("installationMonth", monthName2.toLowerCase() + '_' + today_year);
            prevMonthSyncEditor.apply();
        }

        // condirtions

        if (!loginId.isEmpty()) {

            // "runOnce" is set to a non-zero value here; onBackPressed and performLogout set it
            // back to 0.
            AppLog.info("MainActivity", "datetime SuccessfullLogin");
            dailyAlarmEditor.putLong("runOnce", 657);
            dailyAlarmEditor.apply();

            // Runs only with a connection. UpdateDateTask posts today's date; SessionDetailsTask
            // reports to DeactivationListener, which either sends a deactivated user to
            // LoginActivity or stores the weekly targets that the row click handlers read.
            if (NetworkUtils.isNetworkAvailable(this)) {

                AsyncTaskUtils.execute(new UpdateDateTask());
                AsyncTaskUtils.execute(new SessionDetailsTask(this, new DeactivationListener()));
                AppLog.info("WriteData", "OnlineUpload");

            }

            // The non-zero value written here stops this block from running again for as long as
            // the key keeps that value.
            if (runOnceAlarm == 0) {
                AppLog.info("AlarmActivity", "datetime SuccessfullLogin");
                dailyAlarmEditor.putLong("runOnceAlarm", 5487);
                dailyAlarmEditor.apply();
            }
        }

        inspireLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation tap opens its screen without a transition animation and finishes
                // this activity, so Back on the new screen does not return to this instance.
                Intent intent = new Intent(MainActivity.this, InspireActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            }
        });

        moreSettingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PreferenceActivity2FromMoreScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            }
        });

        // sk1
        sk1Layout.setOnClickListener(this::onPlayClicked);

        // energi

        energizationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors onPlayClicked for the Energization row: clear the completion marker,
                // then either apply the weekly limit and the network, headset and airplane
                // prompts, or start the download. The limit is read from the "SKL1Target" key, the
                // same one the SKL1 row uses.
                SharedPreferences completedAudioPrefs = getSharedPreferences("PROPERLY_COMPLETED_AUDIO", MODE_PRIVATE);
                SharedPreferences.Editor completedAudioEditor = completedAudioPrefs.edit();
                completedAudioEditor.putString("completed", "");
                completedAudioEditor.apply();

                AppLog.info("MediaPlayerHandsFree", "upluggingState " + upluggingState);

                SharedPreferences downloadPrefs = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                String energizationStr = downloadPrefs.getString("energization", "");

                if (energizationStr.equals("yesDownloaded")) {

                    // The count compared with the limit is the text before the first "_" of the
                    // last database record; an empty record has no tokens and leaves "0".
                    String lastRecord = database.getLastRecord();
                    AppLog.debug("Result1", lastRecord);
                    StringTokenizer tokens = new StringTokenizer(lastRecord, "_");
                    String first = "0";
                    if (tokens.hasMoreTokens()) {
                        first = tokens.nextToken();
                    }


                    SharedPreferences weeklyTargetPrefs = getSharedPreferences("WEEKLY_TARGET", MODE_PRIVATE);
                    final String week = weeklyTargetPrefs.getString("SKL1Target", "");

                    AppLog.debug("init", lastRecord);
                    // Same limit rule as onPlayClicked, written out inline.
                    if (week.equals("6") || week.equals("3")) {
                        if ((Integer.parseInt(week) + 2) - Integer.parseInt(first) <= 0) {
                            Toast.makeText(MainActivity.this, " Target achieved, Come back next week.", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }else{
                        if (3 - Integer.parseInt(first) <= 0) {
                            Toast.makeText(MainActivity.this, " Target achieved, Come back next week.", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Headset and airplane state are read once per tap; the dialogs below act on
                    // these values and do not read them again.
                    final boolean wired = Utility.isHeadsetConnected(MainActivity.this);
                    final boolean airplane = MainActivity.isAirplaneModeOn(MainActivity.this);
                    boolean isNetwork=NetworkUtils.isNetworkAvailable(MainActivity.this);

                    AppLog.info("STATUSWired", "wired = " + wired + " airplane = " + MainActivity.isAirplaneModeOn(MainActivity.this));


                    // With a network available the user gets only a reminder to go offline; the
                    // dialog's one visible button closes it, so the user has to tap the row again
                    // to reach the player.
                    if(isNetwork){

                        final Dialog dialog = new Dialog(MainActivity.this); // Context, this, etc.
                        dialog.setContentView(LayoutIds.s_dialog);
                        dialog.setTitle("Alert");

                        TextView dialogText = (TextView) dialog.findViewById(ViewIds.dialog_text1);
                        dialogText.setTypeface(getRegularTypeface(MainActivity.this));
                        dialogText.setText("Please turn off Wi-Fi and put your phone on airplane mode to avoid interruptions.");

                        Button dialogButtonok = (Button) dialog.findViewById(ViewIds.dialog_button_ok);

                        Button dialogButtonCancel = (Button) dialog.findViewById(ViewIds.dialog_button_cancel);
                        dialogButtonCancel.setVisibility(View.GONE);

                        // The OK button is anchored to the parent's end edge and its LEFT_OF rule
                        // removed, so its position no longer depends on the cancel button hidden
                        // just above.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogButtonok.getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                        params.removeRule(RelativeLayout.LEFT_OF);
                        dialogButtonok.setLayoutParams(params);

                        dialogButtonok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                    }else {
                        // Offline, the headset and airplane flags pick one of four cases; only
                        // with a headset connected and airplane mode on does the player open
                        // without a prompt.
                        if (!wired && !airplane) {
                            final Dialog dialog = new Dialog(MainActivity.this); // Context, this, etc.
                            dialog.setContentView(LayoutIds.s_dialog);
                            dialog.setTitle("Alert");

                            TextView dialogText = (TextView) dialog.findViewById(ViewIds.dialog_text1);
                            dialogText.setTypeface(getRegularTypeface(MainActivity.this));
                            dialogText.setText("Please connect your Earphones/Headphones. \n\nTo avoid any interruptions, put your phone on Airplane mode.");

                            Button dialogButtonok = (Button) dialog.findViewById(ViewIds.dialog_button_ok);

                            Button dialogButtonCancel = (Button) dialog.findViewById(ViewIds.dialog_button_cancel);
                            dialogButtonCancel.setVisibility(View.GONE);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogButtonok.getLayoutParams();
                            params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                            params.removeRule(RelativeLayout.LEFT_OF);
                            dialogButtonok.setLayoutParams(params);

                            dialogButtonok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {   //  mainplayer activity
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, MainActivityPlayerNew.class);
                                    intent.putExtra("session", "Energization");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            dialog.show();


                        } else if (wired && !airplane) {
                            final Dialog dialog = new Dialog(MainActivity.this); // Context, this, etc.
                            dialog.setContentView(LayoutIds.s_dialog);
                            dialog.setTitle("Alert");

                            TextView dialogText = (TextView) dialog.findViewById(ViewIds.dialog_text1);
                            dialogText.setTypeface(getRegularTypeface(MainActivity.this));
                            dialogText.setText("To avoid any interruptions, put your phone on Airplane mode.");

                            Button dialogButtonok = (Button) dialog.findViewById(ViewIds.dialog_button_ok);

                            Button dialogButtonCancel = (Button) dialog.findViewById(ViewIds.dialog_button_cancel);
                            dialogButtonCancel.setVisibility(View.GONE);


                            dialogButtonok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {   //  mainplayer activity
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, MainActivityPlayerNew.class);
                                    intent.putExtra("session", "Energization");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            dialog.show();


                        } else if (!wired && airplane) {
                            final Dialog dialog = new Dialog(MainActivity.this); // Context, this, etc.
                            dialog.setContentView(LayoutIds.s_dialog);
                            dialog.setTitle("Alert");

                            TextView dialogText = (TextView) dialog.findViewById(ViewIds.dialog_text1);
                            dialogText.setTypeface(getRegularTypeface(MainActivity.this));
                            dialogText.setText("Please connect your Earphones/Headphones.");

                            Button dialogButtonok = (Button) dialog.findViewById(ViewIds.dialog_button_ok);

                            Button dialogButtonCancel = (Button) dialog.findViewById(ViewIds.dialog_button_cancel);


                            dialogButtonok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {   //  mainplayer activity
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, MainActivityPlayerNew.class);
                                    intent.putExtra("session", "Energization");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            dialog.show();


                        } else {
                            // Headset connected, airplane mode on and no network: opens the player
                            // for the "Energization" session and finishes this screen.
                            Intent intent = new Intent(MainActivity.this, MainActivityPlayerNew.class);
                            intent.putExtra("session", "Energization");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                            finish();
                        }
                    }


                } else {

                    // A tap while the state is "downloading" does nothing, so repeated taps cannot
                    // start a second task writing the same file.
                    if (!energizationStr.equals("downloading")) {
                        startEnergizationDownload();
                    }

                }

                // The seek marker is cleared after every path except the two weekly-limit returns
                // above, which leave it as it was.
                SharedPreferences sharedPreferencesGetPrefsDidseek = getSharedPreferences("DID_SEEK_BAR", MODE_PRIVATE);
                SharedPreferences.Editor editorMediaDidseek = sharedPreferencesGetPrefsDidseek.edit();
                editorMediaDidseek.putString("didSeek", "");
                editorMediaDidseek.apply();
            }
        });

        // More Data Layout
        moreDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MoreDataPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            }
        });

        // Logout

        logout.setOnClickListener(this::onLogoutClicked);
    }

    /**
     * Starts the SKL1 download when online: makes sure the download folder exists, points sk1File
     * at the target, shows the progress bar, runs Sk1DownloadTask with the URL and the tag "sk1",
     * and stores "downloading" so repeated taps and the next onCreate can tell a download was
     * started. If the folder cannot be created the method returns before any view or stored state
     * changes.
     */
    private void startSk1Download() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), "Downloading started!", Toast.LENGTH_SHORT).show();
            File folder = new File(getFilesDir(), "/SwarajSelvitiaFilesN");
            AppLog.info("Filepath", folder.getAbsolutePath());

            if (!folder.exists()) {
                boolean wasSuccessful = folder.mkdirs();
                if (!wasSuccessful) {
                    AppLog.info("AppHere", "failed to create directory");
                    Toast.makeText(getApplicationContext(), "Failed to store file.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // sk1File has to be assigned before execute, because doInBackground opens it for
            // writing on the worker thread.
            sk1File = new File(getFilesDir(), "/SwarajSelvitiaFilesN/SwaRajSelvitia8_2024_1.mp3");

            sk1DownloadImage.setVisibility(View.GONE);
            sk1ProgressBar.setVisibility(View.VISIBLE);
            new Sk1DownloadTask().execute(ServerConfig.url("https://app.example/media/audio/level1_2024_1.mp3"), "sk1");

            // onProgressUpdate and onPostExecute run on the main thread, the same thread as this
            // method, so they cannot run before this write has been applied.
            SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
            SharedPreferences.Editor editor = getFile.edit();
            editor.putString("SKL1", "downloading");
            editor.apply();
        } else {
            Toast.makeText(MainActivity.this, "It seems you are offline.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as startSk1Download for the Energization file: it uses energizationFile, the tag
     * "ener" and the "energization" key of DOWNLOAD_FILE_TRACK.
     */
    private void startEnergizationDownload() {
        if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
            Toast.makeText(getApplicationContext(), "Downloading started!", Toast.LENGTH_SHORT).show();
            File folder = new File(getFilesDir(), "/SwarajSelvitiaFilesN");
            if (!folder.exists()) {
                boolean wasSuccessful = folder.mkdirs();
                if (!wasSuccessful) {
                    AppLog.info("AppHere", "failed to create directory");
                    Toast.makeText(getApplicationContext(), "Failed to store file.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            energizationFile = new File(getFilesDir(), "/SwarajSelvitiaFilesN/SwaRajSelvitia8_2024_extended_1.mp3");

            energizationDownloadImage.setVisibility(View.GONE);
            energizationProgressBar.setVisibility(View.VISIBLE);
            new EnergizationDownloadTask().execute(ServerConfig.url("https://app.example/media/audio/level1_2024_extended_1.mp3"), "ener");

            SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
            SharedPreferences.Editor editor = getFile.edit();
            editor.putString("energization", "downloading");
            editor.apply();
        } else {
            Toast.makeText(MainActivity.this, "It seems you are offline.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores today's date for the current loginId through DatabaseHelper.insertRecord, so loginId
     * must be set first. The boolean result is only logged; a failed insert does not interrupt
     * onCreate.
     */
    private void insertCurrentRecord() {
        currentDate = Utility.getCurrentDay();
        boolean result = database.insertRecord(loginId, currentDate);
        AppLog.info("MainActivity", "SQLITE MainActivity result" + result);
    }

    @Override
    protected void onDestroy() {
        // Undoes the headset registration and the three LocalBroadcastManager registrations made
        // in onCreate; the system registration of downloadUpdateReceiver is undone separately in
        // onPause.
        unregisterReceiver(headsetReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sk1ProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(energizationProgressReceiver);
        super.onDestroy();
    }


    /**
     * Downloads one file into sk1File on a background thread and reports whole-number percentages.
     * Progress and the failure marker go out as "updateSk1" local broadcasts, the outcome is kept
     * in sk1Failed for onPostExecute, and the result passed on is always null.
     */
    private class Sk1DownloadTask extends AsyncTask<String, String, String> {
        String name = "";

        @Override
        protected String doInBackground(String... sUrl) {
            AppLog.debug("MAINActivity", "do in background");

            try {
                // sUrl[0] is the address and sUrl[1] the tag passed by startSk1Download.
                URL url = new URL(sUrl[0]);
                name = sUrl[1];
                // Each task clears only its own failure flag, so a failure the other task has
                // not yet shown stays set.
                sk1Failed = 0;
                downloadStatus = 0;
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // Input from the connection opened above (8k buffer), output to the file. Both
                // are closed on every path, failures included.
                try (InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
                     OutputStream output = new FileOutputStream(sk1File)) {

                    // Reads in chunks of up to 2048 bytes; count is the number of bytes actually
                    // read, so only that many are written.
                    byte data[] = new byte[2048];

                    long total = 0;

                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        // writing data to file
                        output.write(data, 0, count);

                    }
                    // flushing output
                    output.flush();
                }

            } catch (Exception e) {
                AppLog.error("Error: ", e.toString());
                // Any exception, whether from the URL, the connection, a read or a write, deletes
                // the partial file and sets sk1Failed, which onPostExecute turns into the failure
                // display. With the file gone, the existence check in onCreate also clears the
                // stored state on the next launch.
                File file = new File(sk1File + "");
                file.delete();
                sk1Failed = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            AppLog.debug("MAINActivity", "on post excute!");
            // Runs on the main thread after doInBackground. On failure it restores the download
            // icon, clears the stored state and broadcasts "-1", which the receiver handles the
            // same way because sk1Failed is still 1. On success it shows the done icon and stores
            // "yesDownloaded".
            if (sk1Failed == 1) {

                sk1ProgressBar.setVisibility(View.GONE);
                sk1DownloadImage.setVisibility(View.VISIBLE);
                sk1DoneImage.setVisibility(View.GONE);
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("SKL1", "");
                editor.apply();

                Intent intent = new Intent("updateSk1");
                intent.putExtra("val", "-1");
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);

                Toast.makeText(MainActivity.this, "Download failed!", Toast.LENGTH_SHORT).show();
            } else {
                sk1ProgressBar.setVisibility(View.GONE);
                sk1DownloadImage.setVisibility(View.GONE);
                sk1DoneImage.setVisibility(View.VISIBLE);
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("SKL1", "yesDownloaded");
                editor.apply();

                Toast.makeText(MainActivity.this, "Download successful!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Broadcasts a percentage only when it differs from the last one published, so chunks
            // that round to the same percent send nothing. For example about 2048 reads of a 4 MB
            // file with a known length produce at most 101 broadcasts, one for each value from 0
            // to 100.
            AppLog.info("NewProgress", "val SK1 = " + Integer.parseInt(progress[0]));
            String tempSk1Progress;

            tempSk1Progress = progress[0];
            if (!tempSk1Progress.equals(sk1Progress + "")) {
                AppLog.info("TestP", "currentValSk1 = " + tempSk1Progress);
                Intent intent = new Intent("updateSk1");
                intent.putExtra("val", "" + progress[0]);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
            }
            sk1Progress = tempSk1Progress;
        }
    }

    /**
     * sk1Progress and energizationProgress hold the last percentage each task published and are
     * compared in onProgressUpdate; both start empty, so the first value of the first download is
     * always sent.
     */
    private String sk1Progress = "", lastSk1Progress = "", energizationProgress = "";
    private int progressCount = 0;


    /**
     * Same download loop as Sk1DownloadTask, writing energizationFile and reporting through
     * "updateEnergization" broadcasts and energizationFailed. Its input buffer is 2048 bytes
     * instead of 8192; this changes only how the connection stream is buffered, not how progress
     * is computed.
     */
    private class EnergizationDownloadTask extends AsyncTask<String, String, String> {
        String name = "";

        @Override
        protected String doInBackground(String... sUrl) {
            AppLog.debug("MAINActivity", "do in background");

            try {
                URL url = new URL(sUrl[0]);
                name = sUrl[1];
                downloadStatus = 0;
                // As in Sk1DownloadTask, only this task's own flag is cleared.
                energizationFailed = 0;
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // Input from the connection opened above (2k buffer), output to the file. Both
                // are closed on every path, failures included.
                try (InputStream input = new BufferedInputStream(conection.getInputStream(), 2048);
                     OutputStream output = new FileOutputStream(energizationFile)) {

                    byte data[] = new byte[2048];

                    long total = 0;

                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called

                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                        // writing data to file
                        output.write(data, 0, count);

                    }
                    // flushing output
                    output.flush();
                }

            } catch (Exception e) {
                // Deletes the partial file, so the existence check in onCreate also clears the
                // stored state on the next launch.
                File file = new File(energizationFile + "");
                file.delete();
                energizationFailed = 1;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            AppLog.debug("MAINActivity", "on post excute!");

            // Mirrors Sk1DownloadTask.onPostExecute for the Energization row and the
            // "energization" key.
            if (energizationFailed == 1) {
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("energization", "");
                editor.apply();
                energizationProgressBar.setVisibility(View.GONE);
                energizationDownloadImage.setVisibility(View.VISIBLE);
                energizationDoneImage.setVisibility(View.GONE);

                Intent intent = new Intent("updateEnergization");
                intent.putExtra("val", "-1");
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);

                Toast.makeText(MainActivity.this, "Download failed!", Toast.LENGTH_SHORT).show();
            } else {
                SharedPreferences getFile = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
                SharedPreferences.Editor editor = getFile.edit();
                editor.putString("energization", "yesDownloaded");
                editor.apply();
                energizationProgressBar.setVisibility(View.GONE);
                energizationDownloadImage.setVisibility(View.GONE);
                energizationDoneImage.setVisibility(View.VISIBLE);
                Toast.makeText(MainActivity.this, "Download successful!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            AppLog.info("NewProgress", "val = " + Integer.parseInt(progress[0]));
            String tempEnergizationProgress;

            tempEnergizationProgress = progress[0];
            if (!tempEnergizationProgress.equals(energizationProgress + "")) {

                AppLog.info("TestP", "currentValEnergization = " + tempEnergizationProgress);
                Intent intent = new Intent("updateEnergization");
                intent.putExtra("val", "" + progress[0]);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);

            }
            energizationProgress = tempEnergizationProgress;

        }
    }

    /**
     * getRegularTypeface - method to return reqular TypeFace.
     **/
    private static Typeface getRegularTypeface(MainActivity mainActivity) {
        // Returns the typeface loaded in onCreate; before onCreate has run the field is still
        // null.
        return mainActivity.regularTypeface;
    }

    /**
     * getLoginId - returns the logged in user's id.
     **/
    static String getLoginId(MainActivity mainActivity) {
        // Called by DialogDismissCallback when the logout confirmation is dismissed, so logout
        // uses the id held at that moment.
        return mainActivity.loginId;
    }


    /**
     * isAirplaneModeOn - checking is phone on currently on Airplane Mode.
     **/
    private static boolean isAirplaneModeOn(Context context) {
        // Reads the airplane-mode system setting; an absent value counts as 0, and any non-zero
        // value means airplane mode is on.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * HeadsetReceiver - inner class helps to handel if audio was Wired or not
     **/

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.info("MediaPlayerHandsFree", "MusicIntentReceiver called....");
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The "state" extra is 0 when unplugged and 1 when plugged; a missing extra gives
                // -1, which takes the default case and leaves upluggingState unchanged.
                int state = intent.getIntExtra("state", -1);
                String message = "";
                AppLog.info("MediaPlayerHandsFree", "state = " + state);

                switch (state) {
                    case 0:
                        upluggingState = 0;
                        message = "Headset is unplugged";
                        break;
                    case 1:
                        upluggingState = 1;
                        message = "Headset is plugged";
                        break;
                    default:
                        message = "I have no idea what the headset state is";
                }
                AppLog.info("MediaPlayerHandsFree", message);
            }
        }
    }

    /**
     * AsyncTask class for UpdateDateTask means helps to update Date.
     **/

    class UpdateDateTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            // The background thread only builds and enqueues the Retrofit call; the request then
            // runs asynchronously and the callback is delivered later, on the main thread with
            // Retrofit's Android defaults, so it can show a Toast.
            uploadDateToServer();
            return null;
        }

    }

    /**
     * uploadDateToServer - sends the current date of the logged in user to the server.
     **/
    private void uploadDateToServer() {
        // Sends today's date with loginId, the other arguments being fixed "0" strings. A reply
        // containing "Could not insert" is shown as "Date Already updated"; other replies and
        // network failures produce nothing visible.
        currentDate = Utility.getCurrentDay();

        AppLog.info("updateDateFirst", "uploadDate firstTimeSuccessFulLogin dateCurrent = " + currentDate);
        // A new Retrofit instance with the scalars converter is built on each call, so
        // response.body() is the reply as a plain String or null.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerConfig.url("https://app.example/api/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        ApiService api = retrofit.create(ApiService.class);
        Call call = api.updateDate12("0", loginId, currentDate, "0", "0", "0", "0");
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

                String reply = (String) response.body();
                AppLog.info("primaryKey", "pk test response " + reply);
                if (reply != null) {
                    if (reply.contains("Could not insert")) {
                        Toast.makeText(MainActivity.this, "Date Already updated", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }
        });
    }

    /**
     * DailyRecordsListener - handles the daily records fetched from the server.
     **/

    private class DailyRecordsListener implements AsyncTaskCompleteListener {

        @Override
        public void onResult(Object result) {
            // Receives the result of ExistingInstallerDataTask. An error shows a connectivity
            // toast and nothing is written.
            handleDailyRecordsResponse((String) result);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(ApiException error) {
            Toast.makeText(MainActivity.this.getApplicationContext(), "Failed to fetch the data.\nPlease check your internet connection!", Toast.LENGTH_SHORT).show();
        }

        public void handleDailyRecordsResponse(String result) {
            // Skips a null or empty reply and the literal "false"; anything else is parsed, and
            // malformed JSON is caught inside parseDailyRecordsJson.
            if (result != null && result.length() > 0 && !result.equals("false")) {
                parseDailyRecordsJson(result);
            }
        }
    }

    /**
     * parseDailyRecordsJson - This Method Parse the JSON which we get from a server of all Dates Records.
     **/

    private void parseDailyRecordsJson(String serverRecords) {

        try {
            // Expects {"result": [ {date, SKL1, SKL2, Energization, interruption}, ... ]}. Each
            // row is written to SQLite through insertServerRecord with the flag "yes". A row
            // without one of these keys throws JSONException, which ends the loop: earlier rows
            // stay stored and later ones are skipped.
            JSONObject reader = new JSONObject(serverRecords);
            JSONArray jsonArray = reader.getJSONArray("result");
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject row = jsonArray.getJSONObject(i);

                    String date = row.getString("date");
                    String skl1 = row.getString("SKL1");
                    String skl2 = row.getString("SKL2");
                    String energization = row.getString("Energization");
                    String interruption = row.getString("interruption");

                    AppLog.info("UserNameFromServ", i + "#### date " + date + " skl1Target " + skl1 + " skl2Target " + skl2 + " energizationTarget" + energization + " interruption = " + interruption);

                    serverResult.put("1", date);
                    serverResult.put("2", skl1);
                    serverResult.put("3", skl2);
                    serverResult.put("4", energization);
                    serverResult.put("5", interruption);

                    // Insert data from server in sqlite
                    boolean insertedServerRecord = database.insertServerRecord(loginId, date, skl1, skl2, energization, interruption, "yes");
                    AppLog.info("UserNameFromServ", "SQLITE " + insertedServerRecord);
                }
            }
            AppLog.info("UserNameFromServ", "map " + serverResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * updateServerRecords - stores the updated records returned by the server.
     **/

    private void updateServerRecords(String serverRecords) {

        try {
            // Same row format plus "month" and "year"; rows go through insertUpdatedRecord under
            // the id read from sessionStore rather than loginId. A failed insert is logged and the
            // loop moves to the next row.
            JSONObject reader = new JSONObject(serverRecords);
            JSONArray jsonArray = reader.getJSONArray("result");
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject row = jsonArray.getJSONObject(i);

                    String date = row.getString("date");
                    String skl1 = row.getString("SKL1");
                    String skl2 = row.getString("SKL2");
                    String energization = row.getString("Energization");
                    String interruption = row.getString("interruption");
                    String month = row.getString("month");
                    String year = row.getString("year");

                    if (!database.insertUpdatedRecord(sessionStore.getUniqueId(), date, skl1, skl2, energization, interruption, month, year, "yes")) {
                        AppLog.info("DataBase", "insertFromServerTheUpdatedValues Failed");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * LogoutListener - handles the result of uploading offline records before logout.
     **/

    private class LogoutListener implements AsyncTaskCompleteListener {
        @Override
        public void onResult(Object result) {
            handleLogoutResponse((String) result);
        }

        @Override
        public void onStart() {
            LoadingDialogHelper.showDialog(MainActivity.this, "", false);
        }

        @Override
        public void onFinish() {
            LoadingDialogHelper.dismissDialog();
        }

        @Override
        public void onError(ApiException error) {
            LoadingDialogHelper.dismissDialog();
        }

        public void handleLogoutResponse(String result) {
            // A reply containing "success" means the offline rows reached the server, so local
            // data and session are cleared; any other reply keeps the user logged in and shows a
            // retry toast. onError only hides the loading dialog, so the user stays logged in then
            // as well.
            if (result != null && result.length() > 0 && result.contains("success")) {
                performLogout();
            } else {
                Toast.makeText(MainActivity.this.getApplicationContext(), "Failed to logout, Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * ExistenceCheckListener - loads previous month records when the server reports they exist.
     **/

    private class ExistenceCheckListener implements AsyncTaskCompleteListener {
        @Override
        public void onResult(Object result) {
            handleExistenceResponse((String) result);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(ApiException error) {
        }

        public void handleExistenceResponse(String result) {

            // Only a reply that trims to exactly "exists" starts PrevMonthDataLoader, whose result
            // goes to PrevMonthListener and then to storePrevMonthRecords.
            if (result != null && !result.isEmpty() && result.trim().equals("exists") && result.trim().contains("exists")) {
                (new PrevMonthDataLoader(MainActivity.this, new PrevMonthListener())).start();
            }
        }
    }

    /**
     * PrevMonthCheckTask - asks the server to check the previous month data of the user.
     **/

    class PrevMonthCheckTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ServerConfig.url("https://app.example/api/"))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();

            ApiService api = retrofit.create(ApiService.class);
            Call call = api.checkExistencePrevMonth(loginId);
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {

                }

                @Override
                public void onFailure(Call call, Throwable t) {

                }
            });
            return null;
        }
    }

    /**
     * PrevMonthListener - stores the previous month records returned by the server.
     **/

    private class PrevMonthListener implements AsyncTaskCompleteListener {
        @Override
        public void onResult(Object result) {
            handlePrevMonthResponse((String) result);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(ApiException error) {
        }

        public void handlePrevMonthResponse(String result) {
            // Any non-empty reply is passed on; storePrevMonthRecords catches replies that are not
            // valid JSON.
            if (result != null && result.length() > 0) {
                storePrevMonthRecords(result);
            }
        }
    }

    /**
     * OfflineUploadListener - handles the offline upload result, then fetches records from the server.
     **/

    private class OfflineUploadListener implements AsyncTaskCompleteListener {
        @Override
        public void onResult(Object result) {
            // Result of the SyncOfflineDataTask started in syncOfflineRecords; the loading dialog
            // is shown while it runs and hidden on finish or error.
            handleOfflineUploadResponse((String) result);
        }

        @Override
        public void onStart() {
            LoadingDialogHelper.showDialog(MainActivity.this, "", false);
        }

        @Override
        public void onFinish() {
            LoadingDialogHelper.dismissDialog();
        }

        @Override
        public void onError(ApiException error) {
            LoadingDialogHelper.dismissDialog();
            // After an upload error the server's records are still fetched, exactly as after a
            // reply.
            new ExistingInstallerDataTask(MainActivity.this, new DailyRecordsListener()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            new WeeklyDataTask(MainActivity.this, new UpdatedRecordsListener()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        public void handleOfflineUploadResponse(String result) {

            // Local offline data and logs are cleared only when the reply contains "success". Both
            // fetch tasks then run in either case on SERIAL_EXECUTOR, so they run one after the
            // other in the order queued.
            if (result != null && result.length() > 0 && result.contains("success")) {
                database.clearData();
                database.clearLogs();
            }
            (new ExistingInstallerDataTask(MainActivity.this, new DailyRecordsListener())).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            (new WeeklyDataTask(MainActivity.this, new UpdatedRecordsListener())).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

    }

    /**
     * UpdatedRecordsListener - handles the updated records fetched from the server.
     **/
    private class UpdatedRecordsListener implements AsyncTaskCompleteListener {
        @Override
        public void onResult(Object result) {
            handleUpdatedRecordsResponse((String) result);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(ApiException error) {
        }

        public void handleUpdatedRecordsResponse(String result) {
            // Skips a null or empty reply and the literal "false"; anything else goes to
            // updateServerRecords.
            if (result != null && result.length() > 0 && !result.equals("false")) {
                updateServerRecords(result);
            }
        }
    }

    /**
     * performLogout - clears the local data and session, then closes the screen.
     **/
    private void performLogout() {
        // Queues PrevMonthCheckTask, clears the three local stores (a failure is only logged and
        // does not stop logout), clears both session stores, sets "runOnce" back to 0 and closes
        // the screen.
        AsyncTaskUtils.execute(new PrevMonthCheckTask());
        boolean deleteData = database.clearData();
        if (!deleteData) {
            AppLog.info("deleteData", "false");
        }
        boolean deleteOffline = database.clearOfflineData();
        if (!deleteOffline) {
            AppLog.info("delete Offline", "false");
        }
        boolean deleteLog = database.clearLogs();
        if (!deleteLog) {
            AppLog.info("Delete Log", "false");
        }
        accountManager.logout();
        sessionStore.clearSession();
        SharedPreferences dailyAlarmPrefs = getSharedPreferences("DailyAlarm", MODE_PRIVATE);
        SharedPreferences.Editor editor = dailyAlarmPrefs.edit();
        editor.putLong("runOnce", 0);
        editor.apply();
        finish();
    }

    /**
     * logoutUser - uploads pending offline records before logging out, or logs out directly.
     **/
    public void logoutUser(String id) {
        // loginId is overwritten with the given id first. Pending offline rows are sent as the
        // text of List.toString(), and logout then waits for LogoutListener; with no pending rows
        // it logs out at once.
        loginId = id;
        List offlineRecords = database.getOfflineRecords();
        if (offlineRecords.size() > 0) {
            AsyncTaskUtils.execute(new UploadOfflineDataTask(this, new LogoutListener(), offlineRecords.toString()));
        } else {
            performLogout();
        }
    }

    /**
     * storePrevMonthRecords - stores the previous month records in the database.
     **/

    private void storePrevMonthRecords(String serverRecords) {

        try {
            JSONObject reader = new JSONObject(serverRecords);
            JSONArray jsonArray = reader.getJSONArray("result");

            // Every non-null row is inserted through insertExistingRecord, after making sure the
            // previous month's table exists. A missing key throws JSONException, which stops the
            // loop with earlier rows already stored.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject row = jsonArray.getJSONObject(i);

                if (row != null) {

                    String date = row.getString("date");
                    String skl1 = row.getString("SKL1");
                    String skl2 = row.getString("SKL2");
                    String energization = row.getString("Energization");
                    String interruption = row.getString("interruption");

                    AppLog.info("UserNameFromServ", i + "#### date " + date + " skl1Target " + skl1 + " skl2Target " + skl2 + " energizationTarget" + energization + " interruption = " + interruption);

                    prevMonthResult.put("1", date);
                    prevMonthResult.put("2", skl1);
                    prevMonthResult.put("3", skl2);
                    prevMonthResult.put("4", energization);
                    prevMonthResult.put("5", interruption);


                    // One month is subtracted from the current time, so January rolls back to
                    // December of the year before; for example a year ending 25 gives
                    // "december_24".
                    Calendar prevTime = Calendar.getInstance(java.util.Locale.US);
                    prevTime.add(Calendar.MONTH, -1);
                    String monthPrevString = prevTime.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
                    int prev_year = prevTime.get(Calendar.YEAR) % 100;

                    boolean prevMONTHTable = database.tableExists(monthPrevString.toLowerCase() + '_' + prev_year);
                    AppLog.info("UserNameFromServ", "SQLITE prevMONTHTable" + prevMONTHTable);


                    if (!prevMONTHTable) {
                        database.createTable(monthPrevString.toLowerCase() + "_" + prev_year);
                    }
                    boolean resultOfExistingInsertion = database.insertExistingRecord(loginId, date, skl1, skl2, energization, interruption, "yes");
                    AppLog.info("UserNameFromServ", "resultOfExistingInsertion " + resultOfExistingInsertion);
                }
            }
            AppLog.info("UserNameFromServ", "map " + prevMonthResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * syncOfflineRecords - uploads offline records, or fetches the records from the server when there are none.
     **/

    private void syncOfflineRecords(String id) {
        AppLog.info("NewIssueOffline", "START");
        // loginId is overwritten with the given id. Pending rows are uploaded first and
        // OfflineUploadListener then starts the fetches; with no pending rows the fetches start
        // straight away. In both cases CheckMonthDataLoader starts right after, without waiting
        // for the upload or the fetches.
        loginId = id;

        List offlineRecords = database.getOfflineRecords();
        AppLog.info("NewIssueOffline1", "\n " + offlineRecords.toString());
        if (offlineRecords.size() > 0) {
            // The pending rows are sent as the text produced by List.toString().
            new SyncOfflineDataTask(MainActivity.this, new OfflineUploadListener(), offlineRecords.toString()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            // get updated records from server
            new ExistingInstallerDataTask(MainActivity.this, new DailyRecordsListener()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            new WeeklyDataTask(MainActivity.this, new UpdatedRecordsListener()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        (new CheckMonthDataLoader(this, new ExistenceCheckListener())).start();
        AppLog.info("NewIssueOffline", "END");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with Back resets "runOnce" to 0 and turns the sync-engaged flag off.
        SharedPreferences dailyAlarmPrefs = getSharedPreferences(
                "DailyAlarm", MODE_PRIVATE);
        SharedPreferences.Editor editor = dailyAlarmPrefs.edit();
        editor.putLong("runOnce", 0);
        editor.apply();
        sessionStore.setSyncEngaged(false);
        finish();
    }

    /**
     * Handles a tap on the SKL1 row. If the file is not recorded as downloaded, it starts the
     * download unless one is already in flight. Otherwise it applies the weekly limit to the count
     * at the start of the last database record, then opens the player for session "SKL1" or shows
     * a prompt chosen by network, headset and airplane state.
     */
    private void onPlayClicked(View view) {
        // The completion marker is cleared on every tap, before any check, so a tap that is
        // refused also clears it.
        SharedPreferences completedAudioPrefs = getSharedPreferences("PROPERLY_COMPLETED_AUDIO", MODE_PRIVATE);
        SharedPreferences.Editor completedAudioEditor = completedAudioPrefs.edit();
        completedAudioEditor.putString("completed", "");
        completedAudioEditor.apply();

        AppLog.info("MediaPlayerHandsFree", "upluggingState " + upluggingState);

        SharedPreferences downloadPrefs = getSharedPreferences("DOWNLOAD_FILE_TRACK", MODE_PRIVATE);
        String sk1Str = downloadPrefs.getString("SKL1", "");

        if (sk1Str.equals("yesDownloaded")) {
            // The count is the text before the first "_" of the last record, and an empty record
            // has no tokens and leaves "0". For example a record starting "2_" gives 2, so with
            // the default limit of 3 one more play is allowed.
            String lastRecord = database.getLastRecord();
            AppLog.debug("Result1", lastRecord);
            StringTokenizer tokens = new StringTokenizer(lastRecord, "_");
            String first = "0";
            if (tokens.hasMoreTokens()) {
                first = tokens.nextToken();
            }


            SharedPreferences weeklyTargetPrefs = getSharedPreferences("WEEKLY_TARGET", MODE_PRIVATE);
            final String week = weeklyTargetPrefs.getString("SKL1Target", "");

            AppLog.debug("init", lastRecord);

            int weeklyTarget;
            // Weekly limit rule: a stored SKL1Target of 6 gives a limit of 8, 3 gives 5, and any
            // other value gives 3. For example, a target of "6" and a last record starting "8_"
            // gives 8 - 8 = 0, so playback is refused with the toast below.
            if (week.equals("6") || week.equals("3")) {
                weeklyTarget = Integer.parseInt(week) + 2;
            } else {
                weeklyTarget = 3;
            }

            if (weeklyTarget - Integer.parseInt(first) <= 0) {
                Toast.makeText(MainActivity.this, " Target achieved, Come back next week.", Toast.LENGTH_LONG).show();
                return;
            }

            // Headset and airplane state are read once per tap; the dialogs below act on these
            // values and do not read them again.
            final boolean wired =Utility.isHeadsetConnected(MainActivity.this);
            final boolean airplane = MainActivity.isAirplaneModeOn(MainActivity.this);
            boolean isNetwork = NetworkUtils.isNetworkAvailable(this);

            AppLog.info("STATUSWired", "wired = " + wired + " airplane = " + MainActivity.isAirplaneModeOn(MainActivity.this));

            // With any network the user gets only a reminder to go offline, and the one visible
            // button just closes it, so reaching the player takes another tap once offline.
            if (isNetwork) {
                final Dialog dialog = new Dialog(MainActivity.this); // Context, this, etc.
                dialog.setContentView(LayoutIds.s_dialog);
                dialog.setTitle("Alert");


                TextView dialogText = dialog.findViewById(ViewIds.dialog_text1);
                dialogText.setTypeface(getRegularTypeface(MainActivity.this));
                dialogText.setText("Please turn off Wi-Fi and put your phone on airplane mode to avoid interruptions.");


                Button dialogButtonok = dialog.findViewById(ViewIds.dialog_button_ok);
                Button dialogButtonCancel = dialog.findViewById(ViewIds.dialog_button_cancel);

                dialogButtonok.setOnClickListener(new DialogDismissClickListener(this, dialog));
                dialogButtonCancel.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogButtonok.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                params.removeRule(RelativeLayout.LEFT_OF);
                dialogButtonok.setLayoutParams(params);

                dialog.show();

            } else {
                // Offline, the headset and airplane flags pick one of four cases; only with a
                // headset connected and airplane mode on does the player open without a prompt.
                if (!wired && !airplane) {
                    final Dialog dialog = new Dialog(MainActivity.this); // Context, this, etc.
                    dialog.setContentView(LayoutIds.s_dialog);
                    dialog.setTitle("Alert");


                    TextView dialogText = dialog.findViewById(ViewIds.dialog_text1);
                    dialogText.setTypeface(getRegularTypeface(MainActivity.this));
                    dialogText.setText("Please connect your Earphones/Headphones. \n\nTo avoid any interruptions, put your phone on Airplane mode.");

                    Button dialogButtonok = dialog.findViewById(ViewIds.dialog_button_ok);
                    Button dialogButtonCancel = dialog.findViewById(ViewIds.dialog_button_cancel);
                    dialogButtonCancel.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogButtonok.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                    params.removeRule(RelativeLayout.LEFT_OF);
                    dialogButtonok.setLayoutParams(params);


                    dialogButtonok.setOnClickListener(new DialogDismissOnlyListener(this, dialog));

                    //  mainplayer activity
                    dialogButtonCancel.setOnClickListener(new DialogPlayerClickListener(this, dialog));

                    dialog.show();


                } else if (wired && !airplane) {
                    final Dialog dialog = new Dialog(MainActivity.this); // Context, this, etc.
                    dialog.setContentView(LayoutIds.s_dialog);
                    dialog.setTitle("Alert");


                    TextView dialogText = dialog.findViewById(ViewIds.dialog_text1);
                    dialogText.setTypeface(getRegularTypeface(MainActivity.this));
                    dialogText.setText("To avoid any interruptions, put your phone on Airplane mode.");

                    Button dialogButtonok = dialog.findViewById(ViewIds.dialog_button_ok);
                    Button dialogButtonCancel = dialog.findViewById(ViewIds.dialog_button_cancel);
                    dialogButtonCancel.setVisibility(View.GONE);

                    dialogButtonok.setOnClickListener(new DialogDismissOnlyListener(this, dialog));

                    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {   //  mainplayer activity
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(MainActivity.this, MainActivityPlayerNew.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("session", "SKL1");
                            startActivity(intent);
                            finish();
                        }
                    });

                    dialog.show();


                } else if (!wired && airplane) {
                    // No headset but airplane mode on: the message comes from the
                    // headphones_required_message string, and in this case the cancel button stays
                    // visible and opens the player while OK only closes the dialog.
                    final Dialog dialog = new Dialog(MainActivity.this); // Context, this, etc.
                    dialog.setContentView(LayoutIds.s_dialog);
                    dialog.setTitle("Alert");


                    TextView dialogText = dialog.findViewById(ViewIds.dialog_text1);
                    dialogText.setTypeface(getRegularTypeface(MainActivity.this));
                    dialogText.setText(getString(StringIds.headphones_required_message));


                    Button dialogButtonok = dialog.findViewById(ViewIds.dialog_button_ok);
                    Button dialogButtonCancel = dialog.findViewById(ViewIds.dialog_button_cancel);

                    dialogButtonok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {   //  mainplayer activity
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(MainActivity.this, MainActivityPlayerNew.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("session", "SKL1");
                            startActivity(intent);
                            finish();
                        }
                    });

                    dialog.show();


                } else {
                    // Headset connected, airplane mode on and no network: opens the player for the
                    // "SKL1" session and finishes this screen.
                    Intent intent = new Intent(MainActivity.this, MainActivityPlayerNew.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("session", "SKL1");
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            if (!sk1Str.equals("downloading")) {
                startSk1Download();
            }

        }
        // The seek marker is cleared after every path except the weekly-limit return above, which
        // leaves it as it was.
        SharedPreferences sharedPreferencesGetPrefsDidseek = getSharedPreferences("DID_SEEK_BAR", MODE_PRIVATE);
        SharedPreferences.Editor editorMediaDidseek = sharedPreferencesGetPrefsDidseek.edit();
        editorMediaDidseek.putString("didSeek", "");
        editorMediaDidseek.apply();
    }

    private void onLogoutClicked(View view) {
        // Logout is offered only while online, because logoutUser may first have to upload pending
        // offline rows. The confirmation receives a DialogDismissCallback, whose dismiss() calls
        // logoutUser with the login id held at that moment.
        if (NetworkUtils.isNetworkAvailable(this)) {
            Utility.showConfirmDialog(this, getString(StringIds.are_you_sure_want_to_logout),
                    getString(StringIds.colorPrimaryAudioPlayer), new DialogDismissCallback(this));
        } else {
            Toast.makeText(this, "Can't logout without internet.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter downloadIntent = new IntentFilter("on_download_upate");
        // Registered with the system on every resume, in addition to the LocalBroadcastManager
        // registration made in onCreate. Not exported, so other apps cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(downloadUpdateReceiver, downloadIntent, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadUpdateReceiver, downloadIntent);
        }
    }

    @Override
    public void onPause() {
        // Undoes the system registration made in onResume.
        unregisterReceiver(downloadUpdateReceiver);
        super.onPause();
    }

    private class DeactivationListener implements AsyncTaskCompleteListener {

        @Override
        public void onResult(Object result) {
            // Receives the result of SessionDetailsTask started in onCreate; on error the
            // exception's message is shown as a toast.
            handleDeactivationResponse((String) result);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(ApiException error) {
            Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
        }

        public void handleDeactivationResponse(String result) {
            // The "result" field decides what happens. The string "deactivated", in any case,
            // shows the deactivation dialog; a JSON array is taken as the weekly targets and
            // saved; null, other strings and other types do nothing. A reply that is not valid
            // JSON is caught and printed.
            AppLog.info("MainActivity", "response  " + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.isNull("result")) {
                    Object resultValue = jsonObject.get("result");
                    if (resultValue instanceof String) {
                        if (jsonObject.getString("result").equalsIgnoreCase("deactivated")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(getString(StringIds.account_deactivated_message));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    accountManager.markAccountInactive();
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            // The dialog cannot be cancelled, so OK is the only way out: it marks
                            // the account inactive, opens LoginActivity and finishes this screen.
                            builder.setCancelable(false);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    } else if (resultValue instanceof JSONArray) {
                        saveWeeklyTargets(result);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveWeeklyTargets(String serverRecords) {
        // Only the first array element is read. Its three targets are stored in WEEKLY_TARGET,
        // where both row click handlers read "SKL1Target" to compute the weekly limit. An empty
        // array or a missing key throws JSONException before anything is written, leaving the
        // stored targets unchanged.
        try {
            JSONObject reader = new JSONObject(serverRecords);
            JSONArray jsonArray = reader.getJSONArray("result");
            JSONObject row = jsonArray.getJSONObject(0);
            String skl1Target = row.getString("SKL1Target");
            String skl2Target = row.getString("SKL2Target");
            String energizationTarget = row.getString("EnergizationTarget");
            AppLog.info("TargetWeekly", "0####" + "skl1Target " + skl1Target + " skl2Target " + skl2Target + " energizationTarget" + energizationTarget);
            SharedPreferences weeklyTargetPrefs = getSharedPreferences("WEEKLY_TARGET", MODE_PRIVATE);
            SharedPreferences.Editor editor = weeklyTargetPrefs.edit();
            editor.putString("SKL1Target", skl1Target);
            editor.putString("SKL2Target", skl2Target);
            editor.putString("EnergizationTarget", energizationTarget);
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

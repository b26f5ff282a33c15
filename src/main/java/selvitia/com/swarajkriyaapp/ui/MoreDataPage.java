/*
 * Shows the user's SKL1 and Energization results against their targets, and offers sync, logout,
 * special audio, settings and review screens. When online, onCreate starts two fetch tasks:
 * TargetsListener fills resultMap, UserLoginListener fills targetMap, and both redraw the target
 * lines. When offline, results come from a summary in the local database and targets from the
 * WEEKLY_TARGET preferences. Sync uploads pending logs, and after a "success" reply a serial fetch
 * fills the weekly and monthly tables. Logout uploads pending logs first, and clears local tables
 * and preferences only after a "success" reply or when nothing is pending. Inner listener classes
 * reach activity state through static helpers that take the activity.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;

import selvitia.com.swarajkriyaapp.Utility;
import selvitia.com.swarajkriyaapp.interfaces.AsyncTaskCompleteListener;
import selvitia.com.swarajkriyaapp.kriyaplayer.SpecialMusic;
import selvitia.com.swarajkriyaapp.network.ApiService;

import util.ApiException;
import util.AppLog;
import app.offline.storage.DatabaseHelper;
import app.support.ActivityTransitions;
import app.support.AsyncTaskUtils;
import app.support.LayoutIds;
import app.support.LoadingDialogHelper;
import app.support.NetworkUtils;
import app.support.SessionPrefs;
import app.support.StringIds;
import app.support.TrackingPrefs;
import app.support.ViewIds;

import network.fetch.UploadOfflineDataSubmitLogsTask;
import network.fetch.ExistingInstallerDataTask;
import network.fetch.SessionDetailsTask;
import network.fetch.TargetAchievedTask;
import network.fetch.WeeklyDataTask;
import network.fetch.SpecialAudioTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import app.network.ServerConfig;

/********************************************************************************************************************
 * * @purpose  : Control more data of setting page
 *
 * ******************************************************************************************************************/

public class MoreDataPage extends AppCompatActivity {

    /**
     * valueTextView shows the SKL1 result. skl1TargetTextView and energizationTargetTextView show
     * each target's status: NO TARGET, TARGET ACHIEVED or a remaining count.
     */
    private TextView infoTextView, headerInfoTextView, skl1TargetTextView, energizationTargetTextView, valueTextView;
    /**
     * Set by startSync and given to the fetch tasks that startSync and UploadListener.handleUpload
     * create; it stays null until startSync runs.
     */
    Context appContext;
    private RelativeLayout progressLayout;
    /**
     * Created in onCreate; resetAndFinish and the deactivation dialog use it to end the login
     * session.
     */
    private SessionPrefs session;
    /**
     * Holds the sync-engaged flag, the unique id and the full user name. It is created in
     * onCreate, and startSync reads it at once, so startSync needs onCreate to have run first.
     */
    private TrackingPrefs syncManager;
    /**
     * Assigned in the constructor and assigned again in onCreate, so the instance is usable before
     * and after the activity is created.
     */
    private DatabaseHelper dbHelper;
    private ImageLoader imageLoader;
    /**
     * targetMap keys "1", "2" and "3" hold the SKL1, SKL2 and Energization targets. resultMap
     * holds the current results under "SKL1", "SKL2" and "Energization".
     */
    private Map<String, String> targetMap = new HashMap<String, String>();
    private Map<String, String> resultMap = new HashMap<String, String>();
    /**
     * Shared by the SKL1 and Energization status blocks in both redraw methods.
     */
    private TextView moreToGoTextView;
    /**
     * Filled from syncManager in onCreate and replaced by the argument of startSync or logoutUser;
     * insertServerData stores weekly rows under this value.
     */
    private String userId = "";
    /**
     * Stops a second upload from starting while one is running; UploadListener clears it in both
     * its result and error paths.
     */
    private boolean syncRunning = false;
    /**
     * Operation passed to startSync, and empty until then. When it is non-empty, the sync
     * listeners hide the progress layout and show toasts. The sync button passes "upload", so a
     * non-empty value marks a sync the user started.
     */
    private String action = "";
    /**
     * Loaded from assets in onCreate; font is also applied to the message text in the no-internet
     * dialogs.
     */
    private Typeface font, didotBoldItalic, didot;
    /**
     * Editor on the SPECIAL_DATA preferences. storeSpecialMusicRows assigns it on each call so its
     * catch block can still write totalCount.
     */
    private SharedPreferences.Editor editorSM;

    /**
     * A database helper is created here so that methods called before onCreate already have one.
     */
    public MoreDataPage() {
        dbHelper = new DatabaseHelper();
    }

    /**
     * Stores its arguments in fields for the listeners, then goes on only if the engaged flag is
     * clear. If logs are pending, it uploads them, and UploadListener refetches after a "success"
     * reply. With an empty list it skips the upload and starts the serial fetch directly. While
     * the flag is set, the call does nothing.
     */
    public void startSync(Context context, String operation, String uniqueId) {
        AppLog.info("NewIssueOffline", "START");
        userId = uniqueId;
        action = operation;
        appContext = context;
        if (!syncManager.isSyncEngaged()) {
            syncManager.setSyncEngaged(true);
            // The raw List is used only for its size and its string form, which becomes the upload
            // payload.
            List offlineLogs = dbHelper.getPendingLogs();
            if (offlineLogs != null && offlineLogs.size() > 0) {
                if (!syncRunning) {
                    syncRunning = true;
                    AsyncTaskUtils.execute(new UploadOfflineDataSubmitLogsTask(context, new UploadListener(), offlineLogs.toString()));
                    // The engaged flag is cleared as soon as the upload task is handed off;
                    // UploadListener clears it again when the task ends.
                    syncManager.setSyncEngaged(false);
                }
            } else if (offlineLogs != null) {
                syncManager.setSyncEngaged(false);
                AsyncTask task = new ExistingInstallerDataTask(appContext, new ServerDataListener());
                // On the serial executor, the two tasks' background work runs one after the other
                // in submission order, so installer data is fetched before weekly data.
                Executor executor = AsyncTask.SERIAL_EXECUTOR;
                task.executeOnExecutor(executor, new Void[0]);
                new WeeklyDataTask(appContext, new ResultListener()).executeOnExecutor(executor, new Void[0]);
            }
            AppLog.info("NewIssueOffline", "END");
        }
    }

    /**
     * Logout needs every pending log on the server before local data is wiped. With logs pending,
     * a loading dialog is shown and the upload callback decides whether to reset. With none,
     * resetAndFinish runs at once.
     */
    public void logoutUser(Context context, String uniqueId) {
        AppLog.info("NewIssueOffline", "START");
        userId = uniqueId;
        //1.read data/offline logs from database
        List offlineLogs = dbHelper.getPendingLogs();
        AppLog.info("NewIssueOffline1", "\n " + offlineLogs.toString());
        // An empty list prints as "[]", which passes the first two checks, so the size check is
        // what sends an empty list to the reset branch.
        if (!offlineLogs.toString().isEmpty() && !offlineLogs.toString().equals("0") && offlineLogs.size() != 0) {
            LoadingDialogHelper.showDialog(MoreDataPage.this, "", false);
            // 2. Send data to server and delete from db
            uploadOfflineLogs(offlineLogs.toString(), context);
        } else {
            resetAndFinish();
        }
        AppLog.info("NewIssueOffline", "END");
    }

    /**
     * The superclass call finishes this activity; the main screen is then started without a
     * transition animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent activity = new Intent(this, MainActivity.class);
        activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(activity);
        finish();
    }

    /**
     * The order matters: the layout before view lookups, syncManager before userId is read, and
     * the views before the data load, because refreshUi and the listeners write to them. Click
     * handlers are attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.moreDataLayout);
        dbHelper = new DatabaseHelper();
        imageLoader = ImageLoader.getInstance();
        // The default configuration is enough for storeSpecialMusicRows, which only loads bitmaps
        // to save as files.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        session = new SessionPrefs(getApplicationContext());
        // The month name is only logged.
        CharSequence dateMonth = DateFormat.format("MMMM", new Date());
        String date = (String) dateMonth;
        AppLog.info("MonthName", "" + date);

        font = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        Typeface opensansBold = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");
        didotBoldItalic = Typeface.createFromAsset(getAssets(), "didot-bold-italic.ttf");
        didot = Typeface.createFromAsset(getAssets(), "didot-lt-std-headline.otf");

        RelativeLayout setting = (RelativeLayout) findViewById(ViewIds.preferenceLayout);
        RelativeLayout specialMusic = (RelativeLayout) findViewById(ViewIds.musicLayout);
        progressLayout = (RelativeLayout) findViewById(ViewIds.progressLayout);
        RelativeLayout youtube = (RelativeLayout) findViewById(ViewIds.youtubeLayout);
        RelativeLayout sync = (RelativeLayout) findViewById(ViewIds.syncLayout);
        RelativeLayout logoutRelativeLayout = (RelativeLayout) findViewById(ViewIds.logoutLayout);
        RelativeLayout mRlMonthlyReview = (RelativeLayout) findViewById(ViewIds.monthlyReviewLayout);
        RelativeLayout mRlReviewUpdate = (RelativeLayout) findViewById(ViewIds.reviewUpdateLayout);
        valueTextView = (TextView) findViewById(ViewIds.valueText);
        headerInfoTextView = (TextView) findViewById(ViewIds.headerText);
        infoTextView = (TextView) findViewById(ViewIds.infoText);
        moreToGoTextView = (TextView) findViewById(ViewIds.moreToGoText);
        skl1TargetTextView = (TextView) findViewById(ViewIds.targetText1);
        headerInfoTextView.setTypeface(didotBoldItalic);
        RelativeLayout homeBar = (RelativeLayout) findViewById(ViewIds.homeLayout);
        energizationTargetTextView = (TextView) findViewById(ViewIds.targetText2);
        TextView textViewSubtitle = (TextView) findViewById(ViewIds.subtitleText);
        TextView textViewSkl1Label = (TextView) findViewById(ViewIds.skl1LabelText);
        TextView textViewSkl2Label = (TextView) findViewById(ViewIds.skl2LabelText);
        TextView textViewLastSync = (TextView) findViewById(ViewIds.lastSyncText);
        TextView textViewDate = (TextView) findViewById(ViewIds.dateText);
        TextView textViewEnergizationLabel = (TextView) findViewById(ViewIds.energizationLabelText);
        TextView textViewSkl1Heading = (TextView) findViewById(ViewIds.skl1HeadingText);
        TextView textViewSkl2Heading = (TextView) findViewById(ViewIds.skl2HeadingText);
        TextView textViewEnergizationHeading = (TextView) findViewById(ViewIds.energizationHeadingText);
        TextView textViewUserName = (TextView) findViewById(ViewIds.userNameText);
        TextView textViewUserId = (TextView) findViewById(ViewIds.userIdText);
        TextView textViewVersion = (TextView) findViewById(ViewIds.versionText);
        TextView textViewTargetHeading = (TextView) findViewById(ViewIds.targetHeadingText);
        TextView textViewTargetSubHeading = (TextView) findViewById(ViewIds.targetSubHeadingText);
        textViewEnergizationLabel.setTypeface(font);
        textViewSkl1Heading.setTypeface(font);
        textViewSkl2Heading.setTypeface(font);
        textViewEnergizationHeading.setTypeface(font);
        textViewUserName.setTypeface(font);
        textViewUserId.setTypeface(font);
        textViewVersion.setTypeface(font);
        textViewTargetHeading.setTypeface(font);
        textViewTargetSubHeading.setTypeface(font);
        textViewSubtitle.setTypeface(font);
        textViewSkl1Label.setTypeface(font);
        textViewSkl2Label.setTypeface(font);
        skl1TargetTextView.setTypeface(font);
        moreToGoTextView.setTypeface(font);
        energizationTargetTextView.setTypeface(font);
        valueTextView.setTypeface(font);
        textViewDate.setTypeface(opensansBold);
        textViewLastSync.setTypeface(font);

        syncManager = new TrackingPrefs(this);
        // Replaced again if startSync or logoutUser is called with another id.
        userId = syncManager.getUniqueId();

        // The view looked up as the user-id text shows the full user name.
        textViewUserId.setText(syncManager.getFullUserName());

        if (NetworkUtils.isNetworkAvailable(MoreDataPage.this)) {
            Log.i("MoreDataPage", "Network is available, fetching data from server.");
            // These two fetches run with no set order. TargetsListener fills resultMap with
            // current results, and UserLoginListener fills targetMap with targets.
            AsyncTaskUtils.execute(new TargetAchievedTask(this, new TargetsListener()));
            AsyncTaskUtils.execute(new SessionDetailsTask(this, new UserLoginListener()));

        } else {
            Log.i("MoreDataPage", "Network is not available, fetching data from offline database.");
            // The summary is read as three '_'-separated values: audio, journal and session. For
            // example, "12_3_5" gives SKL1 12, SKL2 3 and Energization 5. An empty summary has no
            // tokens, so all three become "0". Once one token exists, all three are read, so the
            // summary must hold three.
            String summary = dbHelper.getOfflineSummary();
            String resultFromAudio, resultFromJournal, resultFromSession;

            StringTokenizer stringTokenizer = new StringTokenizer(summary, "_");
            if (stringTokenizer.hasMoreTokens()) {
                resultFromAudio = stringTokenizer.nextToken();
                resultFromJournal = stringTokenizer.nextToken();
                resultFromSession = stringTokenizer.nextToken();
            } else {
                resultFromAudio = "0";
                resultFromJournal = "0";
                resultFromSession = "0";
            }
            valueTextView.setText(resultFromAudio);

            //Target
            SharedPreferences targets = getSharedPreferences("WEEKLY_TARGET", Context.MODE_PRIVATE);
            targetMap.put("1", targets.getString("SKL1Target", ""));
            targetMap.put("2", targets.getString("SKL2Target", ""));
            targetMap.put("3", targets.getString("EnergizationTarget", ""));
            //Results
            resultMap.put("SKL1", resultFromAudio);
            resultMap.put("SKL2", resultFromJournal);
            resultMap.put("Energization", resultFromSession);


            // Both maps are filled synchronously here, so the redraw can run at once instead of
            // waiting for a task.
            refreshUi();

        }

        specialMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online, this fetches the special audio list; offline, it opens the player only
                // if an earlier fetch stored rows.
                startSpecialMusic();
            }
        });

        homeBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activity = new Intent(MoreDataPage.this, MainActivity.class);
                activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(activity);
                finish();


            }
        });

        // The listener passed to the confirm dialog runs the logout, and it checks the network
        // again at that moment. Logout is refused offline because pending logs must be uploaded
        // first.
        logoutRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.showConfirmDialog(MoreDataPage.this, getString(StringIds.logoutMessage),
                        getString(StringIds.logoutTitle), new Utility.DialogDismissListener() {
                            @Override
                            public void dismiss() {
                                boolean netAvial = NetworkUtils.isNetworkAvailable(MoreDataPage.this);
                                if (netAvial) {
                                    logoutUser(getBaseContext(), userId);
                                } else {
                                    Toast.makeText(MoreDataPage.this, "Can't logout without internet.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });

        // The monthly review screen opens without a network check, unlike the review-update screen
        // below.
        mRlMonthlyReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(MoreDataPage.this, ReviewMonthlyUpdatedUiActivity.class);
                a.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(a);
                finish();


            }
        });

        // The review-update screen needs the network. Offline, a dialog is shown and this activity
        // stays open.
        mRlReviewUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean net = NetworkUtils.isNetworkAvailable(MoreDataPage.this);
                if (net) {
                    Intent a = new Intent(MoreDataPage.this, ReviewUpdateUiActivity.class);
                    a.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(a);
                    finish();
                } else {
                    // custom dialog
                    final Dialog dialogPara = new Dialog(MoreDataPage.this);
                    dialogPara.setContentView(LayoutIds.internetDialogLayout);
                    dialogPara.setTitle("Alert");

                    String body = "Please turn on the internet.";
                    TextView value = (TextView) dialogPara.findViewById(ViewIds.dialogMessage);
                    value.setTypeface(font);
                    value.setText(body);

                    Button dialogButton = (Button) dialogPara.findViewById(ViewIds.dismissButton);
                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogPara.dismiss();
                        }
                    });

                    dialogPara.show();

                }
            }
        });

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(MoreDataPage.this, PreferenceActivity.class);
                a.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(a);
                finish();


            }
        });


        // Opens the channel page with ACTION_VIEW. If no activity handles the first intent, the
        // second intent, which has the same address, is started.
        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/channel/YOUR_CHANNEL_ID"));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/channel/YOUR_CHANNEL_ID"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    startActivity(webIntent);
                }

            }
        });

        // startSync is called in both branches. When a sync is already engaged, only the toast is
        // shown and startSync returns without doing anything; otherwise the progress layout is
        // shown first, and the listeners hide it when the sync ends.
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean nav = NetworkUtils.isNetworkAvailable(MoreDataPage.this);
                if (nav) {
                    if (syncManager.isSyncEngaged()) {
                        Toast.makeText(getApplicationContext(), "Syncing result",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                    // getUserId passes the current userId field back in, so startSync keeps the id
                    // loaded in onCreate.
                    startSync(MoreDataPage.this, "upload", getUserId(MoreDataPage.this));

                } else {
                    // The engaged flag is cleared here so that a tap made once the device is
                    // online can start a sync.
                    syncManager.setSyncEngaged(false);
                    Dialog dialog = new Dialog(MoreDataPage.this);
                    dialog.setContentView(LayoutIds.connectDialogLayout);
                    dialog.setTitle("Alert");

                    String body = "Please connect to the internet.";
                    TextView value = (TextView) dialog.findViewById(ViewIds.dialogMessage);
                    value.setTypeface(font);
                    value.setText(body);

                    Button dialogButton = (Button) dialog.findViewById(ViewIds.dismissButton);
                    // if button is clicked, close the custom dialog
                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });


    }


    /**
     * Same status logic as refreshUi, but it also saves the three results to the MORE_DATA_DETAILS
     * preferences. For target "10": result "7" shows "3 MORE TO GO", "10" matches as a string and
     * shows TARGET ACHIEVED, and "12" is greater and shows TARGET ACHIEVED. A target of "" counts
     * as 0, so result "0" shows "0 MORE TO GO".
     */
    public void updateTargetsUi() {
        String skl1 = "0";
        String skl2 = "0";
        String energization = "0";
        int skl1Count = 0, energizationCount = 0;

        if (resultMap != null) {
            skl1 = resultMap.get("SKL1");
            skl2 = resultMap.get("SKL2");
            energization = resultMap.get("Energization");

            if (skl1 == null || skl1.isEmpty()) {
                skl1 = "0";
            }

            if (skl2 == null || skl2.isEmpty()) {
                skl2 = "0";
            }
            if (energization == null || energization.isEmpty()) {
                energization = "0";
            }

            // Both values are parsed in one try block. If SKL1 parses and Energization does not,
            // the SKL1 count is kept and the Energization count stays 0. Only SKL1 and
            // Energization get counts; SKL2 is saved but not compared.
            try {
                skl1Count = Integer.parseInt(skl1);
                energizationCount = Integer.parseInt(energization);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            skl1 = "";
            skl2 = "";
            energization = "";

        }
        // Results are saved before the target checks, so they are stored even when a missing or
        // non-numeric target later throws out of this method.
        SharedPreferences valueDetails = getSharedPreferences("MORE_DATA_DETAILS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = valueDetails.edit();
        editor.putString("SKL1Value", "" + skl1);
        editor.putString("SKL2Value", "" + skl2);
        editor.putString("EnergizationValue", "" + energization);
        editor.apply();

        valueTextView.setText(skl1 + "");
        String skl1Target = "";
        String energizationTarget = "";
        int skl1TargetCount = 0;
        int energizationTargetCount = 0;

        if (targetMap != null) {
            Log.i("MoreDataPage", "MapSession is not null" + targetMap);
            skl1Target = targetMap.get("1");
            energizationTarget = targetMap.get("3");

            // A target missing from the map is null here, and isEmpty throws; callers of this
            // method catch that.
            if (skl1Target.isEmpty() || skl1Target.equals("No target")) {
                skl1TargetCount = 0;
            } else {
                // A non-numeric target other than "No target" throws NumberFormatException out of
                // the method.
                skl1TargetCount = Integer.parseInt(skl1Target);
            }

            if (energizationTarget.isEmpty() || energizationTarget.equals("No target")) {
                energizationTargetCount = 0;
            } else {
                energizationTargetCount = Integer.parseInt(energizationTarget);
            }

        } else {
            Log.i("MoreDataPage", "MapSession is null");
            skl1Target = "";
            energizationTarget = "";
        }

        AppLog.info("ResultOfAudioFetch", " #######%$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$4 mapTarget" + resultMap);
        if (skl1Target.equals("No target")) {
            skl1TargetTextView.setText("NO TARGET");
        } else if (skl1.equals(skl1Target) || skl1Count > skl1TargetCount) {
            skl1TargetTextView.setText("TARGET ACHIEVED");
        } else {
            // Example: target 10 and result 7 give 3. A result that failed to parse counts as 0,
            // so the full target is shown.
            int moreToGo = skl1TargetCount - skl1Count;
            skl1TargetTextView.setText(moreToGo + " MORE TO GO");
            moreToGoTextView.setText("" + moreToGo);
        }

        // moreToGoTextView is written by both blocks. When both results are behind, it ends up
        // showing the Energization remainder.
        if (energizationTarget.equals("No target")) {
            energizationTargetTextView.setText("NO TARGET");
        } else if (energization.equals(energizationTarget) || energizationCount > energizationTargetCount) {
            energizationTargetTextView.setText("TARGET ACHIEVED");
        } else {
            int moreToGo = energizationTargetCount - energizationCount;
            energizationTargetTextView.setText(moreToGo + " MORE TO GO");
            moreToGoTextView.setText("" + moreToGo);
        }
    }

    /**
     * Draws the same status lines as updateTargetsUi from resultMap and targetMap, but saves
     * nothing to preferences. Only the offline branch of onCreate calls it, after both maps have
     * been filled.
     */
    public void refreshUi() {
        AppLog.info("MoreDataPage", " #######^%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% mapSession" + targetMap);
        String skl1 = "0";
        String skl2 = "0";
        String energization = "0";
        String interruption = "0";
        int skl1Count = 0, energizationCount = 0;

        if (resultMap != null) {
            skl1 = resultMap.get("SKL1");
            skl2 = resultMap.get("SKL2");
            energization = resultMap.get("Energization");
            interruption = resultMap.get("interruption");

            if (skl1 == null || skl1.isEmpty()) {
                skl1 = "0";
            }

            if (skl2 == null || skl2.isEmpty()) {
                skl2 = "0";
            }
            if (energization == null || energization.isEmpty()) {
                energization = "0";
            }

            try {
                skl1Count = Integer.parseInt(skl1);
                energizationCount = Integer.parseInt(energization);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            skl1 = "";
            skl2 = "";
            energization = "";
            interruption = "";

        }

        valueTextView.setText(skl1 + "");
        String skl1Target = "";
        String energizationTarget = "";
        int skl1TargetCount = 0;
        int energizationTargetCount = 0;

        if (targetMap != null) {
            skl1Target = targetMap.get("1");
            energizationTarget = targetMap.get("3");

            // The offline path always puts "1" and "3" into targetMap before this call, so these
            // lookups find a value, possibly "".
            if (skl1Target.isEmpty() || skl1Target.equals("No target")) {
                skl1TargetCount = 0;
            } else {
                skl1TargetCount = Integer.parseInt(skl1Target);
            }

            if (energizationTarget.isEmpty() || energizationTarget.equals("No target")) {
                energizationTargetCount = 0;
            } else {
                energizationTargetCount = Integer.parseInt(energizationTarget);
            }

        } else {
            skl1Target = "";
            energizationTarget = "";
        }

        AppLog.info("ResultOfAudioFetch", " #######%$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$4 mapTarget" + resultMap);
        if (skl1Target.equals("No target")) {
            skl1TargetTextView.setText("NO TARGET");
        } else if (skl1.equals(skl1Target) || skl1Count > skl1TargetCount) {
            skl1TargetTextView.setText("TARGET ACHIEVED");
        } else {
            // Example: an offline summary of "4_0_0" with a stored SKL1 target of "6" shows "2
            // MORE TO GO" and puts 2 in moreToGoTextView.
            int moreToGo = skl1TargetCount - skl1Count;
            skl1TargetTextView.setText(moreToGo + " MORE TO GO");
            moreToGoTextView.setText("" + moreToGo);
        }

        if (energizationTarget.equals("No target")) {
            energizationTargetTextView.setText("NO TARGET");
        } else if (energization.equals(energizationTarget) || energizationCount > energizationTargetCount) {
            energizationTargetTextView.setText("TARGET ACHIEVED");
        } else {
            int moreToGo = energizationTargetCount - energizationCount;
            energizationTargetTextView.setText(moreToGo + " MORE TO GO");
            moreToGoTextView.setText("" + moreToGo);
        }


    }

    /**
     * The scalars converter makes the reply a plain String. Both callbacks dismiss the loading
     * dialog that logoutUser showed. Only a non-empty reply containing "success" leads to
     * resetAndFinish; any other reply or a failure leaves all local data in place and shows a
     * retry message.
     */
    public void uploadOfflineLogs(String offlineLogs, Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerConfig.url("https://api.meditation.example/service/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        // The payload is the list's string form passed in from logoutUser.
        ApiService api = retrofit.create(ApiService.class);
        Call<String> call = api.uploadOfflineLogs(offlineLogs);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                LoadingDialogHelper.dismissDialog();
                if (response.body() != null && response.body().length() > 0 && response.body().contains("success")) {
                    String res = response.body();
                    AppLog.info("InterruptionTest", "response " + res);
                    // Local tables are cleared only after the server has confirmed the pending
                    // logs.
                    resetAndFinish();
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to logout, Please try again.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                LoadingDialogHelper.dismissDialog();
                Toast.makeText(getApplicationContext(), "Failed to logout, Please try again.", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Runs after a confirmed upload, or directly when there is nothing to upload. It finishes the
     * activity without starting another screen.
     */
    private void resetAndFinish() {
        // Clear the local record tables and the tracking session.
        dbHelper.clearWeeklyTable();
        dbHelper.clearMonthlyTable();
        dbHelper.clearYearlyTable();
        syncManager.clearSession();

        SharedPreferences alarmStatus = getSharedPreferences("DailyAlarm", Context.MODE_PRIVATE);
        SharedPreferences.Editor alarmStatusEdit = alarmStatus.edit();
        // Resetting runOnce to 0 clears the stored daily-alarm state for the next user.
        alarmStatusEdit.putLong("runOnce", 0);
        alarmStatusEdit.apply();

        SharedPreferences specialMusicSP = getSharedPreferences("SPECIAL_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor specialMusicEdit = specialMusicSP.edit();
        // Emptying this key makes an offline tap on special music show "Turn on data" until a new
        // fetch stores rows.
        specialMusicEdit.putString("operationBeforeOpenSM", "");
        specialMusicEdit.apply();
        session.logout();
        finish();
    }

    /**
     * Callbacks for the offline-log upload task. Both the result and error paths clear syncRunning
     * and the engaged flag, so a new sync can start.
     */
    private class UploadListener implements AsyncTaskCompleteListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onResult(Object result) {
            handleUpload((String) result);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(ApiException e) {
            syncRunning = false;
            // The progress layout and messages are touched only for a user-started sync, which is
            // marked by a non-empty action.
            if (!getAction(MoreDataPage.this).isEmpty()) {
                getProgressLayout(MoreDataPage.this).setVisibility(View.GONE);
            }
            syncManager.setSyncEngaged(false);
        }

        public void handleUpload(String result) {
            syncRunning = false;
            syncManager.setSyncEngaged(false);

            // Only a reply containing "success" clears the weekly and yearly tables and starts the
            // serial refetch. The monthly table is not cleared here. Any other reply clears and
            // fetches nothing, and ends a user-started sync with a message.
            if (result != null && result.length() > 0 && result.contains("success")) {
                getDbHelper(MoreDataPage.this).clearWeeklyTable();
                getDbHelper(MoreDataPage.this).clearYearlyTable();
                AsyncTask task = new ExistingInstallerDataTask(appContext, new ServerDataListener());
                Executor executor = AsyncTask.SERIAL_EXECUTOR;
                task.executeOnExecutor(executor, new Void[0]);
                new WeeklyDataTask(appContext, new ResultListener()).executeOnExecutor(executor, new Void[0]);
            } else if (!getAction(MoreDataPage.this).isEmpty()) {
                getProgressLayout(MoreDataPage.this).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Failed to sync, Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Callbacks for the installer-data fetch. A result goes to insertServerData through
     * storeServerData. An error hides progress and warns only for a user-started sync, but it
     * always clears the engaged flag.
     */
    private class ServerDataListener implements AsyncTaskCompleteListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onResult(Object result) {
            handleServerData((String) result);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(ApiException e) {
            if (!getAction(MoreDataPage.this).isEmpty()) {
                getProgressLayout(MoreDataPage.this).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Failed to fetch the data.\n" +
                        "Please check your internet connection!", Toast.LENGTH_SHORT).show();
            }
            syncManager.setSyncEngaged(false);
        }

        public void handleServerData(String result) {
            storeServerData(MoreDataPage.this, result);
        }
    }

    /**
     * Stores installer data as weekly rows. For a user-started sync, a trimmed reply of "false"
     * means there is nothing to store, and the sync is reported as completed. When action is
     * empty, a "false" reply reaches the JSON parser, which throws; the catch then logs it without
     * any message.
     */
    private void insertServerData(String result) {
        String date, skl1;
        String skl2;
        String energization;
        String interruption;
        if (result != null && result.length() > 0 && result.trim().equals("false") && !action.isEmpty()) {
            progressLayout.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "Sync process completed !", Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jsonObj = new JSONObject(result);
                // The reply must be an object whose "result" array holds rows with date, SKL1,
                // SKL2, Energization and interruption. A missing "result" key throws JSONException
                // before any row is read.
                JSONArray reader = jsonObj.getJSONArray("result");
                for (int i = 0; i < reader.length(); i++) {
                    JSONObject jsonObject = reader.getJSONObject(i);
                    // This check looks at the whole array's text, not at the row, so it does not
                    // skip individual rows.
                    if (jsonObject != null && !reader.toString().isEmpty()) {
                        JSONObject data = reader.getJSONObject(i);
                        date = data.getString("date");
                        skl1 = data.getString("SKL1");
                        skl2 = data.getString("SKL2");
                        energization = data.getString("Energization");
                        interruption = data.getString("interruption");
                        AppLog.info("UserNameFromServ", i + "#### " + "date " + date + " skl1Target " + skl1
                                + " skl2Target " + skl2 + " energizationTarget" + energization + " interruption = " + interruption);
                        // Each server row is stored with the "yes" flag. A failed insert is only
                        // logged and the loop goes on. A row missing any of the five fields throws
                        // and stops the remaining rows; a user-started sync is then reported as
                        // failed, and rows already inserted stay.
                        if (!dbHelper.insertWeeklyRecord(this.userId, date, skl1, skl2, energization, interruption, "yes")) {
                            AppLog.info("DataBase", "insertFromServerTheUpdatedValues Failed");
                        }
                    }

                }
                // The completion message follows the loop, so it appears only after every row has
                // been read.
                if (!action.isEmpty()) {
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Sync process completed !", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                if (!action.isEmpty()) {
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Failed to sync, Please try again.", Toast.LENGTH_SHORT).show();
                }
                e.printStackTrace();
            }
        }

    }

    /**
     * Callbacks for the weekly data fetch, whose rows go to the monthly table. Errors are ignored,
     * and this fetch does not touch the progress layout.
     */
    private class ResultListener implements AsyncTaskCompleteListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onResult(Object result) {
            handleResult((String) result);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(ApiException e) {
        }

        public void handleResult(String result) {
            // An empty or "false" reply means there are no rows; anything else is handed to
            // insertMonthlyData.
            if (result != null && result.length() > 0 && !result.equals("false")) {
                storeMonthlyData(MoreDataPage.this, result);
            }
        }
    }

    /**
     * These static helpers let the inner listeners read activity fields. Each returns the field's
     * value at the moment of the call.
     */
    static String getUserId(MoreDataPage activity) {
        return activity.userId;
    }

    static RelativeLayout getProgressLayout(MoreDataPage activity) {
        return activity.progressLayout;
    }

    static String getAction(MoreDataPage activity) {
        return activity.action;
    }

    static DatabaseHelper getDbHelper(MoreDataPage activity) {
        return activity.dbHelper;
    }

    /**
     * Receives the current-results reply. parseResultMap stores it in resultMap before the delayed
     * redraw.
     */
    private class TargetsListener implements AsyncTaskCompleteListener {
        @Override
        public void onResult(Object object) {
            handleTargets((String) object);
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onError(ApiException e) {
            // Shows the exception's message; resultMap keeps whatever it held before.
            Toast.makeText(MoreDataPage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        public void handleTargets(String response) {
            parseSkillTargets(MoreDataPage.this, response);
            // The target lines are redrawn one second later, not at once. targetMap is filled by
            // the login response from a separate task. If that response has not arrived yet,
            // targetMap.get("1") is null and isEmpty() throws; the catch below then leaves the
            // target lines as they were, and UserLoginListener redraws them when it arrives.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateTargetsUi();
                    } catch (Exception e) {
                        // A missing or non-numeric target throws inside updateTargetsUi and is
                        // caught here, so the target lines keep their previous text.
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Only the first element of "result" is read. An empty array or a missing key throws
     * JSONException before any put, so targetMap stays unchanged. Values are stored under "1",
     * "2" and "3", as the target check expects.
     */
    private void parseTargetMap(String response) {
        try {
            JSONObject jobject = new JSONObject(response);
            JSONArray jarray = jobject.getJSONArray("result");
            // Get the first object from array
            JSONObject object = jarray.getJSONObject(0);
            // getString also accepts numbers and returns their text, so a numeric 10 becomes "10".
            // A "No target" string is kept as it is, and the redraw shows it as NO TARGET.
            String skl1Target = object.getString("SKL1Target");
            String skl2Target = object.getString("SKL2Target");
            String energizationTarget = object.getString("EnergizationTarget");
            AppLog.info("MoreDataPage", "0####" + "skl1Target " + skl1Target + " skl2Target " + skl2Target + " energizationTarget" + energizationTarget);

            targetMap.put("1", skl1Target + "");
            targetMap.put("2", skl2Target + "");
            targetMap.put("3", energizationTarget + "");
            AppLog.info("MoreDataPage", "map " + targetMap);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first element of "result". Empty values are replaced by "0". For example,
     * {"result":[{"SKL1":"4","SKL2":"","Energization":"2"}]} stores SKL1 "4", SKL2 "0" and
     * Energization "2". A missing key or an empty array throws before any put, so resultMap keeps
     * its old values.
     */
    private void parseResultMap(String response) {
        try {
            JSONObject jobject = new JSONObject(response);
            JSONArray jarray = jobject.getJSONArray("result");
            // Get the first object from array
            JSONObject object = jarray.getJSONObject(0);
            String skl1 = object.getString("SKL1");
            String skl2 = object.getString("SKL2");
            String energization = object.getString("Energization");
            AppLog.info("ResultOfAudioFetch", "0####" + "SKL1 " + skl1 + " SKL2 " + skl2 + " Energization " + energization);


            if (skl1.isEmpty()) {
                skl1 = "0";
            }

            if (skl2.isEmpty()) {
                skl2 = "0";
            }
            if (energization.isEmpty()) {
                energization = "0";
            }

            resultMap.put("SKL1", skl1);
            resultMap.put("SKL2", skl2);
            resultMap.put("Energization", energization);

            AppLog.info("ResultOfAudioFetch", "mapTarget " + resultMap);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The image folder is created before any fetch, so that image downloads can be saved into it.
     * Online, the fetch result goes through SpecialMusicListener to storeSpecialMusicRows.
     * Offline, the player opens only if operationBeforeOpenSM was set to "done" by an earlier
     * successful row.
     */
    private void startSpecialMusic() {
        String folderName = "/SwarajSelvitiaFilesN" + "";

        createFolder(folderName);
        if (NetworkUtils.isNetworkAvailable(MoreDataPage.this)) {
            AsyncTaskUtils.execute(new SpecialAudioTask(this, new SpecialMusicListener()));
        } else {
            // if no data and no internet then
            SharedPreferences specialMusicSP = getSharedPreferences("SPECIAL_DATA", Context.MODE_PRIVATE);
            String operationBeforeOpenSM = specialMusicSP.getString("operationBeforeOpenSM", "");
            if (operationBeforeOpenSM.isEmpty()) {
                Toast.makeText(getBaseContext(), "Turn on data", Toast.LENGTH_SHORT).show();
            } else {
                Intent specialMusicIntent = new Intent(this, SpecialMusic.class);
                specialMusicIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                specialMusicIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(specialMusicIntent);
                overridePendingTransition(ActivityTransitions.enterAnim, ActivityTransitions.exitAnim);
            }

        }
    }

    private boolean createFolder(String folderName) {
        // A child path that starts with a slash still resolves inside the app's files directory.
        File folder = new File(getFilesDir(), folderName);
        // Returns true if the folder already exists or was created, and false only if mkdirs
        // fails.
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                AppLog.error("TravellerLog :: ", "Problem creating Image folder");
                return false;
            }
        }
        return true;
    }

    /**
     * Callbacks for the special audio fetch. onStart shows the progress layout, and both the
     * result and error paths hide it.
     */
    private class SpecialMusicListener implements AsyncTaskCompleteListener {

        @Override
        public void onResult(Object object) {
            handleSpecialMusic((String) object);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onStart() {
            getProgressLayout(MoreDataPage.this).setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(ApiException e) {
            getProgressLayout(MoreDataPage.this).setVisibility(View.GONE);
            Toast.makeText(MoreDataPage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        public void handleSpecialMusic(String response) {
            AppLog.info("SpecialMeditationTest1", "response.trim() " + response.trim());
            getProgressLayout(MoreDataPage.this).setVisibility(View.GONE);
            // The raw reply is parsed into SPECIAL_DATA, and the player opens only if every row
            // parses.
            storeSpecialMusic(MoreDataPage.this, response);
        }

    }

    /**
     * The reply holds rows separated by '#', with one optional leading '#'. Each row holds six
     * '*'-separated fields: media path, image path, name, length, description and size. Values are
     * saved under keys suffixed with the row number from 1, such as path1 and Name1. Old
     * SPECIAL_DATA is cleared first, so a reply whose first row fails leaves totalCount 0 and no
     * "done" marker.
     */
    private void storeSpecialMusicRows(String response) {
        if (response != null && !response.isEmpty()) {
            String rowDetails, imagePath, imageName, mediaPath, name, length, desc, size;
            int i = 0;
            int stored = 0;
            StringTokenizer stringTokenizer;
            StringTokenizer imagePathToken;
            try {

                if (response.startsWith("#")) {
                    response = response.substring(1);
                }
                // Clearing first removes rows from an earlier, longer list, so that keys above the
                // new totalCount do not remain.
                editorSM = getSharedPreferences("SPECIAL_DATA", Context.MODE_PRIVATE).edit();
                editorSM.clear();
                editorSM.apply();

                // tokenize rows based hash(#) symbol
                stringTokenizer = new StringTokenizer(response, "#");
                while (stringTokenizer.hasMoreTokens()) {
                    //this token having one row at a time
                    rowDetails = stringTokenizer.nextToken();
                    // i counts rows from 1 and is raised before the row is parsed; stored counts the
                    // rows written, which the catch below stores as totalCount. Two good rows
                    // followed by a broken one store totalCount 2.
                    i++;
                    AppLog.info("SMDEtails", "rowDetails = " + i + " " + rowDetails);

                    // tokenize rowDetails based multiply(*) symbol
                    StringTokenizer rowDetailsToken = new StringTokenizer(rowDetails, "*");
                    // A row with twelve fields runs this loop twice under the same row number, and
                    // the second set of values overwrites the first.
                    while (rowDetailsToken.hasMoreTokens()) {
                        mediaPath = rowDetailsToken.nextToken();
                        // A row with fewer than six fields throws NoSuchElementException, and the
                        // outer catch handles it.
                        imagePath = rowDetailsToken.nextToken();
                        name = rowDetailsToken.nextToken();
                        length = rowDetailsToken.nextToken();
                        desc = rowDetailsToken.nextToken();
                        // Newlines are removed from the description and spaces are trimmed from
                        // the size before they are stored.
                        desc = desc.replace("\n", "");
                        size = rowDetailsToken.nextToken();
                        size = size.trim();

                        imagePathToken = new StringTokenizer(imagePath, "/");
                        // The first '/' segment is skipped and the second is used as the file
                        // name. Example: "img/a.png" gives "a.png". A leading slash makes no empty
                        // token, so "/img/a.png" gives the same result.
                        imagePathToken.nextToken();
                        imageName = imagePathToken.nextToken();
                        // The stored media path is the server base address with the relative path
                        // appended.
                        mediaPath = ServerConfig.url("https://api.meditation.example/service/") + mediaPath;


                        AppLog.info("SpecialMeditationTest1", i + "####, " + "Path= " + mediaPath);
                        AppLog.info("SpecialMeditationTest1", "pathImage= " + imagePath + "AND IMAGE NAME = " + imageName);

                        String imageUrl = ServerConfig.url("https://api.meditation.example/service/") + imagePath;
                        editorSM.putString("pathImage" + i, imageUrl);
                        editorSM.putString("imageNameOnServer" + i, imageName);

                        // A local copy for the image callback, since imageName is reassigned for
                        // each row.
                        String finalImageName = imageName;
                        // The load runs asynchronously, so images may be written after this method
                        // has returned and the player has opened.
                        imageLoader.loadImage(imageUrl, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                File imagePath = new File(getFilesDir(), "/SwarajSelvitiaFilesN/" + finalImageName);

                                try {
                                    // createNewFile returns false when the file exists, so an
                                    // image already saved is kept and not rewritten.
                                    if (imagePath.createNewFile()) {
                                        try (FileOutputStream ostream = new FileOutputStream(imagePath)) {
                                            // Names ending in png or PNG are saved as PNG, and all
                                            // others as JPEG at quality 80; the PNG format ignores
                                            // the quality value.
                                            loadedImage.compress((finalImageName.endsWith("png") || finalImageName.endsWith("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG), 80, ostream);
                                            ostream.flush();
                                        }

                                    }
                                } catch (IOException e) {
                                    // A partial file is removed so that a later load writes it again.
                                    imagePath.delete();
                                    AppLog.error("IOException", e.toString());
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });

                        editorSM.putString("path" + i, mediaPath);
                        editorSM.putString("Name" + i, name);
                        editorSM.putString("length" + i, length);
                        editorSM.putString("desc" + i, desc);
                        editorSM.putString("size" + i, size);
                        // This marker tells startSpecialMusic, when offline, that stored rows
                        // exist.
                        editorSM.putString("operationBeforeOpenSM", "done");
                        // Applying after each row keeps the rows already stored if a later row
                        // throws.
                        editorSM.apply();
                        stored = i;

                        AppLog.info("SpecialMeditationTest1", "total i = " + i);
                    }
                }
                // totalCount is written here and again in the catch, as the number of rows
                // stored.
                editorSM.putInt("totalCount", i);
                editorSM.apply();
                // The player opens only after every row has been parsed; the catch path stores the
                // count and stays on this screen.
                Intent specialMusicIntent = new Intent(this, SpecialMusic.class);
                specialMusicIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                specialMusicIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(specialMusicIntent);
                overridePendingTransition(ActivityTransitions.enterAnim, ActivityTransitions.exitAnim);
            } catch (Exception e) {
                editorSM.putInt("totalCount", stored);
                editorSM.apply();
                e.printStackTrace();
            }
        } else {
            // A null or empty reply leaves the SPECIAL_DATA preferences unchanged.
            Toast.makeText(this, "Special audio is not added yet.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Handles the session-details reply. A null or missing "result" does nothing. A string equal
     * to "deactivated", in any letter case, shows a dialog. An array is parsed into targetMap. Any
     * other type is ignored.
     */
    private class UserLoginListener implements AsyncTaskCompleteListener {

        @Override
        public void onResult(Object object) {
            handleUserLogin((String) object);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onError(ApiException e) {
            Toast.makeText(MoreDataPage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }


        public void handleUserLogin(String response) {
            AppLog.info("MoreDataPage", "response from User Login Table  " + response);
            JSONObject jObject = null;
            try {
                jObject = new JSONObject(response);
                // isNull is true both for a missing key and for a JSON null, so in either case
                // targetMap keeps its old values.
                if (jObject.isNull("result")) {
                    return;
                }
                Object value = jObject.get("result");
                if (value instanceof String) {
                    if (jObject.getString("result").equalsIgnoreCase("deactivated")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MoreDataPage.this);
                        builder.setMessage(getString(StringIds.deactivatedMessage));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                session.markAccountInactive();
                                Intent home = new Intent(MoreDataPage.this, LoginActivity.class);
                                home.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(home);
                                finish();
                            }
                        });
                        // The dialog cannot be cancelled, so the user has to press OK, which marks
                        // the account inactive, opens the login screen and finishes this one.
                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else if (value instanceof JSONArray) {
                    parseLoginResponse(MoreDataPage.this, response);
                    // The results may have come first, and their redraw found no targets.
                    if (resultMap.containsKey("SKL1") && targetMap.containsKey("1")) {
                        updateTargetsUi();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The static wrappers below forward to private instance methods, so the inner listener classes
     * call them with the activity as argument.
     */
    static void parseLoginResponse(MoreDataPage activity, String result) {
        activity.parseTargetMap(result);
    }

    static void parseSkillTargets(MoreDataPage activity, String result) {
        activity.parseResultMap(result);
    }

    static void storeSpecialMusic(MoreDataPage activity, String result) {
        activity.storeSpecialMusicRows(result);
    }

    static void storeServerData(MoreDataPage activity, String result) {
        activity.insertServerData(result);
    }

    static void storeMonthlyData(MoreDataPage activity, String result) {
        activity.insertMonthlyData(result);
    }

    /**
     * Stores each reply row as a monthly record. A row needs date, SKL1, SKL2, Energization,
     * interruption, month and year. A missing field throws JSONException and stops the remaining
     * rows, while rows already inserted stay. A failed insert is only logged, and the loop goes
     * on.
     */
    private void insertMonthlyData(String result) {
        if (result != null && result.length() > 0 && result.equals("false")) {
            return;
        }
        String date, skl1, skl2, energization, interruption, month, year;

        try {
            JSONObject jsonObj = new JSONObject(result);
            JSONArray reader = jsonObj.getJSONArray("result");
            for (int i = 0; i < reader.length(); i++) {
                JSONObject jsonObject = reader.getJSONObject(i);
                if (jsonObject != null && !reader.toString().isEmpty()) {
                    JSONObject data = reader.getJSONObject(i);
                    date = data.getString("date");
                    skl1 = data.getString("SKL1");
                    skl2 = data.getString("SKL2");
                    energization = data.getString("Energization");
                    interruption = data.getString("interruption");
                    month = data.getString("month");
                    year = data.getString("year");
                    // Rows are stored under the unique id read from syncManager now, not under the
                    // userId field that startSync set.
                    if (!dbHelper.insertMonthlyRecord(syncManager.getUniqueId(), date, skl1, skl2, energization, interruption, month, year, "yes")) {
                        AppLog.info("DataBase", "insertFromServerTheUpdatedValues Failed");
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}

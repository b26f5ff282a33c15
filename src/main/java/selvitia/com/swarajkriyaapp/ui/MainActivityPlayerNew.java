/*
 * Runs one audio session screen: it plays a bundled track through a started and bound service,
 * shows elapsed and total time, keeps a volume bar in step with the music stream, and records when
 * a session is cut short. onCreate picks the layout and track from the "session" extra, restores
 * the stored volume, may start the service at once, wires the controls and registers the receivers
 * that the service and the system talk to. The first play tap starts the service, and later taps
 * call the service's own handleInterruption. Leaving mid-session by back press, close tap or
 * onStop stops the service and calls handleInterruption, which uploads the event when online or
 * writes it to the local database when offline. State is shared through the fields playing,
 * interrupted and serviceBound and through several SharedPreferences files, among them
 * VOLUME_SEEKBAR, PAUSE_RESUME, PROPERLY_COMPLETED_AUDIO and INTERRUPTION_EVENT.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import util.ApiException;
import util.AppLog;
import selvitia.com.swarajkriyaapp.MediaPlayerServiceNew;
import selvitia.com.swarajkriyaapp.interfaces.AsyncTaskCompleteListener;
import network.fetch.UploadInterruptionTask;
import app.offline.storage.DatabaseHelper;
import app.support.AsyncTaskUtils;
import app.support.IconResources;
import app.support.LayoutIds;
import app.support.NetworkUtils;
import app.support.StringIds;
import app.support.TrackingPrefs;
import app.support.UploadStatus;
import app.support.ViewIds;

public class MainActivityPlayerNew extends AppCompatActivity {
    /**
     * Set to true only in onServiceConnected, so it stays false between bindService and that
     * callback; stopPlayerService and onServiceDisconnected set it back to false.
     */
    boolean serviceBound = false;
    private TextView mainHeadingText, tvType, tvDuration, tvTotalDuration, infoMessageText;
    private DatabaseHelper databaseHelper;
    private ImageView playPauseButton, reduceVolume, increaseVolume, goBack;
    private TextView playPauseText;
    private RelativeLayout mainLayout;
    private Typeface sourceSansProRegular, sourceSansProBold;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private SharedPreferences shpDwnldAudio;
    private SharedPreferences.Editor edDwnldAudio;

    private MediaPlayerServiceNew player;
    /**
     * Filled from the "session" extra. "SKL1" selects the short layout and track, "Energization"
     * makes handleInterruption return early, and other values use the extended layout.
     */
    private String category = "";
    private String userId = "";
    /**
     * Stays "0" until an exit path sets it to "1". handleInterruption starts the upload only when
     * it is "1", and the offline branch writes it into both tables.
     */
    private String interruptionFlag = "0";
    /**
     * Selects which log line the offline branch of handleInterruption writes: "back_press",
     * "home_button_press" or "close". Any other value writes no log line.
     */
    private String reason = "";
    /**
     * 0 until the first play tap sets it to 1. Nothing here sets it back to 0, so later taps take
     * the pause branch, and the exit paths treat the session as in progress.
     */
    private int playing = 0;

    /**
     * Method to initiate layout views
     */
    private void initializeViews() {
        // findViewById only finds these views after setContentView, so onCreate calls this method
        // right after choosing the layout.
        tvDuration = (TextView) findViewById(ViewIds.tvDuration);
        tvTotalDuration = (TextView) findViewById(ViewIds.tvTotalDuration);
        mainHeadingText = (TextView) findViewById(ViewIds.mainHeadingText);
        infoMessageText = (TextView) findViewById(ViewIds.infoMessageText);
        tvType = (TextView) findViewById(ViewIds.tvType);
        mainLayout = (RelativeLayout) findViewById(ViewIds.rlBottom);
        playPauseButton = (ImageView) findViewById(ViewIds.playPauseButton);
        playPauseText = (TextView) findViewById(ViewIds.playPauseText);
        reduceVolume = (ImageView) findViewById(ViewIds.reduceVolume);
        increaseVolume = (ImageView) findViewById(ViewIds.increaseVolume);
        goBack = (ImageView) findViewById(ViewIds.goBack);
        seekBar = (SeekBar) findViewById(ViewIds.seekBar);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar's range is taken from the music stream, so a bar position is the same as a
        // stream volume index. For example, a stream with max 15 at level 7 gives a bar of 0..15
        // at 7.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(maxVolume);
        seekBar.setProgress(currentVolume);
        // Created here and released in onDestroy. The close handler uses it only as a non-null
        // check.
        mediaPlayer = new MediaPlayer();

        // The typefaces are loaded in onCreate before setContentView, so they are set by the time
        // this method runs.
        mainHeadingText.setTypeface(sourceSansProBold);
        tvType.setTypeface(sourceSansProBold);
        tvTotalDuration.setTypeface(sourceSansProRegular);
        tvDuration.setTypeface(sourceSansProRegular);
        infoMessageText.setTypeface(sourceSansProRegular);
    }

    /**
     * Reads AIRPLANE_MODE_ON with a default of 0, and any non-zero value counts as on.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * finish() removes this screen, so back from the library page does not return to a stopped
     * player.
     */
    private void goToLibraryPage() {
        Intent MoreData;
        MoreData = new Intent(MainActivityPlayerNew.this,
                MoreDataPage.class);
        MoreData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(MoreData);
        finish();
    }

    /**
     * Sets interrupted to 1 before finishing, so onStop does not record the same exit again as a
     * home press.
     */
    private final BroadcastReceiver interruptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Toast.makeText(MainActivityPlayerNew.this, "Interruption occured", Toast.LENGTH_LONG).show();
            interrupted = 1;

            Intent MoreData = new Intent(MainActivityPlayerNew.this, MoreDataPage.class);
            MoreData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(MoreData);
            finish();

        }
    };

    private final BroadcastReceiver seekBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are read as int and widened to long. getExtras() must not be null for
            // this line.
            long totalDuration = intent.getExtras().getInt("TimeInMilli");
            long playedTime = intent.getExtras().getInt("timeMili");

            // mm:ss is minutes, then total seconds minus minutes times 60. For example, 754000 ms
            // gives 12 minutes and 754 - 720 = 34 seconds, shown as "12:34". Minutes are not
            // wrapped at 60, so 3720000 ms shows "62:00".
            String totalTimeText = String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(totalDuration),
                    TimeUnit.MILLISECONDS.toSeconds(totalDuration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration))
            );

            String playedTimeText = String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(playedTime),
                    TimeUnit.MILLISECONDS.toSeconds(playedTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(playedTime))
            );

            AppLog.debug("kkkkkkkk", "totalDuration "+totalTimeText+ " Played " + playedTimeText);

            tvTotalDuration.setText(totalTimeText);
            tvDuration.setText(playedTimeText);
                    // The play or stop icon follows PAUSE_RESUME "isPause" on every time tick:
                    // "yes" shows play, and any other value, including an empty one, shows stop.
                    SharedPreferences spprPlsOn = getSharedPreferences("PAUSE_RESUME",
                            MODE_PRIVATE);
                    String isPause = spprPlsOn.getString("isPause", "");
                    if (isPause.equals("yes")) {
                        playPauseButton.setImageResource(IconResources.play);
                        playPauseText.setText("Play");

                    } else {
                        playPauseButton.setImageResource(IconResources.stop);
                        playPauseText.setText("Stop");
                    }
        }
    };

    /**
     * Leaves interrupted at 0, so when onStop runs after finish() it relies on
     * PROPERLY_COMPLETED_AUDIO "completed" being "yes" to skip recording an interruption.
     */
    private final BroadcastReceiver audioCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Intent MoreData = new Intent(MainActivityPlayerNew.this, MoreDataPage.class);
            MoreData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(MoreData);
            finish();

        }
    };

    /**
     * Both extras arrive as strings, and Integer.parseInt throws NumberFormatException if either
     * is missing or not numeric. The value is stored and then shown, and setProgress also fires
     * the bar listener, which applies it to the stream.
     */
    private final BroadcastReceiver volumeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {

                String maxVolume = intent.getExtras().getString("maxVolume");
                String changedVolume = intent.getExtras().getString("changedVolume");
                Integer.parseInt(maxVolume);
                int volume = Integer.parseInt(changedVolume);

                SharedPreferences shPrVolEq = getSharedPreferences("VOLUME_SEEKBAR",
                        MODE_PRIVATE);
                SharedPreferences.Editor edPrVolEq = shPrVolEq.edit();
                edPrVolEq.putString("volumeSeekValue", "" + volume);
                edPrVolEq.apply();
                seekBar.setProgress(volume);
            }
        }
    };

    /**
     * An empty stored value becomes 0, so with nothing stored yet the music stream is set to 0. A
     * stored "9" moves the bar to 9 and sets the stream to 9. onCreate calls this before the bar
     * listener is attached, which is why the stream volume is set directly here.
     */
    public void restoreVolume() {
        SharedPreferences shPrVol = getSharedPreferences("VOLUME_SEEKBAR",
                MODE_PRIVATE);
        volumeValue = shPrVol.getString("volumeSeekValue", "");
        if (volumeValue != null) {
            if (volumeValue.isEmpty())
                volumeValue = "0";
            int convertVolValInt = Integer.parseInt(volumeValue);
            volumeValue = String.valueOf(convertVolValInt);
            seekBar.setProgress(convertVolValInt);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, convertVolValInt, 0);
        } else {
            seekBar.setProgress(0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity before the branches below choose where
        // to go next.
        super.onBackPressed();

        AppLog.debug("AudioTestInterruption", "BACKPRESSS");
        // Before the first play tap, back returns to MainActivity without any interruption
        // handling.
        if (playing == 0){
            Intent MoreData = new Intent(MainActivityPlayerNew.this, MainActivity.class);
            MoreData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(MoreData);
            finish();
        }else{

            // Marking the exit as handled keeps onStop from recording it a second time.
            interrupted = 1;
            SharedPreferences compltPr = getSharedPreferences("PROPERLY_COMPLETED_AUDIO",
                    MODE_PRIVATE);
            String done = compltPr.getString("completed", "");
            // A session marked "completed" = "yes" ends without recording an interruption.
            if (!done.equals("yes")) {

                // The service is stopped first. handleInterruption then calls stopPlayerService
                // again, and that second call does nothing because serviceBound is already false.
                stopPlayerService();
                        // interruptionFlag and reason must be set before handleInterruption, which
                        // reads both.
                        interruptionFlag = "1";
                        reason = "back_press";
                        AppLog.debug("InterruptionTest", "plugged ");
                        Toast.makeText(MainActivityPlayerNew.this, "Interruption occured", Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor edPrPlay = compltPr.edit();
                        edPrPlay.putString("completed", "");
                        edPrPlay.apply();
                        handleInterruption();

            }

            // Sent with the context's sendBroadcast rather than LocalBroadcastManager, so only
            // receivers registered with a context get it.
            Intent stop = new Intent("volume_updater_stop");
            sendBroadcast(stop);
            goToLibraryPage();

        }
    }

    /**
     * String copy of the last volume level. It is written by restoreVolume, by the bar listener
     * and by the two volume buttons, and parsed back in onStopTrackingTouch.
     */
    private String volumeValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // The launching intent must carry extras with a "session" string. Otherwise this line
            // or the category.equals call below throws.
            category = getIntent().getExtras().getString("session");
            AppLog.debug("MainActivityPlayerNew","MediaPlayerService typeOfSessionToUpdate "+category);
        }
        // Keeps the display on for the whole session while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        databaseHelper = new DatabaseHelper();
        sourceSansProRegular = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        sourceSansProBold = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");

        SharedPreferences shpHandleInterruption = getSharedPreferences("INTERRUPTION_EVENT",
                MODE_PRIVATE);
        SharedPreferences.Editor edHandleInterruption = shpHandleInterruption.edit();
        // Each new screen starts as "unplugged". Only the headset receiver sets "plugged", and
        // recordInterruption resets it.
        edHandleInterruption.putString("HandleInterruption", "unplugged");
        edHandleInterruption.apply();
        String interruptValue = shpHandleInterruption.getString("Interrupt", "");
        AppLog.debug("MediaPlayerHandsFree", "" + interruptValue);

        // The id under which every database write in handleInterruption and handleResponse is
        // stored.
        userId = new TrackingPrefs(this).getUniqueId();

        if (category.equals("SKL1")) {
            setContentView(LayoutIds.playerSkl1);

            initializeViews();
            mainHeadingText.setText(getString(StringIds.skl1Title));
            shpDwnldAudio = getSharedPreferences("DOWNLOAD_FILE_TRACK",
                    MODE_PRIVATE);
            edDwnldAudio = shpDwnldAudio.edit();
            // Lets the hardware volume keys adjust the music stream, the same stream the bar
            // controls.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            String ifDwnloadedSKl1 = shpDwnldAudio.getString("SKL1", "");
            restoreVolume();
            // When the track is not marked "yesDownloaded", the service starts right away with
            // isPlayingOffline cleared. Once its connection callback has run, the play button's
            // own startPlayerService call does nothing because serviceBound is true.
            if (ifDwnloadedSKl1.equals("yesDownloaded")) {

                AppLog.info("ifDwnloadedSKl1", "yesDownloaded");

            } else {
                edDwnldAudio.putString("isPlayingOffline", "");
                edDwnldAudio.apply();
                startPlayerService(getFilesDir() + "/SwarajSelvitiaFilesN" + "/SwaRajSelvitia8_2024_1.mp3");

            }

        } else
        {
            setContentView(LayoutIds.playerExtended);

            initializeViews();
            mainHeadingText.setText(getString(StringIds.extendedTitle));
            shpDwnldAudio = getSharedPreferences("DOWNLOAD_FILE_TRACK",
                    MODE_PRIVATE);
            edDwnldAudio = shpDwnldAudio.edit();

            String ifDwnloadedEnergization = shpDwnldAudio.getString("energization", "");
            restoreVolume();
            if (!ifDwnloadedEnergization.equals("yesDownloaded")) {
                edDwnldAudio.putString("isPlayingOffline", "");
                // commit() writes synchronously, so the value is stored before startPlayerService
                // runs.
                edDwnldAudio.commit();

                startPlayerService(getFilesDir() + "/SwarajSelvitiaFilesN" + "/SwaRajSelvitia8_2024_extended_1.mp3");
            }
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every tap, so play only goes ahead when there is no network and
                // airplane mode is on.
                final boolean internet = NetworkUtils.isNetworkAvailable(MainActivityPlayerNew.this);
                boolean airPlaneModeEnabled = isAirplaneModeOn(MainActivityPlayerNew.this);

                // Playback is only allowed offline with airplane mode on
                if (internet || !airPlaneModeEnabled) {
                    Toast.makeText(MainActivityPlayerNew.this, "Please turn off Wi-Fi and put your phone on airplane mode to avoid interruptions.", Toast.LENGTH_LONG).show();
                    return;
                }

                if (category.equals("SKL1")) {
                    // First tap: show the stop icon, mark the session as playing and commit
                    // isPlayingOffline = "yes" before starting the service with the short track.
                    if (playing == 0) {

                        AppLog.debug("AudioTest","PLAY FIRST TIME >>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<");
                        playPauseButton.setImageResource(IconResources.stop);
                        playing = 1;
                        edDwnldAudio.putString("isPlayingOffline", "yes");
                        edDwnldAudio.commit();
                        startPlayerService(getFilesDir() +
                                "/SwarajSelvitiaFilesN" + "/SwaRajSelvitia8_2024_1.mp3");
                    } else {
                        AppLog.debug("AudioTest","PAUSE>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<");
                        // Later taps go to the bound service, so player must already be set by
                        // onServiceConnected. interrupted is set to 1 so that onStop does not
                        // record the pause again.
                        player.handleInterruption();
                        playPauseButton.setImageResource(IconResources.play);
                        interrupted = 1;

                    }
                } else if (!category.equals("SKL2"))
                {
                    if (playing == 0) {
                        AppLog.debug("AudioTest","PLAY FIRST TIME >>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<");

                        playPauseButton.setImageResource(IconResources.stop);
                        playing = 1;
                        edDwnldAudio.putString("isPlayingOffline", "yes");
                        edDwnldAudio.commit();

                        startPlayerService(getFilesDir() +
                                "/SwarajSelvitiaFilesN"+"/SwaRajSelvitia8_2024_extended_1.mp3");
                    } else {
                        player.handleInterruption();
                        playPauseButton.setImageResource(IconResources.play);
                        interrupted = 1;
                    }
                } else
                    {

                    if (playing == 0) {
                        AppLog.debug("AudioTest","PLAY FIRST TIME >>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<");
                        playPauseButton.setImageResource(IconResources.stop);
                        playing = 1;
                        edDwnldAudio.putString("isPlayingOffline", "yes");
                        edDwnldAudio.commit();
                        startPlayerService(getFilesDir() +
                                "/SwarajSelvitiaFilesN" + "/SwaRajSelvitia8_2024_1.mp3");
                    } else {
                        player.handleInterruption();
                        playPauseButton.setImageResource(IconResources.play);
                        interrupted = 1;
                    }
                }
            }
        });

        // The close area. Before play it returns to MainActivity. During a session it stops the
        // volume updater and clears DID_SEEK_BAR "didSeek". If "completed" is not "yes" it records
        // a "close" interruption, and otherwise it only resets "completed" to "" for the next
        // session.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent MoreData;
                if (playing == 0) {
                    MoreData = new Intent(MainActivityPlayerNew.this, MainActivity.class);
                }else
                {
                    Intent stop = new Intent("volume_updater_stop");
                    sendBroadcast(stop);
                    if (mediaPlayer != null)
                    {
                        SharedPreferences shpDidSeek = getSharedPreferences("DID_SEEK_BAR",
                                MODE_PRIVATE);
                        SharedPreferences.Editor edDidSeak = shpDidSeek.edit();
                        edDidSeak.putString("didSeek", "");
                        edDidSeak.apply();
                        SharedPreferences compltPr = getSharedPreferences("PROPERLY_COMPLETED_AUDIO",
                                MODE_PRIVATE);
                        String done = compltPr.getString("completed", "");
                        if (!done.equals("yes")) {

                            stopPlayerService();
                                    interruptionFlag = "1";
                                    reason = "close";
                                    AppLog.debug("InterruptionTest", "plugged ");
                                    Toast.makeText(MainActivityPlayerNew.this, "Interruption occured", Toast.LENGTH_LONG).show();
                                    SharedPreferences.Editor edPrPlay = compltPr.edit();
                                    edPrPlay.putString("completed", "");
                                    edPrPlay.apply();
                                    handleInterruption();

                        }else
                        {
                            SharedPreferences.Editor edPrPlay = compltPr.edit();
                            edPrPlay.putString("completed", "");
                            edPrPlay.apply();
                        }

                    }
                    // Set on both outcomes so onStop, which runs after finish(), does not record a
                    // home press.
                    interrupted = 1;
                    MoreData = new Intent(MainActivityPlayerNew.this, MoreDataPage.class);
                }
                MoreData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(MoreData);
                finish();
            }
        });

        // onProgressChanged fires on user drags and also on setProgress calls from the receivers
        // and buttons. Each change sets the music stream and stores the level.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                AppLog.debug("SEEKBARValu", "" + String.valueOf(progress));
                volumeValue = String.valueOf(progress);

                SharedPreferences shPrVolEq = getSharedPreferences("VOLUME_SEEKBAR",
                        MODE_PRIVATE);
                SharedPreferences.Editor edPrVolEq = shPrVolEq.edit();
                edPrVolEq.putString("volumeSeekValue", "" + volumeValue);
                edPrVolEq.apply();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AppLog.debug("SEEKBARValu", "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLog.debug("SEEKBARValu", "onStopTrackingTouch");
                // Re-applies the last stored level when the drag ends. volumeValue must be numeric
                // here or parseInt throws.
                seekBar.setProgress(Integer.parseInt(volumeValue));
                SharedPreferences shPrVolEq = getSharedPreferences("VOLUME_SEEKBAR",
                        MODE_PRIVATE);
                SharedPreferences.Editor edPrVolEq = shPrVolEq.edit();
                edPrVolEq.putString("volumeSeekValue", "" + volumeValue);
                edPrVolEq.apply();
            }
        });

        reduceVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells other components to lower the volume with the "neg" extra, then moves the
                // bar down by one step itself.
                Intent intent = new Intent("audio_volume_change");
                intent.putExtra("audioVolChange", "neg");
                sendBroadcast(intent);
                SharedPreferences shPrVol = getSharedPreferences("VOLUME_SEEKBAR",
                        MODE_PRIVATE);
                SharedPreferences.Editor edPrVol = shPrVol.edit();
                volumeValue = shPrVol.getString("volumeSeekValue", "");
                // An empty stored value counts as 0, and the value does not go below 0.
                if (volumeValue.isEmpty())
                    volumeValue = "0";
                AppLog.debug("PosNegSEEKBARVal", "B4" + volumeValue);
                int convert = Integer.parseInt(volumeValue);

                // Clamped at 0: a stored "3" becomes 2, and a stored "0" stays 0.
                convert = Math.max(0, convert - 1);
                volumeValue = "" + convert;
                AppLog.debug("PosNegSEEKBARVal", "after" + volumeValue);
                seekBar.setProgress(convert);
                edPrVol.putString("volumeSeekValue", "" + convert);
                edPrVol.apply();
            }
        });
        increaseVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the reduce button, with the "post" extra.
                Intent intent = new Intent("audio_volume_change");
                intent.putExtra("audioVolChange", "post");
                sendBroadcast(intent);

                SharedPreferences shPrVol = getSharedPreferences("VOLUME_SEEKBAR",
                        MODE_PRIVATE);
                SharedPreferences.Editor edPrVol = shPrVol.edit();
                volumeValue = shPrVol.getString("volumeSeekValue", "");
                if (volumeValue != null) {
                    if (volumeValue.isEmpty())
                        volumeValue = "0";
                }
                AppLog.debug("PosNegSEEKBARVal", "B4" + volumeValue);
                int convert = Integer.parseInt(volumeValue);

                // Clamped to the bar's max, which is the stream maximum. With max 15, a stored "7"
                // becomes 8 and a stored "15" stays 15.
                convert = Math.min(seekBar.getMax(), convert + 1);
                volumeValue = "" + convert;
                edPrVol.putString("volumeSeekValue", "" + volumeValue);
                edPrVol.apply();
                AppLog.debug("PosNegSEEKBARVal", "after" + volumeValue);
                seekBar.setProgress(convert);
                edPrVol.putString("volumeSeekValue", "" + convert);
                edPrVol.apply();

            }
        });


        // The receivers registered through LocalBroadcastManager only get broadcasts sent through
        // LocalBroadcastManager. All five are unregistered in onDestroy.
        IntentFilter interruptionFilter = new IntentFilter("interruption_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(interruptionReceiver, interruptionFilter);
        IntentFilter volumeChangeFilter = new IntentFilter("volume_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(volumeChangeReceiver, volumeChangeFilter);
        IntentFilter audioCompleteFilter = new IntentFilter("audio_complete");
        LocalBroadcastManager.getInstance(this).registerReceiver(audioCompleted, audioCompleteFilter);


        // The system sends the headset broadcast, so this one is registered with the context.
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetSwitch, receiverFilter);

        IntentFilter seekBarFilter = new IntentFilter("update_seekbar");
        LocalBroadcastManager.getInstance(this).registerReceiver(seekBarReceiver, seekBarFilter);


    }


    /**
     * State 1 stores "plugged" in INTERRUPTION_EVENT. State 0 and any other state only log.
     * intent.getAction() must not be null for the equals call.
     */
    private final BroadcastReceiver headsetSwitch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        String HandleInterruption = getSharedPreferences("INTERRUPTION_EVENT",
                                MODE_PRIVATE).getString("HandleInterruption", "");
                        HandleInterruption.equals("plugged");
                        AppLog.debug("MediaPlayerHandsFree", "Headset is unplugged");
                        break;
                    case 1:
                        AppLog.debug("MediaPlayerHandsFree", "Headset is plugged");
                        SharedPreferences shpHandleInterruption = getSharedPreferences("INTERRUPTION_EVENT",
                                MODE_PRIVATE);
                        SharedPreferences.Editor edHandleInterruption = shpHandleInterruption.edit();
                        edHandleInterruption.putString("HandleInterruption", "plugged");
                        edHandleInterruption.apply();

                        break;
                    default:
                        AppLog.debug("MediaPlayerHandsFree", "I have no idea what the headset state is");
                }
            }
        }
    };


    @Override
    protected void onDestroy() {
        // Clears the shared active flag as this screen is destroyed.
        UploadStatus.active = false;
        AppLog.debug("AudioTestInterruption","onDestroy");

        // While a session is in progress, "isPause" is reset to "no" and the service is stopped
        // before the receivers are removed.
        if (playing != 0) {
            SharedPreferences spPrPlsOn = getSharedPreferences("PAUSE_RESUME",
                    MODE_PRIVATE);
            SharedPreferences.Editor edPlsOn = spPrPlsOn.edit();
            edPlsOn.putString("isPause", "no");
            edPlsOn.apply();

        stopPlayerService();

        }
        // Unregisters each receiver registered in onCreate, each through the same mechanism it was
        // registered with. The headset receiver is registered with the context.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(volumeChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioCompleted);
        unregisterReceiver(headsetSwitch);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(interruptionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(seekBarReceiver);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        AppLog.debug("AudioTest", "onDestroy");
        super.onDestroy();

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the bound flag saved in onSaveInstanceState across recreation of the activity.
        serviceBound = savedInstanceState.getBoolean("ServiceState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ServiceState", serviceBound);
        super.onSaveInstanceState(outState);
    }


    /**
     * startService followed by bindService keeps the service running after unbinding until it
     * stops itself. The track path goes in "media" and the category in "sessionService".
     */
    private void startPlayerService(String media) {
        if (!serviceBound) {

            Intent playerIntent = new Intent(this, MediaPlayerServiceNew.class);
            playerIntent.putExtra("media", media);
            playerIntent.putExtra("sessionService", category);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Marks INTERRUPTION_EVENT "Interrupt" as "1", which onCreate reads back and logs, and resets
     * the headset state to "unplugged".
     */
    private void recordInterruption(){
        SharedPreferences ShPrEvent = getSharedPreferences("INTERRUPTION_EVENT",
                MODE_PRIVATE);
        SharedPreferences.Editor edPrEvent = ShPrEvent.edit();
        edPrEvent.putString("Interrupt", "1");
        edPrEvent.putString("HandleInterruption", "unplugged");
        edPrEvent.apply();
    }

    /**
     * Clearing the flag first turns a repeat call into a no-op. Because the service was also
     * started, unbinding alone would leave it running, so stopSelf is called on the bound instance
     * as well.
     */
    private void stopPlayerService() {
        if (serviceBound) {
            serviceBound = false;
            AppLog.debug("AudioTest","serviceBound");
            unbindService(serviceConnection);
            if (player != null)
                player.stopSelf();
        }
    }
    //Binding this Client to the AudioPlayer Service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName
                                               componentName, IBinder iBinder) {
            // The binder is cast to the service's LocalBinder to get the service instance that the
            // pause taps and stopPlayerService use.
            MediaPlayerServiceNew.LocalBinder binder = (MediaPlayerServiceNew.LocalBinder) iBinder;
            player = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Set to 1 on every exit or pause the activity handles itself. onStop treats 0 during a
     * session as leaving some other way.
     */
    private int interrupted = 0;
    @Override
    protected void onStop() {

        super.onStop();
        AppLog.debug("AudioTestInterruption","onStop");
        getSharedPreferences("PlayingSongAndBackPress",
                MODE_PRIVATE);

            // Records an exit only when a session is playing, no handled exit came first and
            // "completed" is not "yes". Example: play is tapped, then home is pressed, so playing
            // = 1, interrupted = 0 and completed = "". A "home_button_press" interruption is
            // recorded and the screen finishes.
            if (playing != 0 ) {
                if (interrupted == 0) {

                    SharedPreferences compltPr = getSharedPreferences("PROPERLY_COMPLETED_AUDIO",
                            MODE_PRIVATE);
                    String done = compltPr.getString("completed", "");
                    if (!done.equalsIgnoreCase("yes")) {
                        AppLog.debug("AudioTestInterruption","HOMEPRESSED button");
                                stopPlayerService();
                                interruptionFlag = "1";
                                reason = "home_button_press";
                                AppLog.debug("InterruptionTest", "plugged ");
                                Toast.makeText(MainActivityPlayerNew.this, "Interruption occured", Toast.LENGTH_LONG).show();
                                SharedPreferences.Editor edPrPlay = compltPr.edit();
                                edPrPlay.putString("completed", "");
                                edPrPlay.apply();
                                handleInterruption();

                        finish();
                    }

                }

            }

    }


        /**
         * Tracks an interruption. "Energization" sessions are never tracked. Online, only
         * interruptionFlag == "1" starts the remote task. Offline, it writes to the local tables
         * instead and stops the service.
         */
        private void handleInterruption(){


            if (category.equals("Energization"))
                return;
            // Only network availability is checked here. The play button already needed no network
            // to start, so a session that ends normally usually takes the offline branch.
            boolean net = NetworkUtils.isNetworkAvailable(MainActivityPlayerNew.this);


            if (net) {

                AppLog.debug("InterruptionTest", "interruptionNo " + interruptionFlag);
                if (interruptionFlag.equals("1")) {
                    // The task's outcome arrives on InterruptionListener: onResult leads to
                    // handleResponse, and onError shows a toast and navigates away.
                    AsyncTaskUtils.execute(new UploadInterruptionTask(MainActivityPlayerNew.this, new MainActivityPlayerNew.InterruptionListener(), interruptionFlag));

                }
            }
            //offline and insert date for offline
            else {

                // The date row is inserted first, and a failed insert is only logged before the
                // log and table updates continue.
                if (!databaseHelper.insertDateIntoOfflineTable(userId)) {
                    AppLog.debug("DataBase", "insertDateIntoOfflineTable Failed");
                }
                long resultOfLog = 0;
                switch (reason) {
                    case "back_press":
                        resultOfLog = databaseHelper.writeLog(userId, "BACK_PRESSED_interruption_occured= "+ category);
                        AppLog.debug("WriteData", "SQLITE MainActivity resultOfLog = " + resultOfLog);
                        break;
                    case "home_button_press":
                        resultOfLog = databaseHelper.writeLog(userId, "HOME_BUTTON_PRESSED_interruption_occured= "+ category);
                        AppLog.debug("WriteData", "SQLITE MainActivity resultOfLog = " + resultOfLog);
                        break;
                    case "close":
                        AppLog.debug("DataBase", "SQLITE MainActivity resultOfLog = " + databaseHelper.writeLog(userId, "CLOSE_interruption_occured = "+ category));
                        break;

                }

                // Both interruption tables are updated with the current flag, and each failure is
                // only logged.
                if (!databaseHelper.updateTableOnInterruptionOfflineTable(userId, interruptionFlag)) {
                    AppLog.debug("DataBase", "updateTableOnInterruptionOfflineTable Failed");
                }
                if (!databaseHelper.updateTableOnInterruption(userId, interruptionFlag)) {
                    AppLog.debug("DataBase", "updateTableOnInterruption Failed");
                }
                // Offline, the shared-preference record and the service stop happen here. Online,
                // handleResponse or onError does them once the task returns.
                recordInterruption();
                stopPlayerService();


            }
        }


    private class InterruptionListener implements AsyncTaskCompleteListener {

        @Override
        public void onResult(Object response) {
            // The task's response is cast to String and handed to handleResponse.
            handleResponse((String) response);
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onError(ApiException apiException) {
            // On an upload error no database update is made. The interruption is still recorded in
            // shared preferences and the screen moves to the library page.
            Toast.makeText(MainActivityPlayerNew.this, "Interruption occurred", Toast.LENGTH_LONG).show();
            recordInterruption();
            stopPlayerService();


            Intent MoreData = new Intent(MainActivityPlayerNew.this, MoreDataPage.class);
            MoreData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(MoreData);
            finish();

        }

        public void handleResponse(String response) {

            AppLog.info("InterruptionTest", "response " + response);
            // Online, only the main interruption table is updated. The offline table is written
            // only by the offline branch of handleInterruption.
            if (!databaseHelper.updateTableOnInterruption(userId, interruptionFlag)) {
                AppLog.info("SwarajSelvitiaDB", "Failed to update");
            }

            Toast.makeText(MainActivityPlayerNew.this, "Interruption occurred", Toast.LENGTH_LONG).show();
            recordInterruption();
            stopPlayerService();

        }

    }

}

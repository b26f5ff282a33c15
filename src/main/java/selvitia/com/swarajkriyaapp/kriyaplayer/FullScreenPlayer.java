/*
 * Shows and controls the audio track held by the PlaybackManager singleton: onCreate reuses its
 * shared ExoPlayer, fills title, artist, artwork and duration, and wires the buttons and seek bar.
 * A one-thread scheduler fires a tick every second, which is posted to the main thread to move the
 * seek bar and the elapsed-time label; startProgressUpdates and stopProgressUpdates own that
 * timer. Next and previous tracks play only when their file has been downloaded under the app's
 * files directory: the old player is released, a new one is built, and it is handed back to the
 * manager. A call-state listener, chosen by SDK level, pauses playback while a call rings or is
 * active. It is registered in onStart and removed in onStop (when the app is in the background) or
 * in onDestroy.
 */
package selvitia.com.swarajkriyaapp.kriyaplayer;

import model.AudioItem;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.media3.common.VideoSize;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.support.IconResources;
import app.support.LayoutIds;
import app.support.ViewIds;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import music.PlaybackManager;

import selvitia.com.swarajkriyaapp.Utility;

import util.AppLog;

/**
 * Full-screen view of the player held by PlaybackManager. Most Player.Listener overrides below are
 * left empty; only onPlaybackStateChanged acts.
 */
public class FullScreenPlayer extends androidx.appcompat.app.AppCompatActivity implements Player.Listener {
    /**
     * PlaybackManager singleton that holds the track list, the current index, the playing flag and
     * the shared player.
     */
    private PlaybackManager playlist;
    /**
     * Holds the manager's player from onCreate until next or previous replaces it. Each
     * replacement is passed back through playlist.setPlayer.
     */
    private ExoPlayer player;
    private ImageLoader imageLoader;
    private SeekBar seekBar;
    private DisplayImageOptions imageOptions;
    private ImageView playPauseButton;
    /**
     * Handle of the current repeating tick. startProgressUpdates replaces it. stopProgressUpdates
     * cancels it but leaves the reference in place.
     */
    private ScheduledFuture progressTask;
    private TextView totalTimeView;
    private TextView elapsedTimeView;
    private TextView titleView, artistView;
    private ImageView artworkView;
    /**
     * A single reused Runnable, so every tick posts the same object to mainHandler.
     */
    private final Runnable updateTimeRunnable = () -> updateElapsedTime();
    /**
     * Becomes true after the current player first reaches STATE_READY. Next and previous reset it
     * before they build a new player.
     */
    private boolean isPrepared = false;
    /**
     * It has one thread, so ticks never overlap. onDestroy shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Fetched in registerPhoneListener and used by onStop and onDestroy to unregister. It stays
     * null until the first onStart.
     */
    private TelephonyManager telephonyManager;
    /**
     * Keeps repeated onStart calls from registering twice. onStop clears it only when the app is
     * found to be in the background; onDestroy clears it too.
     */
    private boolean isPhoneListenerRegistered = false;

    /**
     * Joins TelephonyCallback with its CallStateListener interface, so the field below has one
     * type that registerTelephonyCallback accepts and that carries onCallStateChanged. It is
     * abstract because the anonymous subclass supplies that method.
     */
    private abstract static class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    }

    /**
     * OK handler for the download dialog in playNextTrack. The AlertDialog dismisses itself when
     * its button is pressed, so the body is empty.
     */
    private static void onDialogOk(DialogInterface dialog, int which) {
    }

    private void onBackClicked(View v) {
        // Finishes the activity
        finish();
    }

    private void onPlayPauseClicked(View v) {
        togglePlayPause();
    }

    private void onNextClicked(View v) {
        playNextTrack();
    }

    private void onPrevClicked(View v) {
        playPreviousTrack();
    }

    private void postTimeUpdate() {
        mainHandler.post(updateTimeRunnable);
    }

    private final Handler mainHandler = new Handler();

    /**
     * Built only on Android 12 (S) and later, and null below it. phoneStateListener is the
     * reverse, so exactly one of the two is non-null, and the SDK checks in registerPhoneListener,
     * onStop and onDestroy pick that one.
     */
    private final CallStateCallback callStateCallback =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new CallStateCallback() {
                @Override
                public void onCallStateChanged(int state) {
                    // Ringing and off-hook (a call answered or dialled) both pause. Idle only
                    // restarts the one-second timer and does not start playback again.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        pausePlayback();
                    }
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        pausePlayback();
                    }
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        startProgressUpdates();
                    }
                }
            }
                    : null;

    /**
     * Pre-S path that handles the same three states the same way. The incomingNumber argument is
     * ignored.
     */
    private final PhoneStateListener phoneStateListener =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    ? new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        pausePlayback();
                    }
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        pausePlayback();
                    }
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        startProgressUpdates();
                    }
                }
            }
                    : null;

    /**
     * Returns early when the flag shows it is already registered. On S and later it needs
     * READ_PHONE_STATE; without it the method returns with the flag still false, so the next
     * onStart tries again. telephonyManager is fetched before that check, so onStop and onDestroy
     * have it even in that case.
     */
    private void registerPhoneListener() {
        if (isPhoneListenerRegistered) return;

        telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // permission not granted yet
                return;
            }
            // getMainExecutor delivers the callbacks on the main thread, which is where
            // pausePlayback touches the player and the views.
            telephonyManager.registerTelephonyCallback(
                    getMainExecutor(),
                    callStateCallback
            );
        } else {
            telephonyManager.listen(
                    phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE
            );
        }

        // Set only after the register call in either branch has run.
        isPhoneListenerRegistered = true;
    }

    /**
     * Cancels any current task first, so at most one repeating tick exists. The first tick comes
     * after 100 ms and then every 1000 ms. Each tick runs on the scheduler thread and only posts
     * updateTimeRunnable to mainHandler, because the player and the views are read on the main
     * thread. Once onDestroy has shut the scheduler down, a new schedule would be rejected, so the
     * call then does nothing.
     */
    private void startProgressUpdates() {
        stopProgressUpdates();
        if (!scheduler.isShutdown()) {
            progressTask = scheduler.scheduleAtFixedRate(
                    this::postTimeUpdate,
                    100,
                    1000,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * Does nothing when player is null or isPlaying() returns false. Otherwise it also updates the
     * playlist flag and the button icon.
     */
    private void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.setPlayWhenReady(false);
            playlist.setPlaying(false);
            playPauseButton.setImageResource(IconResources.play);
        }
    }

    /**
     * cancel(false) lets a tick that is already running finish instead of interrupting it.
     * progressTask is kept, so a second call only cancels again.
     */
    private void stopProgressUpdates() {
        if (progressTask != null) {
            progressTask.cancel(false);
        }
    }

    /**
     * Integer division by 1000. If getDuration() gives 185000, the max is 185 and the text is "03:05";
     * 185999 gives the same result.
     */
    private void updateDuration(int intDuration) {
        if (player != null) {
            seekBar.setMax((int) (player.getDuration() / 1000));  // Set max to total duration in seconds
            totalTimeView.setText(DateUtils.formatElapsedTime((int) (player.getDuration() / 1000)));
        }
    }

    /**
     * Runs on the main thread through mainHandler. The position is cut to whole seconds: 65432 ms
     * gives progress 65 and the text "01:05". setProgress also fires the seek bar's
     * onProgressChanged, which writes the same text.
     */
    private void updateElapsedTime() {
        // Update UI: elapsed time, seek bar, etc.
        long currentPosition = player.getCurrentPosition();
        seekBar.setProgress((int) (currentPosition / 1000)); // Update seek bar progress (in seconds)
        elapsedTimeView.setText(DateUtils.formatElapsedTime((int) (currentPosition / 1000)));
    }

    /**
     * Player.Listener gives each of its methods an empty default body, so these empty overrides
     * behave as if they were left out.
     */
    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {

    }
    /**
     * Looks only at the top running task. It returns true when that task's top activity belongs to
     * another package. It returns false when the list is empty, when the top activity is null, or
     * when the activity belongs to this app.
     */
    public boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);

        // If the top task does not belong to this package, we're in the background
        if (!runningTasks.isEmpty()) {
            ComponentName topActivity = runningTasks.get(0).topActivity;
            if (topActivity != null && !topActivity.getPackageName().equals(context.getPackageName())) {
                return true; // Our app is in the background
            }
        }
        return false; // Our app is in the foreground
    }

    @Override
    protected void onStop() {
        // Pauses and unregisters only when no process of this app is in the foreground. When
        // another screen of this app covers the activity, both playback and the listener continue.
        if (Utility.isAppInBackground(FullScreenPlayer.this)) {
            // Order: the playlist flag and the icon switch to the paused state, the timer stops,
            // and then the player is paused.
            if (player != null && player.isPlaying()) {
                playlist.setPlaying(false);
                playPauseButton.setImageResource(IconResources.play);
                stopProgressUpdates();
                // This branch is reached only after isPlaying() returned true, so setPlayWhenReady receives false here.
                player.setPlayWhenReady(!player.isPlaying());
            }
            // Unregisters through the same API that registerPhoneListener used. On S and later
            // this happens only while READ_PHONE_STATE is granted, and the flag is cleared only
            // then.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    telephonyManager.unregisterTelephonyCallback(callStateCallback);
                    isPhoneListenerRegistered = false;
                }
            } else {
                telephonyManager.listen(
                        phoneStateListener,
                        PhoneStateListener.LISTEN_NONE
                );
                isPhoneListenerRegistered = false;
            }
        }
        super.onStop();
    }

    /**
     * Wraps from the last track to the first. With 3 tracks, index 2 plays get(0) with index 0,
     * and index 1 plays get(2) with index 2. A negative current index also lands on track 0. The
     * track list must be non-empty, because an empty one makes get(0) throw.
     */
    public void playNextTrack() {
        AudioItem audioItem = null;
        int index = 0;
        if (this.playlist.getCurrentIndex() == this.playlist.getTracks().size() - 1) {
            audioItem = this.playlist.getTracks().get(0);
        } else {
            audioItem = this.playlist.getTracks().get(this.playlist.getCurrentIndex() + 1);
            index = this.playlist.getCurrentIndex() + 1;
        }

        // For example, title "Morning" resolves to <filesDir>/SwarajSelvitiaFilesN/Morning.mp3.
        File file = new File(getFilesDir(), File.separator + "SwarajSelvitiaFilesN" + File.separator + audioItem.getTitle() + ".mp3");
        // The current index is changed only after the file is known to exist, so a missing
        // download leaves the index and the playing track as they were.
        if (file.exists()) {
            playlist.setCurrentIndex(index);
            // The old player is released before the new one is built. Setting player to null keeps
            // the released instance from being used in between.
            if (player != null) {
                if (player.getPlaybackState() == ExoPlayer.STATE_READY) {
                    // Pause only if ready
                    player.setPlayWhenReady(false);
                }
                player.release();
                player = null;
            }
            // Reset so that onPlaybackStateChanged sets the duration once for the new player when it reaches
            // STATE_READY.
            isPrepared = false;
            // Logs the local image path, while the artwork itself is loaded from getImageUrl.
            AppLog.log("SpecialMeditationTest", "ImageName = " + new File(getFilesDir(), File.separator + "SwarajSelvitiaFilesN" + File.separator + audioItem.getImageName()));
            imageLoader.displayImage(audioItem.getImageUrl(), artworkView, imageOptions);
            titleView.setText(audioItem.getTitle());
            artistView.setText(audioItem.getArtist());
            // The new player gets this activity as its listener, so onPlaybackStateChanged fills
            // in the duration once the player is ready.
            player = createPlayer(file);
            player.addListener(this);
            player.setPlayWhenReady(true);
            playlist.setPlaying(true);
            startProgressUpdates();
            // Hands the new instance to PlaybackManager, so a later onCreate of this activity
            // reuses it through getPlayer.
            playlist.setPlayer(player);
            playPauseButton.setImageResource(IconResources.pause);
        } else {
            // Missing file: shows a centred message with an OK button that only closes the dialog.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage("Please download track to listen.");
            builder.setPositiveButton("OK", (dialog, which) -> onDialogOk(dialog, which));
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

            // The message view is looked up after show(), once the dialog's content has been
            // built.
            TextView messageText = alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Builds a player for a local file: a media item from the file URI, default track-selection
     * parameters, and default audio attributes with handleAudioFocus true, so ExoPlayer requests
     * and gives up audio focus itself. It then calls prepare and sets playWhenReady.
     */
    public ExoPlayer createPlayer(File file) {
        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(file));

        ExoPlayer player = new ExoPlayer.Builder(this).build();
        player.setMediaItem(mediaItem);
        player.setTrackSelectionParameters(new androidx.media3.common.TrackSelectionParameters.Builder(this).build());
        player.setAudioAttributes(androidx.media3.common.AudioAttributes.DEFAULT, true);
        player.prepare();
        player.setPlayWhenReady(true);
        return player;
    }

    /**
     * From the first track (or a negative index) this wraps to the last, whose index is size - 1.
     */
    public void playPreviousTrack() {
        AudioItem audioItem = null;
        int index = 0;
        // With 3 tracks, index 0 plays get(2) with index 2, and index 2 plays get(1) with index 1.
        // An empty list makes get(-1) throw.
        if (this.playlist.getCurrentIndex() <= 0) {
            audioItem = this.playlist.getTracks().get(this.playlist.getTracks().size() - 1);
            index = this.playlist.getTracks().size() - 1;
        } else {
            audioItem = this.playlist.getTracks().get(this.playlist.getCurrentIndex() - 1);
            index = this.playlist.getCurrentIndex() - 1;
        }

        // Uses the same downloaded-file path as playNextTrack. A missing file leaves the index and
        // the player unchanged and shows the dialog.
        File file = new File(getFilesDir(), File.separator + "SwarajSelvitiaFilesN" + File.separator + audioItem.getTitle() + ".mp3");
        if (file.exists()) {
            playlist.setCurrentIndex(index);
            if (player != null) {
                if (player.getPlaybackState() == ExoPlayer.STATE_READY) {
                    // Pause only if ready
                    player.setPlayWhenReady(false);
                }
                player.release();
                player = null;
            }
            // Reset for the new player, as in playNextTrack.
            isPrepared = false;
            AppLog.log("SpecialMeditationTest", "ImageName = " + new File(getFilesDir(), File.separator + "SwarajSelvitiaFilesN" + File.separator + audioItem.getImageName()));
            imageLoader.displayImage(audioItem.getImageUrl(), artworkView, imageOptions);
            titleView.setText(audioItem.getTitle());
            artistView.setText(audioItem.getArtist());
            player = createPlayer(file);
            player.addListener(this);
            player.setPlayWhenReady(true);
            playlist.setPlaying(true);
            startProgressUpdates();
            playPauseButton.setImageResource(IconResources.pause);
            playlist.setPlayer(player);
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage("Please download track to listen.");
            // An empty click handler; the dialog closes itself when the button is pressed.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

            TextView messageText = alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Does nothing when player is null.
     */
    public void togglePlayPause() {
        if (player != null) {
            // Icon and playlist flag are chosen from isPlaying() before the toggle, so they describe the
            // state after it.
            if (player.isPlaying()) {
                playlist.setPlaying(false);
                playPauseButton.setImageResource(IconResources.play);
            }else{
                playlist.setPlaying(true);
                playPauseButton.setImageResource(IconResources.pause);
                // Resuming restarts the timer. Pausing leaves it running, so the ticks keep
                // writing the unchanged position.
                startProgressUpdates();
            }
            if (player != null) {
                // Flips the play state: a playing player gets false, and a paused or buffering one
                // gets true.
                player.setPlayWhenReady(!player.isPlaying());
                player.getPlaybackState();
            }
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onEvents(Player player, Player.Events events) {

    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {

    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

    }

    @Override
    public void onPlayerError(PlaybackException playbackException) {

    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // onPlaybackStateChanged can fire STATE_READY many times, but isPrepared limits the duration update to the
        // first time for each player.
        if (state == ExoPlayer.STATE_READY && !isPrepared) {
            player.getDuration();
            updateDuration(0);
            isPrepared = true;
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

    }

    @Override
    public void onAudioAttributesChanged(androidx.media3.common.AudioAttributes audioAttributes) {

    }

    @Override
    public void onCues(androidx.media3.common.text.CueGroup cueGroup) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onCues(List cues) {

    }

    @Override
    public void onTimelineChanged(androidx.media3.common.Timeline timeline, int reason) {

    }

    @Override
    public void onPlayerErrorChanged(PlaybackException playbackException) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {

    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * Order matters: views are found before the track data fills them, and player is read from the
     * manager before addListener and the seek bar listener use it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityFullScreenPlayer);

        ImageView prevButton = findViewById(ViewIds.previousButton);
        ImageView nextButton = findViewById(ViewIds.nextButton);
        imageLoader = ImageLoader.getInstance();
        // Initialises the library's singleton with its default configuration on each create.
        imageLoader.init(ImageLoaderConfiguration.createDefault(FullScreenPlayer.this));
        // Artwork is cached in memory and on disk, and EXIF orientation is applied.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // The action bar shows only the custom layout set below. Its title font and back button
        // are set up further down.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        playlist = PlaybackManager.getInstance();

        // Reuses the shared player rather than creating one. The addListener(this) call below assumes it is
        // non-null.
        player = playlist.getPlayer();

        getSupportActionBar().setCustomView(LayoutIds.actionBarLayout);
        View customView = getSupportActionBar().getCustomView();
        // Typeface for specific fonts
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");

        TextView titleTextView = customView.findViewById(ViewIds.actionBarTitle);
        seekBar = findViewById(ViewIds.seekBar);
        titleTextView.setTypeface(regularTypeface);
        totalTimeView = findViewById(ViewIds.totalTime);
        elapsedTimeView = findViewById(ViewIds.elapsedTime);

        ImageView backButton = customView.findViewById(ViewIds.backButton);

        backButton.setOnClickListener(v -> onBackClicked(v));

        playPauseButton = findViewById(ViewIds.playPauseButton);
        playPauseButton.setOnClickListener(v -> onPlayPauseClicked(v));

        nextButton.setOnClickListener(v -> onNextClicked(v));

        prevButton.setOnClickListener(v -> onPrevClicked(v));

        artworkView = findViewById(ViewIds.artworkImage);

        titleView = findViewById(ViewIds.trackTitle);
        titleView.setTypeface(boldTypeface);

        artistView = findViewById(ViewIds.trackSubtitle);
        artistView.setTypeface(regularTypeface);

        // If the manager is null, all track setup, the listener and the seek bar wiring are
        // skipped.
        if (playlist != null) {

            // A negative index skips setting title, duration and artwork.
            if(playlist.getCurrentIndex() >= 0) {

                // With an index but no tracks, the screen closes at once. The return also skips
                // addListener, so nothing is registered.
                if (playlist.getTracks() != null && playlist.getTracks().size() > 0) {
                    titleView.setText(playlist.getTracks().get(playlist.getCurrentIndex()).getTitle());
                    artistView.setText(playlist.getTracks().get(playlist.getCurrentIndex()).getArtist());
                    // Integer.parseInt throws NumberFormatException for a non-numeric duration
                    // string. The seek bar max and the total time themselves come from
                    // player.getDuration().
                    int intDuration = Integer.parseInt(playlist.getTracks().get(playlist.getCurrentIndex()).getDuration());
                    updateDuration(intDuration);
                } else {
                    finish();
                    return;
                }
            }

            // Runs for a negative index too; in that case the labels and artwork stay as the
            // layout defines them.
            player.addListener(this);

            if (playlist.getCurrentIndex() >= 0) {
                AudioItem audioItem = playlist.getTracks().get(playlist.getCurrentIndex());
                AppLog.log("SpecialMeditationTest", "ImageName = " + new File(getFilesDir(), File.separator + "SwarajSelvitiaFilesN" + File.separator + audioItem.getImageName()));
                imageLoader.displayImage(audioItem.getImageUrl(), artworkView, imageOptions);
            }
            // The icon and the timer follow the manager's playing flag, not player.isPlaying().
            if (playlist.isPlaying()) {
                playPauseButton.setImageResource(IconResources.pause);
                startProgressUpdates();
            } else {
                playPauseButton.setImageResource(IconResources.play);
                stopProgressUpdates();
            }

            // onProgressChanged fires for user drags and for the timer's setProgress alike, so the
            // label follows both.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is kept in seconds
                    elapsedTimeView.setText(DateUtils.formatElapsedTime(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stopping the timer while dragging keeps ticks from moving the thumb away
                    // from the user's finger. On release the player seeks there and the timer
                    // restarts.
                    stopProgressUpdates();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress is in whole seconds, so 90 seeks to 90000 ms. The L suffix makes
                    // the product a long, as seekTo takes.
                    player.seekTo(seekBar.getProgress() * 1000L);
                    startProgressUpdates();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The timer is stopped and the scheduler shut down first, so any later
        // startProgressUpdates schedules nothing.
        stopProgressUpdates();
        scheduler.shutdown();
        // The shared player and the phone service outlive this screen, so its listeners leave them.
        if (player != null) {
            player.removeListener(this);
        }
        // Unregisters only what registerPhoneListener recorded, choosing the API by SDK level as
        // that method does.
        if (isPhoneListenerRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyManager.unregisterTelephonyCallback(callStateCallback);
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            isPhoneListenerRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Registers the call listener each time the screen becomes visible. The flag makes repeated
     * calls return early.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerPhoneListener();
    }
}

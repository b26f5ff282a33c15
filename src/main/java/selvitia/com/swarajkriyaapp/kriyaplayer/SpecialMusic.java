/*
 * Lists audio tracks whose details are stored in SharedPreferences, downloads a track into
 * app-private storage on its first tap, and plays a downloaded track with ExoPlayer on later taps.
 * loadPlaylist builds the AudioItem list and marks an item as downloaded only when the file on
 * disk matches its recorded size. The RecyclerTouchListener click handler then either starts a
 * DownloadTask or creates a player and fills the detail panel. The player, playlist, index and
 * playing flag are handed to the PlaybackManager instance, and onCreate and onStart rebuild the
 * panel from it when it already holds a player. Views from the last tapped row are kept in fields,
 * where the download callbacks, the play button and the call-state listeners that pause playback
 * between onStart and onStop can update them.
 */
package selvitia.com.swarajkriyaapp.kriyaplayer;

import model.AudioItem;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import selvitia.com.swarajkriyaapp.Utility;
import selvitia.com.swarajkriyaapp.ui.MoreDataPage;
import selvitia.com.swarajkriyaapp.ui.RecyclerTouchListener;

import app.support.AppColors;
import app.support.AppIcons;
import app.support.StringIds;
import app.support.StyleIds;
import app.support.AsyncTaskUtils;
import app.support.IconResources;
import app.support.LayoutIds;
import app.support.ViewIds;

import util.AppLog;

import music.MusicAdapter;
import music.PlaybackManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class SpecialMusic extends AppCompatActivity {
    private static final String TAG = SpecialMusic.class.getName();

    /**
     * Both tints are static, so they are resolved once per process on the first getStateDrawable
     * call and then shared by every instance of this screen.
     */
    private static ColorStateList iconTintAlt;

    private ExoPlayer player;
    private MusicAdapter musicAdapter;
    private RecyclerView recyclerView;
    /**
     * The same list instance backs the adapter and is handed to PlaybackManager. It is cleared and
     * refilled in place, never replaced, so the adapter keeps seeing it.
     */
    private final List<AudioItem> playlist = new ArrayList<>();
    private View detailPanel;
    private ImageView detailImage;
    private TextView detailTitle;
    private TextView detailSubtitle;
    private Button playButton;
    private ImageView playingIcon;
    private PlaybackManager playbackManager;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    private ImageView thumbIcon;
    /**
     * Set by the click handler just before a DownloadTask starts. download() writes to this field,
     * and it is the same File passed to the task as targetFile.
     */
    private File downloadFile;
    private ProgressBar downloadBar;
    /**
     * latestProgress, currentProgress and lastProgress let onProgressUpdate skip redrawing the bar
     * when the percentage has not changed.
     */
    private Integer latestProgress = 0;
    private Integer currentProgress = 0;
    private Integer lastProgress = 0;

    private ProgressDialog progressDialog;
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    /**
     * Returns the row icon for a play state: 1 gives the tinted playing animation, already
     * started; 2 gives the tinted paused icon; any other value gives null. The tints are loaded
     * lazily when either one is still null, so a Context is needed on every call.
     */
    public static Drawable getStateDrawable(Context mContext, int whichPlayState) {
        if (iconTintAlt == null || iconTint == null) {
            initTints(mContext);
        }

        switch (whichPlayState) {
            case 1:
                final AnimationDrawable playingDrawable = (AnimationDrawable) ContextCompat.getDrawable(mContext, AppIcons.playingAnimation);
                DrawableCompat.setTintList(playingDrawable, iconTint);
                playingDrawable.start();

                return playingDrawable;
            case 2:
                final Drawable pausedDrawable = ContextCompat.getDrawable(mContext, IconResources.pausedIcon);
                DrawableCompat.setTintList(pausedDrawable, iconTint);

                return pausedDrawable;
            default:
                break;
        }

        return null;
    }

    private static ColorStateList iconTint;

    /**
     * Reads both tint colours from app resources through the given Context.
     */
    private static void initTints(Context mContext) {
        iconTintAlt = ColorStateList.valueOf(mContext.getResources().getColor(AppColors.tintAlt));
        iconTint = ColorStateList.valueOf(mContext.getResources().getColor(AppColors.tint));
    }

    private DownloadTask downloadTask;

    /**
     * Rebuilds the playlist from the "SPECIAL_DATA" preferences, where each track's fields live
     * under keys suffixed with a 1-based index (path1, Name1, size1 and so on, up to totalCount).
     * Each track's local mp3 is checked against its stored size. A match marks the item "down";
     * otherwise the item is "notDown" and any leftover file is deleted so it can be downloaded
     * again.
     */
    private void loadPlaylist() {
        SharedPreferences specialData = getSharedPreferences("SPECIAL_DATA", MODE_PRIVATE);

        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor specialDataEdit = specialData.edit();
        specialDataEdit.apply();

        // With no stored count, the loop does not run and the list ends up empty.
        int totalCount = specialData.getInt("totalCount", 0);

        playlist.clear();

        for (int i = 1; i <= totalCount; i++) {
            String path = specialData.getString("path" + i, "");
            String large = specialData.getString("large" + i, "");
            String name = specialData.getString("Name" + i, "");
            String length = specialData.getString("length" + i, "0");
            String description = specialData.getString("desc" + i, "");
            // The size is stored as text and parsed with Long.valueOf, so a value that is not a
            // whole number throws NumberFormatException and stops the load.
            String strFileSize = specialData.getString("size" + i, "0").trim();
            long fileSize = Long.valueOf(strFileSize);
            String imageNameOnServer = specialData.getString("imageNameOnServer" + i, "");
            String pathImage = specialData.getString("pathImage" + i,"");

            // The mp3 path is built from the track name, and the same construction is used by the
            // click handler, so the name must stay stable for a download to be found again.
            String filename = "/SwarajSelvitiaFilesN/" + name + ".mp3";
            File mFile = new File(this.getFilesDir(), filename);
            double bytes = mFile.length();
            double kilobytes = (bytes / 1024);
            long roundedKilobytes = Math.round(kilobytes);
            AudioItem audioItem;
            // The stored size is compared in kilobytes rounded to the nearest whole number. For
            // example, a file of 2,097,664 bytes is 2048.5 KB, which rounds to 2049, so it counts
            // as complete only if the stored size is "2049".
            if (roundedKilobytes == fileSize) {
                AppLog.debug(TAG, "Correct File");
                audioItem = new AudioItem(name, path, pathImage, "down", length, description, large, imageNameOnServer);
            } else {
                // A size mismatch means a partial or stale file, which is removed so the next tap
                // downloads it fresh.
                if (mFile.exists()) {
                    boolean isDeleted = mFile.delete();
                    String msg = "Failed to delete incomplete file";
                    if (isDeleted) {
                        msg = "Incomplete File Deleted";
                    }
                    AppLog.debug(TAG, msg);
                }

                audioItem = new AudioItem(name, path, pathImage, "notDown", length, description, large, imageNameOnServer);
            }

            playlist.add(audioItem);
        }

        musicAdapter.notifyDataSetChanged();
    }

    /**
     * Set in registerCallStateListener, which onStart calls, and used in onStop to unregister.
     */
    private TelephonyManager telephonyManager;
    private boolean telephonyRegistered = false;


    /**
     * Gives a single type for a TelephonyCallback that also handles call-state changes, so the
     * anonymous instance below can be passed to registerTelephonyCallback.
     */
    private abstract static class PhoneCallCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    }

    /**
     * Registers whichever call-state listener suits the API level. The telephonyRegistered flag
     * keeps repeated onStart calls from registering twice.
     */
    @SuppressLint("MissingPermission")
    private void registerCallStateListener() {
        if (!telephonyRegistered) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
                } else {
                    return; // Return without setting to TRUE if permission was denied
                }
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            // The flag is set only after a registration really happened, so a missing permission
            // on API 31+ leads to another attempt on the next onStart.
            telephonyRegistered = true;
        }
    }

    /**
     * Built only on API 31 (S) and above, otherwise null. phoneStateListener is the reverse, so on
     * any device exactly one of the two exists, matching the branch taken in
     * registerCallStateListener and onStop.
     */
    private final PhoneCallCallback telephonyCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new PhoneCallCallback() {
        @Override
        public void onCallStateChanged(int state) {

            // Both a ringing call and an answered or outgoing call (off-hook) pause playback. Idle
            // does not resume it.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                pausePlayback();
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                pausePlayback();
            }
        }
    }
            : null;

    /**
     * Legacy listener for devices below API 31, with the same pause rule as telephonyCallback.
     */
    private final PhoneStateListener phoneStateListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            ? new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                pausePlayback();
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                pausePlayback();
            }
        }
    }
            : null;

    /**
     * Pauses only when a player exists and is actually playing. It then updates PlaybackManager's
     * flag, the last tapped row's icon, the list and the detail panel's button to the paused look.
     */
    private void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.setPlayWhenReady(false);
            playbackManager.setPlaying(false);
            Drawable pausedDrawable = getStateDrawable(SpecialMusic.this, 2);
            if (playingIcon != null) {
                playingIcon.setImageDrawable(pausedDrawable);
            }
            playbackManager.setPlaying(false);
            musicAdapter.notifyDataSetChanged();
            playButton.setBackgroundResource(IconResources.playButton);
        }
    }

    /**
     * Outcome of the latest download: 0 for success, 1 for failure. It is written on the
     * background thread in download() and read on the UI thread in onPostExecute.
     */
    int downloadState = 0;

    /**
     * Downloads one track on a background thread while a blocking wait dialog is shown. On the UI
     * thread it then sets the tapped row's views to downloaded or not downloaded, based on
     * downloadState.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {

        private PowerManager.WakeLock wakeLock;
        File targetFile;
        String url;

        DownloadTask(String url, File targetFile) {
            this.targetFile = targetFile;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces the dialog created in onCreate with one that cannot be cancelled by back or
            // by an outside touch, so the user waits for the download to finish.
            progressDialog = ProgressDialog.show(SpecialMusic.this, "", "Please Wait...", true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The partial wake lock keeps the CPU running during the transfer with the screen off.
            // It times out on its own after 30 minutes (30 × 60 × 1000 = 1,800,000 ms) if it is
            // never released.
            wakeLock.acquire(30 * 60 * 1000L);
        }

        @Override
        protected String doInBackground(Void... params) {
            return download(params);
        }

        /**
         * Streams the URL into the file in 4096-byte chunks, publishing a percentage as it goes.
         * The result string is always null; success or failure is reported only through
         * downloadState, and the target file is deleted on any failure.
         */
        protected String download(Void... params) {

            OutputStream outputStream = null;
            InputStream inputStream = null;
            int len;

            try {
                URL downloadURL = new URL(url);
                downloadState = 0;

                URLConnection connection = downloadURL.openConnection();
                connection.connect();

                // getContentLength returns -1 when the server gives no length. In that case no
                // progress is published, and the check after the loop treats the download as
                // failed, since the byte total can never equal -1.
                int fileLength = connection.getContentLength();
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(downloadFile);

                byte[] buffer = new byte[4096];
                long total = 0;

                while ((len = inputStream.read(buffer)) != -1) {
                    if (isCancelled()) {
                        inputStream.close();
                        return null;
                    }

                    total += len;

                    // The total is a long, so total * 100 cannot overflow for large files. For
                    // example, 1,000,000 of 4,000,000 bytes publishes 25.
                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    outputStream.write(buffer, 0, len);
                }

                // A size mismatch means the transfer was cut short
                if (total != fileLength) {
                    downloadState = 1;
                    AppLog.debug(TAG, "Download Incomplete");

                    if (targetFile.exists()) {
                        boolean isDeleted = targetFile.delete();
                        AppLog.debug(TAG, "Delete file on exception = " + isDeleted);
                    }
                    return null;
                }

                // Only a byte count equal to the declared length reaches this point and counts as
                // a successful download.
                downloadState = 0;
                AppLog.debug(TAG, "Download Complete");

                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                if (targetFile.exists()) {
                    boolean isDeleted = targetFile.delete();
                    AppLog.debug(TAG, "Delete file on exception = " + isDeleted);
                }

                downloadState = 1;
                e.printStackTrace();
            } finally {
                // The finally block closes both streams on every path, including an early return
                // after cancellation. Close errors are ignored because the outcome is already
                // recorded in downloadState.
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // Many 4096-byte chunks map to the same whole percentage, so the bar is updated and
            // logged only when the value differs from the previous call.
            latestProgress = values[0];
            currentProgress = latestProgress;
            if (!currentProgress.equals(lastProgress)) {
                AppLog.debug(TAG, "currentValAud = " + currentProgress);
                downloadBar.setProgress(latestProgress);
            }
            lastProgress = currentProgress;
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.debug(TAG, "Complete");

            // Runs only for a task that was not cancelled. A cancelled task goes to onCancelled
            // instead, which releases the lock there.
            wakeLock.release();


            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On failure the row goes back to its not-downloaded look: bar hidden, thumbnail
            // shown, playing icon hidden. A later tap then takes the download branch again.
            if (downloadState == 1) {
                downloadBar.setProgress(Integer.parseInt("0"));
                downloadBar.setVisibility(View.GONE);
                thumbIcon.setVisibility(View.VISIBLE);
                playingIcon.setVisibility(View.GONE);
                Toast.makeText(SpecialMusic.this, "Download failed!", Toast.LENGTH_LONG).show();
                if (targetFile.exists()) {
                    boolean isDeleted = targetFile.delete();
                    AppLog.debug(TAG, "Delete file on exception = " + isDeleted);
                }
            } else {
                // Showing the playing icon is what marks the row as downloaded: the click handler
                // checks that visibility to decide between playing and downloading.
                downloadBar.setVisibility(View.GONE);
                thumbIcon.setVisibility(View.INVISIBLE);
                playingIcon.setVisibility(View.VISIBLE);
                Toast.makeText(SpecialMusic.this, "Download successful!", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Called instead of onPostExecute after cancel. It releases the wake lock and removes the
         * partial file so loadPlaylist never finds a half-written track.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            wakeLock.release();

            if (targetFile.exists()) {
                boolean isDeleted = targetFile.delete();
                AppLog.debug(TAG, "Delete file on exception = " + isDeleted);
            }
        }
    }

    /**
     * Reports the app as in the background when the top activity of the most recent task belongs
     * to another package.
     */
    public boolean isAppInBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested, because only its top activity is compared.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

        // With an empty task list the app counts as in the foreground.
        if (!tasks.isEmpty()) {
            // The top activity's package is compared with this app's package name, and any other
            // package counts as background.
            String topPackage = tasks.get(0).topActivity.getPackageName();

            return !topPackage.equals(context.getPackageName());
        }

        return false;
    }

    //----------------------------------------------------------------------------------------------
    // Create Exo player for a local file
    //----------------------------------------------------------------------------------------------

    public ExoPlayer createPlayer(File file) {
        // Create a media item pointing to the local file.
        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(file));
        // Each call builds a new ExoPlayer that the caller owns and must release. The click
        // handler releases the previous one before calling this.
        ExoPlayer player = new ExoPlayer.Builder(this).build();

        // Set the media item to be played.
        player.setMediaItem(mediaItem);
        TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters.Builder(this).build();
        player.setTrackSelectionParameters(trackSelectionParameters);
        // Passing true lets ExoPlayer handle audio focus with the default attributes, so another
        // app taking focus pauses this player.
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);

        // Prepare the player.
        player.prepare();

        // Start the playback.
        player.setPlayWhenReady(true);

        return player;
    }
    //----------------------------------------------------------------------------------------------
    // Mark only the item at the given position as selected
    //----------------------------------------------------------------------------------------------

    public void highlightItem(int position, List<AudioItem> playlist){
        // Sets selected on the item at position and clears it on all others. For example, position
        // 2 in a four-item list leaves only index 2 selected, and a position outside the list
        // clears all of them.
        for (int i = 0; i < playlist.size(); i++) {
            playlist.get(i).setSelected(position == i);
        }
    }

    /**
     * Leaving with back stops and releases the player, then clears PlaybackManager's player, so a
     * later instance of this screen starts without a panel instead of adopting a released player.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Playback is paused before release only when the player has reached STATE_READY.
        if (player != null) {
            if (player.getPlaybackState() == Player.STATE_READY) {
                player.setPlayWhenReady(false);
            }
            player.release();
            player = null;
            playbackManager.setPlayer(null);
            playbackManager = null;
        }

        this.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken first because the dialog listener and the restore code below both use it.
        playbackManager = PlaybackManager.getInstance();

        progressDialog = new ProgressDialog(this, StyleIds.progressDialogStyle);
        // Asks for confirmation before stopping a running download. The status is checked again
        // when the confirmation is dismissed, because the task may have finished while the dialog
        // was open.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Utility.showConfirmDialog(SpecialMusic.this, getString(StringIds.cancelDownloadMessage), getString(StringIds.cancelDownloadTitle), new Utility.DialogDismissListener() {
                        @Override
                        public void dismiss() {
                            if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                                downloadTask.cancel(true);
                            }
                        }
                    });
                }
            }
        });

        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        // Initialises the shared ImageLoader with its default configuration before any
        // displayImage call in this screen.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        setContentView(LayoutIds.activitySpecialMusic);

        // Replaces the standard action bar with a custom layout that holds the title and the menu
        // button.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(LayoutIds.actionBarSpecialMusic);

        View view = getSupportActionBar().getCustomView();
        regularTypeface = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");
        TextView titleTextView = view.findViewById(ViewIds.actionBarTitle);
        titleTextView.setTypeface(regularTypeface);
        ImageView menuButton = view.findViewById(ViewIds.menuButton);

        detailPanel = findViewById(ViewIds.detailPanel);
        // The panel stays hidden until a track is played or a player is restored from
        // PlaybackManager.
        detailPanel.setVisibility(View.GONE);

        detailImage = detailPanel.findViewById(ViewIds.detailImage);
        detailTitle = detailPanel.findViewById(ViewIds.detailTitle);
        detailSubtitle = detailPanel.findViewById(ViewIds.detailSubtitle);
        playButton = detailPanel.findViewById(ViewIds.playButton);

        // Opening the more-data page stops and releases any player and clears PlaybackManager,
        // then finishes this screen, so no playback continues behind the new page.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent moreDataPage = new Intent(SpecialMusic.this, MoreDataPage.class);
                moreDataPage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (player != null) {
                    if (player.getPlaybackState() == Player.STATE_READY) {
                        player.setPlayWhenReady(false);
                    }
                    player.release();
                    player = null;
                    playbackManager.setPlayer(null);
                    playbackManager = null;
                }
                startActivity(moreDataPage);
                finish();
            }
        });

        // The adapter wraps the same playlist that loadPlaylist fills, so the list shows nothing
        // until loadPlaylist runs further down.
        musicAdapter = new MusicAdapter(this, playlist);
        recyclerView = (RecyclerView) findViewById(ViewIds.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutMgr = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutMgr);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(musicAdapter);

        // A tap either plays a downloaded track or starts downloading it. A long press does
        // nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // The bounds check ignores taps that arrive while the list is empty or out of step
                // with the adapter.
                if (playlist != null && playlist.size() > 0 && position < playlist.size()) {
                    final AudioItem audioItem = playlist.get(position);
                    // These row views are kept in fields so that pausePlayback, onStop and the
                    // DownloadTask callbacks update the row that was tapped last.
                    playingIcon = view.findViewById(ViewIds.playingIcon);
                    thumbIcon = view.findViewById(ViewIds.thumbIcon);
                    downloadBar = view.findViewById(ViewIds.downloadProgress);

                    // A visible playing icon means the file is already downloaded
                    if (playingIcon.getVisibility() == View.VISIBLE) {
                        detailImage = detailPanel.findViewById(ViewIds.detailImage);
                        detailTitle = detailPanel.findViewById(ViewIds.detailTitle);
                        detailSubtitle = detailPanel.findViewById(ViewIds.detailSubtitle);
                        playButton = detailPanel.findViewById(ViewIds.playButton);

                        // Switches the tapped row to the running animation before playback starts.
                        Drawable playingDrawable = getStateDrawable(SpecialMusic.this, 1);
                        playingIcon.setImageDrawable(playingDrawable);
                        detailTitle.setTypeface(boldTypeface);
                        detailTitle.setText(audioItem.getName());

                        detailSubtitle.setTypeface(regularTypeface);
                        detailSubtitle.setText(audioItem.getSubtitle());

                        String imageName = "/SwarajSelvitiaFilesN/" + audioItem.getImageName();
                        File imageFile = new File(getFilesDir(), imageName);
                        AppLog.debug(TAG, "ImageName = " + imageFile);

                        try {
                            String filename = "/SwarajSelvitiaFilesN/" + audioItem.getName() + ".mp3";
                            File file = new File(getFilesDir(), filename);
                            // Only one player is kept at a time: any existing one is paused if
                            // ready and then released before a new one is built.
                            if (player != null) {
                                if (player.getPlaybackState() == Player.STATE_READY) {
                                    player.setPlayWhenReady(false);
                                }
                                player.release();
                                player = null;
                            }
                            // A new player is created for every tap. The earlier one is released.
                            playbackManager.setPlayer(createPlayer(file));
                            // The activity reads the player back from PlaybackManager so both hold
                            // the same instance.
                            player = playbackManager.getPlayer();
                            player.setPlayWhenReady(true);

                            playbackManager.setPlaying(true);
                            audioItem.setSelected(true);
                            highlightItem(position, playlist);
                            musicAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The button shows the pause image because the new player starts in the
                        // playing state.
                        playButton.setBackgroundResource(IconResources.pauseButton);

                        // Toggles playback for the current player. The UI is switched first, based
                        // on isPlaying(), and then setPlayWhenReady(!isPlaying()) flips the state.
                        // For example, while playing, the button changes to the play image and
                        // setPlayWhenReady(false) pauses.
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (player != null) {
                                    if (player.isPlaying()) {
                                        playButton.setBackgroundResource(IconResources.playButton);
                                        Drawable pausedDrawable = getStateDrawable(SpecialMusic.this, 2);
                                        if (playingIcon != null) {
                                            playingIcon.setImageDrawable(pausedDrawable);
                                        }
                                        playbackManager.setPlaying(false);
                                    } else {
                                        playButton.setBackgroundResource(IconResources.pauseButton);
                                        Drawable onPlayDrawable = getStateDrawable(SpecialMusic.this, 1);
                                        if (playingIcon != null) {
                                            playingIcon.setImageDrawable(onPlayDrawable);
                                        }
                                        playbackManager.setPlaying(true);
                                    }
                                    musicAdapter.notifyDataSetChanged();
                                    player.setPlayWhenReady(!player.isPlaying());
                                }
                            }
                        });
                        imageLoader.displayImage(audioItem.getImageUrl(), detailImage, displayOptions);

                        // Records the player, the tapped index and the playlist so a restored
                        // screen or the full-screen player can pick up the same track.
                        playbackManager.setPlayer(player);
                        playbackManager.setCurrentIndex(position);
                        playbackManager.setPlaylist(playlist);

                        // Tapping the panel opens the full-screen player, after storing the
                        // current playback position in PlaybackManager.
                        detailPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (player != null) {
                                    Intent openFullScreenPlayer = new Intent(SpecialMusic.this, FullScreenPlayer.class);

                                    playbackManager.setCurrentPosition(player.getCurrentPosition());
                                    SpecialMusic.this.startActivity(openFullScreenPlayer);
                                }
                            }
                        });

                        if (detailPanel.getVisibility() != View.VISIBLE) {
                            detailPanel.setVisibility(View.VISIBLE);
                        }

                    } else {

                        // The thumbnail is hidden and the bar shown at once, so the row shows
                        // download progress before the first update arrives.
                        thumbIcon.setVisibility(View.INVISIBLE);
                        downloadBar.setVisibility(View.VISIBLE);

                        String filename = "/SwarajSelvitiaFilesN/" + audioItem.getName() + ".mp3";
                        // The file path uses the same construction as in loadPlaylist and the play
                        // branch, so the finished download is found by both.
                        downloadFile = new File(getFilesDir(), filename);
                        downloadTask = new DownloadTask(audioItem.getDownloadUrl(), downloadFile);
                        AsyncTaskUtils.execute(downloadTask);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The list is filled before the restore below, which highlights an item by index in it.
        loadPlaylist();

        // When PlaybackManager already holds a player, the screen adopts it and rebuilds the
        // detail panel from the stored playlist and index, showing pause or play to match the
        // stored flag.
        if (playbackManager != null && playbackManager.getPlayer() != null) {

            player = playbackManager.getPlayer();

            // The item comes from PlaybackManager's playlist, not this screen's list, and get
            // throws if the stored index is outside that list.
            AudioItem audioItem = playbackManager.getPlaylist().get(playbackManager.getCurrentIndex());

            String imageName = "/SwarajSelvitiaFilesN/" + audioItem.getImageName();
            File imageFile = new File(getFilesDir(), imageName);
            AppLog.debug(TAG, "ImageName = " + imageFile);

            imageLoader.displayImage(audioItem.getImageUrl(), detailImage, displayOptions);
            detailTitle.setText(audioItem.getName());
            detailSubtitle.setText(audioItem.getSubtitle());
            if(playbackManager.isPlaying()){
                playButton.setBackgroundResource(IconResources.pauseButton);
            } else {
                playButton.setBackgroundResource(IconResources.playButton);
            }
            audioItem.setSelected(true);
            highlightItem(playbackManager.getCurrentIndex(), playlist);
            musicAdapter.notifyDataSetChanged();

            if (detailPanel.getVisibility() != View.VISIBLE) {
                detailPanel.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onDestroy() {
        AppLog.debug(TAG, "onDestroy");
        // Cancelling with interruption stops the read loop, and onCancelled removes the partial
        // file and releases the wake lock. The wait dialog goes with the screen.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Logs only. Playback is not paused here, so it continues while another screen of the app
     * covers this one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppLog.debug(TAG, "onPause");
    }

    /**
     * Refreshes the panel from PlaybackManager each time the screen becomes visible, so changes
     * made on another screen, such as the full-screen player, show up here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The detailImage check skips the refresh when onCreate has not set up the views.
        if (detailImage != null && playbackManager != null && playbackManager.getPlayer() != null) {

            player = playbackManager.getPlayer();
            AudioItem audioItem = playbackManager.getPlaylist().get(playbackManager.getCurrentIndex());

            String imageName = "/SwarajSelvitiaFilesN/" + audioItem.getImageName();
            File imageFile = new File(getFilesDir(), imageName);
            AppLog.debug(TAG, "ImageName = " + imageFile);

            imageLoader.displayImage(audioItem.getImageUrl(), detailImage, displayOptions);
            detailTitle.setText(audioItem.getName());
            detailSubtitle.setText(audioItem.getSubtitle());
            if(playbackManager.isPlaying()){
                playButton.setBackgroundResource(IconResources.pauseButton);
            } else {
                playButton.setBackgroundResource(IconResources.playButton);
            }
            audioItem.setSelected(true);
            highlightItem(playbackManager.getCurrentIndex(), playlist);
            musicAdapter.notifyDataSetChanged();
        }

        // Call-state listening runs from onStart to onStop, so calls pause playback only while
        // this screen is visible.
        registerCallStateListener();
    }

    /**
     * Pauses playback when the app as a whole goes to the background, then unregisters the
     * call-state listener that onStart registered.
     */
    @Override
    protected void onStop() {

        // Pause playback when the app leaves the foreground
        if (Utility.isAppInBackground(SpecialMusic.this)) {
            // Playback is paused only when no process of this app is in the foreground. Moving
            // between this app's own screens keeps it playing.
            if (player != null && player.isPlaying()) {
                playButton.setBackgroundResource(IconResources.playButton);
                Drawable pausedDrawable = getStateDrawable(SpecialMusic.this, 2);
                if (playingIcon != null) {
                    playingIcon.setImageDrawable(pausedDrawable);
                }
                playbackManager.setPlaying(false);
                musicAdapter.notifyDataSetChanged();
                player.setPlayWhenReady(!player.isPlaying());
            }
        }

        // On API 31+ the callback is unregistered only when the permission is still granted, since
        // registration also needed it. Otherwise the flag stays true and onStart does not register
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                telephonyRegistered = false;
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyRegistered = false;
        }
        super.onStop();
    }
}

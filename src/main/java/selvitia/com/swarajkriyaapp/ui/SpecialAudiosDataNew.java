/*
 * Shows a list of downloadable audio tracks and lets a tap on a row either download that track or
 * play and stop it. Each track's URL, name and details are stored in the SPECIAL_DATA shared
 * preferences under 1-based numbered keys. onCreate sets up the list and a touch listener, then
 * loadAudioList fills the list from preferences, marking each item by whether its mp3 already
 * exists in the app's files folder. A tap on a row with both icons hidden starts a DownloadTask,
 * which streams the file, updates that row's progress bar and then shows the row's pause icon; a
 * tap on a row with an icon visible goes to the one MediaPlayer field. The row views and audioFile
 * are activity fields set on each tap and copied by DownloadTask when it is created.
 */
package selvitia.com.swarajkriyaapp.ui;

import audio.AudioAdapter;
import model.AudioItem;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.LayoutIds;
import app.support.ViewIds;

import util.AppLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class SpecialAudiosDataNew extends AppCompatActivity {

    /**
     * Raw list of AudioItem objects handed to the adapter in onCreate; loadAudioList appends to
     * this same instance after the adapter has received it, then calls notifyDataSetChanged.
     */
    private List audioList = new ArrayList();

    private RecyclerView recyclerView;

    private AudioAdapter adapter;

    private RelativeLayout backLayout, downloadLayout;
    private ImageView playButton, pauseButton;

    private TextView titleView, subtitleView;

    private ProgressBar downloadProgress;

    private Typeface regularFont;
    private Typeface boldFont;

    /**
     * One player for all rows; null until the first tap on a downloaded row, and set back to null
     * by a tap that stops playback and in onDestroy.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Target file of the most recent download tap; DownloadTask copies it into its own field at
     * construction.
     */
    private File audioFile;

    /**
     * Default returned for missing string keys in SPECIAL_DATA.
     */
    private String emptyText = "";

    /**
     * Last percentage published by a download; activity state shared by every DownloadTask.
     */
    private String progressValue = "0";

    /**
     * previousValue remembers the last percentage so onProgressUpdate can skip a repeated value.
     */
    private String currentValue = "", previousValue = "";

    @Override
    public void onBackPressed() {
        // Runs the default back handling, then opens MoreDataPage without a transition and
        // finishes, the same as the back layout's click listener below.
        super.onBackPressed();
        Intent in = new Intent(this, MoreDataPage.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(in);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activitySpecialAudios);

        // Keeps the display from timing out while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        regularFont = Typeface.createFromAsset(getAssets(), "open-sans.regular.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "open-sans.bold.ttf");

        backLayout = (RelativeLayout) findViewById(ViewIds.backLayout);
        titleView = (TextView) findViewById(ViewIds.titleText);
        subtitleView = (TextView) findViewById(ViewIds.subtitleText);

        titleView.setTypeface(boldFont);
        subtitleView.setTypeface(regularFont);

        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(SpecialAudiosDataNew.this, MoreDataPage.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(in);
                finish();

            }
        });

        recyclerView = (RecyclerView) findViewById(ViewIds.audioRecycler);
        // The adapter is bound to the still-empty audioList; rows appear once loadAudioList fills
        // it at the end of onCreate.
        adapter = new AudioAdapter(SpecialAudiosDataNew.this, audioList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);


        // The row views are kept in fields so that the prepared listener updates the row that was
        // tapped last. Each DownloadTask keeps its own row's views and file.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                pauseButton = (ImageView) view.findViewById(ViewIds.pauseButton);
                playButton = (ImageView) view.findViewById(ViewIds.playButton);
                //for download visibility and progress visibility
                downloadLayout = (RelativeLayout) view.findViewById(ViewIds.downloadLayout);
                downloadProgress = (ProgressBar) view.findViewById(ViewIds.downloadProgress);

                SharedPreferences pref = getSharedPreferences("SPECIAL_DATA", MODE_PRIVATE);
                pref.edit().apply();

                // Preference keys are 1-based while positions are 0-based, so the row at position
                // 0 reads "path1" and "Name1", the same keys loadAudioList used to build that row;
                // label both names the track and forms its file name.
                String path = pref.getString("path" + (position + 1), emptyText);
                String label = pref.getString("Name" + (position + 1), emptyText);

                // neither icon shown means the file is not downloaded yet
                if (pauseButton.getVisibility() != View.VISIBLE && playButton.getVisibility() != View.VISIBLE) {

                    //call for download here
                    downloadLayout.setVisibility(View.INVISIBLE);

                    downloadProgress.setVisibility(View.VISIBLE);

                    // Same path formula as loadAudioList and the playback branches, so a finished
                    // download is found again: a label of "Morning" gives
                    // SwarajSelvitiaFilesN/Morning.mp3 inside the app's internal files folder.
                    audioFile = new File(getFilesDir(), "/SwarajSelvitiaFilesN/" + label + ".mp3");

                    AppLog.log("SpecialMeditationTest1", "path = " + path + " , name = " + label);

                    // DownloadTask takes audioFile and the views stored above when it is created,
                    // so all of them must be set before that.
                    new DownloadTask().execute(path);


                } else {

                    if (mediaPlayer != null) {

                        // When playing, the player is paused, reset, stopped and released, and the
                        // field is cleared, so the next tap on a downloaded row goes to the null
                        // branch and builds a new player.
                        if (mediaPlayer.isPlaying()) {
                            pauseButton.setVisibility(View.VISIBLE);
                            playButton.setVisibility(View.GONE);

                            mediaPlayer.pause();
                            mediaPlayer.reset();
                            mediaPlayer.stop();
                            mediaPlayer.release();

                            mediaPlayer = null;

                        } else {

                            // An existing but idle player is stopped and reset back to the idle
                            // state so a data source for this row's file can be set again.
                            mediaPlayer.stop();
                            mediaPlayer.reset();

                            pauseButton.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);

                            try {

                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                                try {
                                    File filePath = new File(getFilesDir(), "/SwarajSelvitiaFilesN/" + label + ".mp3");
                                    // "" + filePath turns the File into its path string; an
                                    // IOException here is only printed, and prepareAsync still
                                    // runs.
                                    mediaPlayer.setDataSource("" + filePath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Preparation runs asynchronously; playback starts only from the
                                // prepared listener, which starts the player if it is not already
                                // playing and then shows the play icon and hides the pause icon.
                                mediaPlayer.prepareAsync();

                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {

                                        if (!mediaPlayer.isPlaying()) {
                                            mediaPlayer.start();

                                            pauseButton.setVisibility(View.GONE);
                                            playButton.setVisibility(View.VISIBLE);

                                            AppLog.log("AudioTest", "START.....");
                                        } else {
                                            pauseButton.setVisibility(View.VISIBLE);
                                            playButton.setVisibility(View.GONE);

                                            mediaPlayer.pause();
                                            AppLog.log("AudioTest", "PPAUSE.....");
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (mediaPlayer == null) {
                        // Reached on the first tap on a downloaded row or the first after playback
                        // was stopped; the new player goes through the same data source, prepare
                        // and start steps as the branch above.
                        mediaPlayer = new MediaPlayer();

                        mediaPlayer.reset();
                        mediaPlayer.stop();

                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);

                        try {

                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                            try {
                                File filePath = new File(getFilesDir(), "/SwarajSelvitiaFilesN/" + label + ".mp3");
                                mediaPlayer.setDataSource("" + filePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            mediaPlayer.prepareAsync();

                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {

                                    // Uses the callback's player argument, the same object that
                                    // was prepared above.
                                    if (!mp.isPlaying()) {
                                        mp.start();

                                        pauseButton.setVisibility(View.GONE);
                                        playButton.setVisibility(View.VISIBLE);

                                        AppLog.log("AudioTest", "START.....");
                                    } else {
                                        pauseButton.setVisibility(View.VISIBLE);
                                        playButton.setVisibility(View.GONE);

                                        mp.pause();
                                        AppLog.log("AudioTest", "PPAUSE.....");
                                    }
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        loadAudioList();

    }

    /**
     * Reads totalCount (0 when missing, which leaves the list empty) and builds one AudioItem per
     * index 1..count from the keys path, large, Name, length, desc, imageNameOnServer and
     * pathImage with that index. The status passed to AudioItem is "down" when the mp3 for the
     * item's name already exists and "notDown" otherwise; for example, totalCount 3 with only the
     * second name's file present yields notDown, down, notDown.
     */
    private void loadAudioList() {

        SharedPreferences pref = getSharedPreferences("SPECIAL_DATA", MODE_PRIVATE);
        pref.edit().apply();


        int count = pref.getInt("totalCount", 0);

        for (int i = 1; i <= count; i++) {

            AudioItem audioItem;

            String pathNew = pref.getString("path" + i, emptyText);
            String imageLarge = pref.getString("large" + i, emptyText);
            String nameNew = pref.getString("Name" + i, emptyText);
            String lengthNew = pref.getString("length" + i, "0");
            String descNew = pref.getString("desc" + i, emptyText);
            String imageId = pref.getString("imageNameOnServer" + i, emptyText);
            String pathImage = pref.getString("pathImage" + i, "");

            File filePath = new File(getFilesDir(), "/SwarajSelvitiaFilesN/" + nameNew + ".mp3");

            if (filePath.exists()) {
                 audioItem = new AudioItem(nameNew, pathNew, pathImage, "down", lengthNew, descNew, imageLarge, imageId);
            } else {
                audioItem = new AudioItem(nameNew, pathNew, pathImage, "notDown", lengthNew, descNew, imageLarge, imageId);
            }

            audioList.add(audioItem);
        }

        // The adapter is notified once for the whole batch, after every item has been appended.
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onDestroy() {
        // Releases the player if one exists so it does not outlive the activity, and clears the
        // field.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.reset();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }


    /**
     * 0 means the last download succeeded and 1 means it failed. It is written on the background
     * thread, and doInBackground returns it to onPostExecute.
     */
    int downloadStatus = 0;

    // usually, subclasses of AsyncTask are declared inside the activity class.
    // that way, you can easily modify the UI thread from here
    private class DownloadTask extends AsyncTask<String, String, String> {

        String message = "";

        // The file and row of the tap that started this download. A tap on another row while it
        // runs changes the activity's fields, not these.
        private final File file = audioFile;
        private final ProgressBar progressBar = downloadProgress;
        private final RelativeLayout layout = downloadLayout;
        private final ImageView pause = pauseButton;

        /**
         * Runs off the UI thread with sUrl[0] being the path read from preferences: the content
         * length drives the percentage, the body is copied in 2048-byte chunks into this task's
         * file, and any exception deletes the file and marks the status as failed.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL url = new URL(sUrl[0]);


                // Reset to success at the start of each download so an earlier failure does not
                // carry over; only the catch below sets 1.
                downloadStatus = 0;
                // This connection supplies the content length; the bytes themselves are read from
                // url.openStream below.
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();


                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Creates or overwrites the file. If the SwarajSelvitiaFilesN folder does not exist
                // this throws, and the download counts as failed.
                OutputStream output = new FileOutputStream(file);


                byte data[] = new byte[2048];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // total is a long, so total * 100 stays in range for large files; with a
                    // content length of 10000 and full 2048-byte reads, the first chunk publishes
                    // 20 (204800 / 10000, truncated) and the last, reaching 10000, publishes 100.
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }


                output.flush();
                output.close();
                input.close();


            } catch (Exception e) {
                // Removes the partly written file so loadAudioList and the tap handler do not
                // treat it as downloaded; the delete result is only logged.
                boolean isDeleted = new File("" + file).delete();
                AppLog.log("SpecialA", "Deleet file on exception = " + isDeleted);
                downloadStatus = 1;
                e.printStackTrace();
            }
            // Handed to this task's onPostExecute, as the field is set again by the next download.
            return "" + downloadStatus;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread with the integer string published in doInBackground; the bar
            // is only updated when the percentage differs from the previous one, so "20", "20",
            // "40" sets it twice.
            AppLog.log("SpecialMeditationTest", "val SK1 = " + Integer.parseInt(progress[0]));

            progressValue = progress[0];
            currentValue = progressValue;

            if (!currentValue.equals("" + previousValue)) {
                AppLog.log("SpecialMeditationTest1", "currentValAud = " + currentValue);
                progressBar.setProgress(Integer.parseInt(progressValue));
            }
            previousValue = currentValue;

        }


        @Override
        protected void onPostExecute(String message) {
            AppLog.log("SpecialMeditationTest1", "Complete");

            // "1" is the failure status returned by doInBackground: the bar is cleared and hidden
            // and the download control shown again, and with both icons still hidden a later tap
            // on the row starts a new download. On success the download control is hidden and the
            // pause icon shown, so the next tap on this row takes the playback branch.
            if ("1".equals(message)) {
                progressBar.setProgress(Integer.parseInt("0"));
                progressBar.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                pause.setVisibility(View.GONE);

                Toast.makeText(SpecialAudiosDataNew.this, "Download failed!", Toast.LENGTH_LONG).show();
            } else {
                progressBar.setVisibility(View.GONE);
                layout.setVisibility(View.INVISIBLE);
                pause.setVisibility(View.VISIBLE);

                Toast.makeText(SpecialAudiosDataNew.this, "Download successful!", Toast.LENGTH_SHORT).show();
            }

        }
    }
}

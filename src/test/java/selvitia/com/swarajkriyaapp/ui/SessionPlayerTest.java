/*
 * Robolectric tests of the session player screen MainActivityPlayerNew and the
 * MediaPlayerServiceNew it binds and starts. The test acts as the host system: open creates the
 * service and registers its binder, and startService passes the intent the screen asked for to the
 * service's start command. downloaded copies a stub audio file into place, marks it as downloaded
 * and tells ShadowMediaPlayer its length, so idling the main looper with playFor moves the
 * playback on through tick, crediting and completion. network switches between online and airplane
 * mode, which decides whether play is allowed and whether counts reach the stub or the offline
 * month tables. The query helper checks those tables by reading the app's database directly.
 */
package selvitia.com.swarajkriyaapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import app.network.DataRequestClient;
import app.offline.storage.DatabaseHelper;
import app.support.StringIds;
import app.support.ViewIds;
import selvitia.com.swarajkriyaapp.AppTest;
import selvitia.com.swarajkriyaapp.MediaPlayerServiceNew;
import selvitia.com.swarajkriyaapp.Utility;

public class SessionPlayerTest extends AppTest {

    /**
     * This holds the service for the screen that was opened last. open replaces it, and
     * startService and the tests drive it.
     */
    private ServiceController<MediaPlayerServiceNew> service;

    private static final String SKL1_FILE = "SwaRajSelvitia8_2024_1.mp3";

    @Test
    public void openingShowsTheSessionTitleAndRestoresTheVolume() {
        logIn();
        // The volume is stored as a string, and opening the screen must apply it to both the seek
        // bar and the music stream.
        context().getSharedPreferences("VOLUME_SEEKBAR", Context.MODE_PRIVATE).edit().putString("volumeSeekValue", "7").commit();

        MainActivityPlayerNew skl1 = open("SKL1").get();
        assertEquals(context().getString(StringIds.skl1Title), text(skl1, ViewIds.mainHeadingText));
        assertEquals(7, ((SeekBar) skl1.findViewById(ViewIds.seekBar)).getProgress());
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        // The Energization session uses the extended title.
        assertEquals(context().getString(StringIds.extendedTitle), text(open("Energization").get(), ViewIds.mainHeadingText));
    }

    @Test
    public void playStartsTheServiceWithTheFileAndTheSecondsTickOnScreen() throws Exception {
        logIn();
        // Offline with airplane mode on is the only state in which these tests expect play to be
        // accepted.
        network(false, true);
        // While the file is still downloading the screen starts the service at once, which prepares nothing.
        downloaded("SwaRajSelvitia8_2024_extended_1.mp3", "level1_2024_extended_1.mp3", "energization", 60);
        // The "downloading" marker overwrites the "yesDownloaded" that downloaded just wrote.
        context().getSharedPreferences("DOWNLOAD_FILE_TRACK", Context.MODE_PRIVATE).edit().putString("energization", "downloading").commit();
        MainActivityPlayerNew early = open("Energization").get();
        // With the file still downloading, the start comes without a tap.
        assertEquals("Energization", startService().getStringExtra("sessionService"));
        playFor(3);
        // Nothing was prepared, so even after 3 seconds the elapsed time stays at zero.
        assertEquals("00:00", text(early, ViewIds.tvDuration));

        String path = downloaded(SKL1_FILE, "level1_2024_1.mp3", "SKL1", 125);
        MainActivityPlayerNew a = open("SKL1").get();
        // A downloaded session starts no service until Play is tapped.
        assertNull("a downloaded session waits for the tap", shadowOf(application()).peekNextStartedService());
        Intent started = play(a);
        assertEquals(path, started.getStringExtra("media"));
        assertEquals("SKL1", started.getStringExtra("sessionService"));
        playFor(3);
        assertEquals("00:03", text(a, ViewIds.tvDuration));
        // The file was registered as 125 seconds long, which is 2 minutes and 5 seconds.
        assertEquals("02:05", text(a, ViewIds.tvTotalDuration));
        // While playing, the play button's label becomes Stop.
        assertEquals("Stop", text(a, ViewIds.playPauseText));
    }

    @Test
    public void playIsRefusedWhenOnlineOrNotInAirplaneMode() throws Exception {
        logIn();
        downloaded(SKL1_FILE, "level1_2024_1.mp3", "SKL1", 125);
        for (boolean online : new boolean[]{true, false}) {
            // This checks two cases: online with airplane mode on, then offline with airplane mode
            // off. Play is refused in both.
            network(online, online);
            MainActivityPlayerNew a = open("SKL1").get();
            a.findViewById(ViewIds.playPauseButton).performClick();
            assertEquals("Please turn off Wi-Fi and put your phone on airplane mode to avoid interruptions.",
                    ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(application()).getNextStartedService());
        }
    }

    @Test
    public void volumeButtonsAndTheServiceMoveTheMusicVolume() throws Exception {
        logIn();
        network(false, true);
        downloaded(SKL1_FILE, "level1_2024_1.mp3", "SKL1", 125);
        // From 5, one tap up gives 6, and two taps down give 4.
        context().getSharedPreferences("VOLUME_SEEKBAR", Context.MODE_PRIVATE).edit().putString("volumeSeekValue", "5").commit();
        MainActivityPlayerNew a = open("SKL1").get();
        play(a);
        SeekBar bar = a.findViewById(ViewIds.seekBar);

        a.findViewById(ViewIds.increaseVolume).performClick();
        assertEquals(6, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        a.findViewById(ViewIds.reduceVolume).performClick();
        a.findViewById(ViewIds.reduceVolume).performClick();
        assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, bar.getProgress());

        // A volume key changes the stream: the service's "volume_change" moves the bar.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // One second of idling lets the service's change reach the screen before the bar is read.
        playFor(1);
        assertEquals(9, bar.getProgress());
    }

    @Test
    public void playingToTheEndRecordsTheSessionAndLeavesForMoreDataPage() throws Exception {
        logIn();
        // Today's row has to exist so that the counts below have a row to add to.
        new DatabaseHelper().insertRecord("1001", Utility.getCurrentDay());
        network(false, true);
        // A 1700-second file passes the 1650-second mark after 1651 seconds and its end after 60
        // more.
        downloaded(SKL1_FILE, "level1_2024_1.mp3", "SKL1", 1700);
        MainActivityPlayerNew a = open("SKL1").get();
        play(a);
        // Going online after play has started means the credits are sent to the stub instead of
        // being stored for later.
        network(true, false);

        // SKL1 is credited once at 1650 s and again at the end.
        playFor(1651);
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Updated"));
        playFor(60);
        idleUntil(a::isFinishing);
        idleUntil(() -> "SwarajSelvitia Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MoreDataPage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("yes", context().getSharedPreferences("PROPERLY_COMPLETED_AUDIO", Context.MODE_PRIVATE).getString("completed", ""));
        // The stub's record for today shows SKL1 credited twice, once at 1650 seconds and once at
        // the end.
        assertTrue(stubToday(), stubToday().contains("\"SKL1\":\"2\""));
        // The online month table in the local database holds the same count of 2.
        assertEquals("2;", query("select SKL1 from " + monthTable(false) + " where date = '" + Utility.getCurrentDay() + "'"));

        // Offline the session is stored for later upload, with a log row.
        network(false, true);
        downloaded("SwaRajSelvitia8_2024_extended_1.mp3", "level1_2024_extended_1.mp3", "energization", 60);
        MainActivityPlayerNew b = open("Energization").get();
        play(b);
        // 61 seconds passes the end of the 60-second file, so the session completes while offline.
        playFor(61);
        assertEquals("Energisation Completed", ShadowToast.getTextOfLatestToast());
        assertEquals(MoreDataPage.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // The columns are SKL1, Energization and interruption, and only Energization is credited.
        assertEquals("0,1,0;", query("select SKL1, Energization, interruption from " + monthTable(true)
                + " where date = '" + Utility.getCurrentDay() + "'"));
        assertEquals("energization_completed;", query("select action_perform from log_details"));
    }

    @Test
    public void eachInterruptionPathRecordsOneInterruption() throws Exception {
        logIn();
        new DatabaseHelper().insertRecord("1001", Utility.getCurrentDay());
        downloaded(SKL1_FILE, "level1_2024_1.mp3", "SKL1", 1700);
        // Each path, and whether the phone is back online when it happens; every one adds one to today's row.
        String[] paths = {"stop", "back", "close", "home", "focus"};
        // Paths 2 and 5 (back and focus) happen online and the other three happen offline, so the
        // stub should end up with 2 and the offline table with 3.
        boolean[] online = {false, true, false, false, true};
        for (int i = 0; i < paths.length; i++) {
            network(false, true);
            ActivityController<MainActivityPlayerNew> c = open("SKL1");
            MainActivityPlayerNew a = c.get();
            play(a);
            playFor(5);
            // This gives either online with airplane mode off, or offline with airplane mode on.
            network(online[i], !online[i]);
            switch (paths[i]) {
                case "stop": a.findViewById(ViewIds.playPauseButton).performClick(); break;
                case "back": a.onBackPressed(); break;
                case "close": a.findViewById(ViewIds.rlBottom).performClick(); break;
                // Pausing and then stopping the screen stands in for leaving it with the Home
                // button.
                case "home": c.pause().stop(); break;
                // This calls the focus listener the service registered with a short loss of audio
                // focus.
                default: shadowOf(audio()).getLastAudioFocusRequest().audioFocusRequest
                        .getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            }
            final int n = i + 1;
            // The online month table counts every path, so after path i it holds i+1 whether or
            // not the phone was online.
            idleUntil(() -> a.isFinishing() && query("select interruption from " + monthTable(false)).equals(n + ";"));
            assertEquals(paths[i], n + ";", query("select interruption from " + monthTable(false)));
            // Of all the paths, only Home does not start MoreDataPage.
            if (!paths[i].equals("home"))
                assertEquals(paths[i], MoreDataPage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // The old service is destroyed before the next open builds a new one.
            service.destroy();
        }
        assertTrue(stubToday(), stubToday().contains("\"interruption\":\"2\""));
        assertEquals("3;", query("select interruption from " + monthTable(true)));
        // Only the stop, close and home paths write a log row, and they appear in that order.
        assertEquals("PAUSE_interruption_occured = SKL1;CLOSE_interruption_occured = SKL1;HOME_BUTTON_PRESSED_interruption_occured= SKL1;",
                query("select action_perform from log_details"));
    }

    @Test
    public void aSecondStartReleasesThePlayerItReplaces() throws Exception {
        logIn();
        network(false, true);
        String path = downloaded(SKL1_FILE, "level1_2024_1.mp3", "SKL1", 125);
        MediaPlayer[] created = new MediaPlayer[1];
        // The listener records each player the service creates, so the first one can be checked
        // after it is replaced.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> created[0] = p);
        play(open("SKL1").get());
        MediaPlayer first = created[0];
        // A second start command, with start id 2, for the same file must release the first
        // player.
        service.withIntent(new Intent().putExtra("media", path).putExtra("sessionService", "SKL1")).startCommand(0, 2);
        // A released player is in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void energizationPlaysOnWhenFocusComesBackAfterAShortLoss() throws Exception {
        logIn();
        network(false, true);
        downloaded("SwaRajSelvitia8_2024_extended_1.mp3", "level1_2024_extended_1.mp3", "energization", 60);
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> { // a call in the wrong state throws, as on a device
            created[0] = p;
            // This shadow setting makes the behaviour described above happen.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        play(open("Energization").get());
        playFor(5);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // After the short loss comes a gain, and the player must be playing again without any call
        // made in the wrong state.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(created[0].isPlaying());
    }

    @Test
    public void anHttpErrorOnTheCompletionUploadStoresTheSessionOffline() throws Exception {
        logIn();
        new DatabaseHelper().insertRecord("1001", Utility.getCurrentDay());
        network(false, true);
        downloaded(SKL1_FILE, "level1_2024_1.mp3", "SKL1", 1700);
        play(open("SKL1").get());
        network(true, false);
        System.setProperty("app.server", server.baseUrl() + "down/"); // every request answers 404
        // This is the offline month table, where a failed upload is expected to store the credit
        // instead.
        String offline = "select SKL1 from " + monthTable(true);
        playFor(1651);
        idleUntil(() -> query(offline).equals("1;"));
        // The message names the step, so a failure shows which credit was lost.
        assertEquals("at 1650 s", "1;", query(offline));
        playFor(60);
        idleUntil(() -> query(offline).equals("2;"));
        assertEquals("at the end", "2;", query(offline));
    }

    @Test
    public void onlySkl1IsCreditedAt1650Seconds() throws Exception {
        logIn();
        network(false, true);
        // The Energization file is made 1700 seconds long so that playback passes the 1650-second
        // mark.
        downloaded("SwaRajSelvitia8_2024_extended_1.mp3", "level1_2024_extended_1.mp3", "energization", 1700);
        play(open("Energization").get());
        playFor(1710);
        // Energization passes 1650 seconds without any SKL1 credit: SKL1 stays 0 and Energization
        // gets 1 at the end.
        assertEquals("0,1;", query("select SKL1, Energization from " + monthTable(true)));
    }

    /** What the home screen leaves once a session audio is downloaded: the file and its marker. */
    private static String downloaded(String file, String stubFile, String key, int seconds) throws Exception {
        // This is the folder name the screen is expected to find session audio in, under the app's
        // files directory.
        File f = new File(context().getFilesDir(), "SwarajSelvitiaFilesN/" + file);
        f.getParentFile().mkdirs();
        // The path is relative, so the tests have to run from a directory that contains stubs/.
        Files.copy(Paths.get("stubs/server/media/audio/" + stubFile), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        context().getSharedPreferences("DOWNLOAD_FILE_TRACK", Context.MODE_PRIVATE).edit().putString(key, "yesDownloaded").commit();
        // The length is given in milliseconds, with a preparation delay of 0, so the file is
        // prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return f.getPath();
    }

    private static void network(boolean online, boolean airplane) {
        ShadowSettings.setAirplaneMode(airplane);
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(online);
    }

    /** Opens the player; the host's part: the service the screen binds is created. */
    private ActivityController<MainActivityPlayerNew> open(String session) {
        // Creating the service and registering its binder lets the screen's bindService connect to
        // it.
        service = Robolectric.buildService(MediaPlayerServiceNew.class).create();
        shadowOf(application()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), MediaPlayerServiceNew.class), service.get().onBind(null));
        // setup runs the screen through create, start and resume with the session extra.
        return Robolectric.buildActivity(MainActivityPlayerNew.class,
                new Intent(context(), MainActivityPlayerNew.class).putExtra("session", session)).setup();
    }

    /** Runs the service with the intent the screen started it with (the host's part). */
    private Intent startService() {
        Intent started = shadowOf(application()).getNextStartedService();
        // The bind is also listed as a started service, so the list is cleared so that the next
        // read finds only new starts.
        shadowOf(application()).clearStartedServices(); // the bind is listed too
        // Start id 1 is the first start; a later start passes a higher id.
        service.withIntent(started).startCommand(0, 1);
        // Idling runs whatever the service posted while starting.
        ShadowLooper.idleMainLooper();
        return started;
    }

    private Intent play(MainActivityPlayerNew a) {
        a.findViewById(ViewIds.playPauseButton).performClick();
        return startService();
    }

    /** Lets the clock run on while the main looper works. */
    private static void playFor(int seconds) {
        // idleFor moves the clock on, so work scheduled within those seconds, such as ticks and
        // completion, runs in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Application application() {
        return (Application) context();
    }

    private static AudioManager audio() {
        return (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
    }

    private static String text(MainActivityPlayerNew a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String stubToday() throws Exception {
        // Today's record as the stub returns it. The assertions use it both as the text to search
        // and as the failure message.
        return new DataRequestClient(context()).fetchForExistingInstaller();
    }

    private static String monthTable(boolean offline) {
        // The default calendar is used, so the name follows the device's current month.
        java.util.Calendar now = java.util.Calendar.getInstance();
        return now.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, java.util.Locale.ENGLISH).toLowerCase()
                + (offline ? "_ofline_" : "_") + now.get(java.util.Calendar.YEAR) % 100;
    }

    /** Rows of a query on the app's database, fields joined by "," and rows ended by ";". */
    private static String query(String sql) {
        // The database is opened read-only by its file name and closed after each query, so the
        // app can still write between queries.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("swaraj_selvitia_new").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder b = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // Two rows of two columns come out as "a,b;c,d;", no rows give "", and a null
                // field reads as "null".
                for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
            }
        } finally {
            db.close();
        }
        return b.toString();
    }
}

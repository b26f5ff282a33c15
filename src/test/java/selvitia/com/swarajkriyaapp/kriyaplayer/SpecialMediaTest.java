/*
 * Drives the special-meditation list, its full-screen player, the older audio list and the inspire
 * slider against the stub server. seedSpecialData loads the stub's track list into the
 * SPECIAL_DATA preferences and must run before a list is built. download puts a track in place by
 * copying the stub file to the name track() derives from its title, so the row counts as
 * downloaded. tapRow taps list rows with real touch events. The shared PlaybackManager singleton
 * is where the tests read the current player and index, so its state carries from the list into
 * the full-screen player.
 */
package selvitia.com.swarajkriyaapp.kriyaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import app.support.ViewIds;
import music.PlaybackManager;
import network.fetch.SpecialMeditationLoader;
import selvitia.com.swarajkriyaapp.AppTest;
import selvitia.com.swarajkriyaapp.ui.InspireActivity;
import selvitia.com.swarajkriyaapp.ui.MoreDataPage;
import selvitia.com.swarajkriyaapp.ui.SpecialAudiosDataNew;

public class SpecialMediaTest extends AppTest {

    @Test
    public void moreOpensTheStubListAndATapDownloadsTheTrackIntoItsFile() throws Exception {
        // seedSpecialData is not called here; the three rows reach the list through logging in and
        // the More screen.
        logIn();
        MoreDataPage more = Robolectric.buildActivity(MoreDataPage.class).setup().get();
        more.findViewById(ViewIds.musicLayout).performClick();
        // One-element array so the lambda can hand out the intent it matched; each poll consumes
        // one recorded start, and starts aimed elsewhere are skipped.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(more).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(SpecialMusic.class.getName()));
        SpecialMusic music = Robolectric.buildActivity(SpecialMusic.class, started[0]).setup().get();

        RecyclerView list = music.findViewById(ViewIds.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 1 is checked by name to tie list positions to tracks: 0 Morning Calm, 1 Deep Rest, 2
        // Evening Peace.
        assertEquals("Deep Rest", ((TextView) list.getChildAt(1).findViewById(ViewIds.trackName)).getText().toString());

        // No file exists yet, so this tap starts a download: the row's progress shows and a wait
        // dialog opens.
        View row = tapRow(list, 0);
        assertEquals(View.VISIBLE, row.findViewById(ViewIds.downloadProgress).getVisibility());
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please Wait...", shadowOf(wait).getMessage().toString());
        idleUntil(() -> "Download successful!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download successful!", ShadowToast.getTextOfLatestToast());
        // Matching the stub file's size shows the whole body was written to the title-derived
        // file, not a part of it.
        assertEquals(Files.size(Paths.get("stubs/server/media/special/morning_calm.mp3")), track("Morning Calm").length());
        // Once the download succeeds, the row swaps its progress for the playing icon and the wait
        // dialog is dismissed.
        assertEquals(View.VISIBLE, row.findViewById(ViewIds.playingIcon).getVisibility());
        assertEquals(View.GONE, row.findViewById(ViewIds.downloadProgress).getVisibility());
        assertFalse(wait.isShowing());
    }

    @Test
    public void aDownloadedTrackPlaysAndFillsTheDetailPanel() throws Exception {
        seedSpecialData();
        download("morning_calm", "Morning Calm");
        // A 100-byte file is shorter than the real track; building the list is expected to delete
        // it and show the row with its thumb icon, as not downloaded.
        Files.write(track("Deep Rest").toPath(), new byte[100]);
        SpecialMusic music = Robolectric.buildActivity(SpecialMusic.class).setup().get();
        View partial = ((RecyclerView) music.findViewById(ViewIds.recyclerView)).getChildAt(1);
        assertFalse(track("Deep Rest").exists());
        assertEquals(View.VISIBLE, partial.findViewById(ViewIds.thumbIcon).getVisibility());

        ImageView image = music.findViewById(ViewIds.detailImage);
        // The drawable from before the tap is kept, so the wait below can tell when the loaded
        // picture (64 px wide) has replaced it.
        Drawable placeholder = image.getDrawable();
        tapRow(music.findViewById(ViewIds.recyclerView), 0);
        ExoPlayer player = PlaybackManager.getInstance().getPlayer();
        // The player must hold the local file's URI, which shows that playback reads the copied
        // file.
        assertEquals(Uri.fromFile(track("Morning Calm")), player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.getPlayWhenReady());
        assertEquals(View.VISIBLE, music.findViewById(ViewIds.detailPanel).getVisibility());
        assertEquals("Morning Calm", ((TextView) music.findViewById(ViewIds.detailTitle)).getText().toString());
        assertEquals("A short guided start to the day.", ((TextView) music.findViewById(ViewIds.detailSubtitle)).getText().toString());
        idleUntil(() -> image.getDrawable() != placeholder);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        music.findViewById(ViewIds.detailPanel).performClick();
        assertEquals(FullScreenPlayer.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
        // The menu button in the custom action bar opens More, and leaving this way releases the
        // player, so the manager holds none afterwards.
        music.getSupportActionBar().getCustomView().findViewById(ViewIds.menuButton).performClick();
        assertEquals(MoreDataPage.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
        assertNull(PlaybackManager.getInstance().getPlayer());
    }

    @Test
    public void fullScreenNextAndPreviousWrapAndRefuseATrackNotDownloaded() throws Exception {
        seedSpecialData();
        download("morning_calm", "Morning Calm");
        download("evening_peace", "Evening Peace");
        SpecialMusic music = Robolectric.buildActivity(SpecialMusic.class).setup().get();
        tapRow(music.findViewById(ViewIds.recyclerView), 0);
        music.findViewById(ViewIds.detailPanel).performClick();
        FullScreenPlayer full = Robolectric.buildActivity(FullScreenPlayer.class, shadowOf(music).getNextStartedActivity()).setup().get();
        TextView title = full.findViewById(ViewIds.trackTitle);
        assertEquals("Morning Calm", title.getText().toString());

        // Previous from index 0 wraps to the last row, index 2 (Evening Peace), which is
        // downloaded, so it plays.
        full.findViewById(ViewIds.previousButton).performClick();
        assertEquals("Evening Peace", title.getText().toString());
        assertEquals("A quiet close to the evening.", ((TextView) full.findViewById(ViewIds.trackSubtitle)).getText().toString());
        assertEquals(2, PlaybackManager.getInstance().getCurrentIndex());
        assertEquals(Uri.fromFile(track("Evening Peace")), PlaybackManager.getInstance().getPlayer().getCurrentMediaItem().localConfiguration.uri);

        // Next from index 2 wraps back to 0.
        full.findViewById(ViewIds.nextButton).performClick();
        assertEquals("Morning Calm", title.getText().toString());
        assertEquals(0, PlaybackManager.getInstance().getCurrentIndex());

        ExoPlayer playing = PlaybackManager.getInstance().getPlayer();
        // Next from 0 would reach index 1, Deep Rest, which has no file: a dialog refuses, and the
        // index, the player object and the title all stay unchanged.
        full.findViewById(ViewIds.nextButton).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please download track to listen.", message.getText().toString());
        assertEquals(0, PlaybackManager.getInstance().getCurrentIndex());
        assertEquals(playing, PlaybackManager.getInstance().getPlayer());
        assertEquals("Morning Calm", title.getText().toString());

        // Back finishes only the full-screen player; the player is released only once the list
        // itself is left.
        full.getSupportActionBar().getCustomView().findViewById(ViewIds.backButton).performClick();
        assertTrue(full.isFinishing());
        music.onBackPressed();
        assertTrue(music.isFinishing());
        assertNull(PlaybackManager.getInstance().getPlayer());
    }

    @Test
    public void theListReleasesEachPlayerItLetsGo() throws Exception {
        seedSpecialData();
        download("morning_calm", "Morning Calm");
        SpecialMusic music = Robolectric.buildActivity(SpecialMusic.class).setup().get();
        tapRow(music.findViewById(ViewIds.recyclerView), 0);
        ExoPlayer first = PlaybackManager.getInstance().getPlayer();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the list lays out its rows again
        // The second tap on the same row must release the first player before a new one takes its
        // place; the assertion messages say which step failed.
        tapRow(music.findViewById(ViewIds.recyclerView), 0);
        assertTrue("another tap", first.isReleased());
        ExoPlayer second = PlaybackManager.getInstance().getPlayer();
        music.onBackPressed();
        assertTrue("back", second.isReleased());
    }

    @Test
    public void theListPausesWhenTheAppGoesToTheBackground() throws Exception {
        seedSpecialData();
        download("morning_calm", "Morning Calm");
        ActivityController<SpecialMusic> c = Robolectric.buildActivity(SpecialMusic.class).setup();
        tapRow(c.get().findViewById(ViewIds.recyclerView), 0);
        ExoPlayer player = PlaybackManager.getInstance().getPlayer();
        // Waiting until it really plays means the later playWhenReady check shows that the
        // background path paused it, not that it never started.
        idleUntil(player::isPlaying);
        appProcess().importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; // home
        // The importance is changed before pause and stop, so the stop runs with the process
        // marked as cached; the player is kept, and only playWhenReady must turn false.
        c.pause().stop();
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void fullScreenReleasesThePlayerATrackChangeReplaces() throws Exception {
        FullScreenPlayer full = fullScreen().setup().get();
        ExoPlayer old = PlaybackManager.getInstance().getPlayer();
        // Previous replaces the track, so the player held before the click must be released.
        full.findViewById(ViewIds.previousButton).performClick();
        assertTrue(old.isReleased());
    }

    @Test
    public void fullScreenSeeksWhereTheBarIsLetGo() throws Exception {
        FullScreenPlayer full = fullScreen().setup().get();
        SeekBar bar = full.findViewById(ViewIds.seekBar);
        // The bar's max is in whole seconds: the track made about 5 s long gives 5, and waiting
        // for it means the duration is known.
        idleUntil(() -> bar.getMax() == 5);
        bar.setProgress(3);
        // Only the release callback is called, so the seek happens when the bar is let go:
        // progress 3 × 1000 = 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(3000, PlaybackManager.getInstance().getPlayer().getCurrentPosition());
    }

    @Test
    public void fullScreenOpenedPausedRunsItsClockOncePlayed() throws Exception {
        ActivityController<FullScreenPlayer> c = fullScreen();
        PlaybackManager.getInstance().getPlayer().setPlayWhenReady(false); // paused in the list
        PlaybackManager.getInstance().setPlaying(false);
        // Both the player and the manager's flag are paused before setup, so the screen opens
        // paused; the play button must then start the elapsed-time updates.
        FullScreenPlayer full = c.setup().get();
        full.findViewById(ViewIds.playPauseButton).performClick();
        PlaybackManager.getInstance().getPlayer().seekTo(3000); // where playback has got to
        TextView elapsed = full.findViewById(ViewIds.elapsedTime);
        // Elapsed time is shown as mm:ss, so 3000 ms reads "00:03".
        idleUntil(() -> elapsed.getText().toString().equals("00:03"));
        assertEquals("00:03", elapsed.getText().toString());
    }

    @Test
    public void fullScreenOpensAtANegativeIndexAndPreviousGoesToTheLastTrack() throws Exception {
        ActivityController<FullScreenPlayer> c = fullScreen();
        // Index -1 is set before setup; Previous must still land on the last track, Evening Peace.
        PlaybackManager.getInstance().setCurrentIndex(-1);
        FullScreenPlayer full = c.setup().get();
        full.findViewById(ViewIds.previousButton).performClick();
        assertEquals("Evening Peace", ((TextView) full.findViewById(ViewIds.trackTitle)).getText().toString());
    }

    @Test
    public void fullScreenDropsThePhoneListenerOnHomeAndOnBack() throws Exception {
        // Without this permission the screen would have no phone listener to check.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<FullScreenPlayer> c = fullScreen().setup();
        TelephonyManager phone = context().getSystemService(TelephonyManager.class);
        // The callback and the shadow's registration list are taken once, while the screen is
        // running; both checks below look for that same callback.
        Object listener = shadowOf(phone).getLastTelephonyCallback();
        List<?> registered = ReflectionHelpers.getField(shadowOf(phone), "telephonyCallbackRegistrations");
        ActivityManager.RunningAppProcessInfo app = appProcess();
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; // home
        c.pause().stop();
        assertFalse("home", registered.contains(listener));

        // Returned to the foreground and restarted, so the second check covers leaving by the back
        // button and destroy, separately from going home.
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        c.start().resume();
        c.get().getSupportActionBar().getCustomView().findViewById(ViewIds.backButton).performClick();
        c.pause().stop().destroy();
        assertFalse("back", registered.contains(listener));
    }

    @Test
    public void theOldListDownloadsThenPlaysAndStopsATrack() throws Exception {
        seedSpecialData();
        // The folder is made here because no download() call runs in this test to create it.
        new File(context().getFilesDir(), "SwarajSelvitiaFilesN").mkdirs();
        SpecialAudiosDataNew audios = Robolectric.buildActivity(SpecialAudiosDataNew.class).setup().get();
        RecyclerView list = audios.findViewById(ViewIds.audioRecycler);
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 1 has no file, so the tap downloads Deep Rest; the row then shows its pause button.
        View row = tapRow(list, 1);
        idleUntil(() -> "Download successful!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Files.size(Paths.get("stubs/server/media/special/deep_rest.mp3")), track("Deep Rest").length());
        assertEquals(View.VISIBLE, row.findViewById(ViewIds.pauseButton).getVisibility());

        // Robolectric's MediaPlayer only plays a path with registered media info: here a 3000 ms
        // duration and a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track("Deep Rest").getPath()), new ShadowMediaPlayer.MediaInfo(3000, 10));
        MediaPlayer[] created = new MediaPlayer[1];
        // The create listener captures the MediaPlayer the app makes, since the test has no other
        // handle on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        tapRow(list, 1);
        idleUntil(() -> created[0] != null && created[0].isPlaying());
        MediaPlayer player = created[0];
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, row.findViewById(ViewIds.playButton).getVisibility());

        // A third tap on the playing row stops it: the player reaches END and the row shows its
        // pause button again.
        tapRow(list, 1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(View.VISIBLE, row.findViewById(ViewIds.pauseButton).getVisibility());
    }

    @Test
    public void aTapOnAnotherRowDuringADownloadLeavesEachTrackItsOwnFileAndRow() throws Exception {
        seedSpecialData();
        new File(context().getFilesDir(), "SwarajSelvitiaFilesN").mkdirs();
        SpecialAudiosDataNew audios = Robolectric.buildActivity(SpecialAudiosDataNew.class).setup().get();
        RecyclerView list = audios.findViewById(ViewIds.audioRecycler);
        // The second tap comes before the first download ends; the wait needs both files complete,
        // and each must match its own stub file's size.
        View first = tapRow(list, 0);
        View second = tapRow(list, 1);
        long calm = Files.size(Paths.get("stubs/server/media/special/morning_calm.mp3"));
        idleUntil(() -> track("Morning Calm").length() == calm && second.findViewById(ViewIds.pauseButton).getVisibility() == View.VISIBLE);
        assertEquals(calm, track("Morning Calm").length());
        assertEquals(Files.size(Paths.get("stubs/server/media/special/deep_rest.mp3")), track("Deep Rest").length());
        // Row 0 has finished too: its pause button is shown and its progress hidden.
        assertEquals(View.VISIBLE, first.findViewById(ViewIds.pauseButton).getVisibility());
        assertEquals(View.GONE, first.findViewById(ViewIds.downloadProgress).getVisibility());
    }

    @Test
    public void inspireShowsOneSlidePerStubImageOnlineAndSaysOfflineOtherwise() {
        logIn();
        InspireActivity inspire = Robolectric.buildActivity(InspireActivity.class).setup().get();
        SliderLayout slider = inspire.findViewById(ViewIds.slider);
        // Three indicator dots mean three slides were built from the stub's images.
        idleUntil(() -> slider.getPagerIndicator().getChildCount() == 3);
        Set<String> slides = new TreeSet<>();
        // Slides are read by stepping through the slider into a sorted set, so the check does not
        // depend on which slide comes first.
        for (int i = 0; i < 3; i++) {
            // The base URL is stripped so the expected paths do not depend on the stub server's
            // address.
            slides.add(slider.getCurrentSlider().getUrl().replace(server.baseUrl(), ""));
            slider.moveNextPosition(false);
        }
        assertEquals("[api.portal.example/service/inspire/forest.png, api.portal.example/service/inspire/lake.png, "
                + "api.portal.example/service/inspire/sunrise.png]", slides.toString());

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty capabilities on the active network make the device look offline, so a second
        // InspireActivity is expected to show a toast instead of slides.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        Robolectric.buildActivity(InspireActivity.class).setup();
        assertEquals("It seems you are offline.", ShadowToast.getTextOfLatestToast());
    }

    private static View tapRow(RecyclerView list, int position) {
        // getChildAt indexes the laid-out children, so a position matches the adapter position
        // only while the list is unscrolled.
        View row = list.getChildAt(position);
        // Centre of the row in the list's coordinates, since getLeft and getTop are relative to
        // the list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later are dispatched through the list itself, so touch
        // handling on the list sees a tap, as it would from a finger.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return row;
    }

    /** The full-screen player as the list opens it on its first track (made 5 s long); the last track is downloaded too. */
    private static ActivityController<FullScreenPlayer> fullScreen() throws Exception {
        seedSpecialData();
        download("morning_calm", "Morning Calm");
        download("evening_peace", "Evening Peace");
        SpecialMusic music = Robolectric.buildActivity(SpecialMusic.class).setup().get();
        byte[] frames = Files.readAllBytes(track("Morning Calm").toPath()); // 0.13 s of silent frames
        // Appending 39 more copies gives 40 × 0.13 s, about 5.2 s, which the seek-bar test sees as
        // a max of 5.
        for (int i = 1; i < 40; i++) Files.write(track("Morning Calm").toPath(), frames, StandardOpenOption.APPEND);
        tapRow(music.findViewById(ViewIds.recyclerView), 0);
        music.findViewById(ViewIds.detailPanel).performClick();
        // Returned unbuilt, so a test can change the player or the index before setup.
        return Robolectric.buildActivity(FullScreenPlayer.class, shadowOf(music).getNextStartedActivity());
    }

    /** What LoginActivity runs after a login: the stub's list into SPECIAL_DATA. */
    private static void seedSpecialData() {
        new SpecialMeditationLoader().execute();
        // A positive stored totalCount is taken as the sign that the loader's list has been saved.
        idleUntil(() -> context().getSharedPreferences("SPECIAL_DATA", 0).getInt("totalCount", 0) > 0);
    }

    private static File track(String name) {
        // Tracks are named by title, e.g. "Morning Calm" becomes SwarajSelvitiaFilesN/Morning
        // Calm.mp3 under the app's files folder.
        return new File(context().getFilesDir(), "/SwarajSelvitiaFilesN/" + name + ".mp3");
    }

    /** A track already downloaded: the stub's file in the app's folder. */
    private static void download(String file, String name) throws Exception {
        // The parent is created first; Files.copy throws if the target exists, so each track can
        // be copied in only once per test.
        track(name).getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/media/special/" + file + ".mp3"), track(name).toPath());
    }
}

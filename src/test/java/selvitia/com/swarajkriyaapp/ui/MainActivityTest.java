/*
 * Drives MainActivity against the stub server and checks each job of the home screen. These are:
 * first-run setup of the monthly tables, today's row and the weekly targets; two-way sync of
 * offline rows; audio downloads and their failure states; the dialogs that gate a session; logout;
 * navigation; and the deactivated-account dialog. The helpers at the end set network, headset and
 * airplane-mode state through Robolectric shadows. Results are read back from shared preferences,
 * the local database, the stub server through post, and the toasts, dialogs and intents the
 * activity produces.
 */
package selvitia.com.swarajkriyaapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.Locale;

import app.offline.storage.DatabaseHelper;
import app.support.SessionPrefs;
import app.support.TrackingPrefs;
import app.support.ViewIds;
import selvitia.com.swarajkriyaapp.AppTest;

public class MainActivityTest extends AppTest {

    private static final LocalDate TODAY = LocalDate.now();
    private static final String MONTH = TODAY.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase();
    /**
     * Local table names end in the year modulo 100, while the server tableName values built in
     * these tests use the full year.
     */
    private static final String TABLE = MONTH + "_" + TODAY.getYear() % 100;

    @Test
    public void setUpCreatesTablesTodaysRowAndStoresTargetsAndUploadsTheDate() throws Exception {
        logIn();
        // SKL1 is marked downloaded although no audio file was written, which the marker check
        // further down relies on.
        prefs("DOWNLOAD_FILE_TRACK").edit().putString("SKL1", "yesDownloaded").commit();
        MainActivity activity = open();
        // SKL1Target becoming 6 marks the end of the startup work, so the later checks read
        // settled state.
        idleUntil(() -> "6".equals(prefs("WEEKLY_TARGET").getString("SKL1Target", "")));

        DatabaseHelper database = new DatabaseHelper();
        assertTrue(database.tableExists(TABLE));
        assertTrue(database.tableExists(MONTH + "_ofline_" + TODAY.getYear() % 100));
        // insertRecord returning false means today's row for this user already exists.
        assertFalse("today's row is there", database.insertRecord("1001", "" + TODAY.getDayOfMonth()));
        assertEquals("3", prefs("WEEKLY_TARGET").getString("EnergizationTarget", ""));
        // The marker of a missing file is cleared and the row offers the download.
        assertEquals("", prefs("DOWNLOAD_FILE_TRACK").getString("SKL1", "x"));
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.iv_skl1_icon).getVisibility());
        // The date went to the server: a second start is told it is stored.
        idleUntil(() -> post("backend.example/api/fetch_all_data_for_existing_installer.php", "uniqueId", "1001")
                .contains("\"date\":\"" + TODAY.getDayOfMonth() + "\""));
        open();
        idleUntil(() -> "Date Already updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Date Already updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncUploadsOfflineRowsAndBringsTheServersRowsIntoTheLocalTables() throws Exception {
        logIn();
        DatabaseHelper database = new DatabaseHelper();
        database.createTable(MONTH + "_ofline_" + TODAY.getYear() % 100);
        database.insertDate("1001");
        // Each updateOffline adds its three counts, in SKL1, SKL2, Energization order, to today's
        // offline row, so these two calls leave 1, 0 and 1.
        database.updateOffline("1001", "1", "0", "0");
        database.updateOffline("1001", "0", "0", "1");
        LocalDate last = TODAY.minusMonths(1);
        String lastTable = last.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase() + "_" + last.getYear();
        // Two server rows on different days of last month: SKL1 and Energization on day 3, SKL2 on
        // day 9. The local last-month table should sum them to 1_1_1.
        post("app.example/api/kavita1/upload_audio_after_complete.php", "uniqueId", "1001", "SKL1", "1",
                "SKL2", "0", "Energization", "1", "tableName", lastTable, "date", "3");
        post("app.example/api/kavita1/upload_audio_after_complete.php", "uniqueId", "1001", "SKL1", "0",
                "SKL2", "1", "Energization", "0", "tableName", lastTable, "date", "9");
        open();
        idleUntil(() -> database.getLastRecord().equals("1_0_1") && database.getLastMonthSkills().equals("1_1_1"));

        assertEquals("1_0_1", database.getLastRecord());
        assertEquals("last month's rows reached its local table", "1_1_1", database.getLastMonthSkills());
        String month = post("backend.example/api/fetch_all_data_for_existing_installer.php", "uniqueId", "1001");
        // Today's offline counts reached the server as the same 1, 0, 1 record.
        assertTrue(month, month.contains("\"SKL1\":\"1\",\"SKL2\":\"0\",\"Energization\":\"1\""));
    }

    @Test
    public void downloadFillsTheFileAndMarksTheRowAFailedOneResetsIt() throws Exception {
        logIn();
        MainActivity activity = open();
        idleUntil(() -> "6".equals(prefs("WEEKLY_TARGET").getString("SKL1Target", "")));
        activity.findViewById(ViewIds.skl1_layout).performClick();
        idleUntil(() -> "Download successful!".equals(ShadowToast.getTextOfLatestToast()));

        // The SKL1 audio must land under this name and be exactly as long as the stub's file, so a
        // partial write fails the check.
        File audio = new File(activity.getFilesDir(), "SwarajSelvitiaFilesN/SwaRajSelvitia8_2024_1.mp3");
        assertEquals(new File("stubs/server/media/audio/level1_2024_1.mp3").length(), audio.length());
        assertEquals("yesDownloaded", prefs("DOWNLOAD_FILE_TRACK").getString("SKL1", ""));
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.sk1_done_img).getVisibility());
        int progress = ((ProgressBar) activity.findViewById(ViewIds.pb_sk1)).getProgress();
        // The bar must have moved yet stay below 98, which the message ties to progress broadcasts
        // rather than a final value.
        assertTrue("progress broadcasts drove the bar: " + progress, progress > 0 && progress < 98);

        // Points downloads at a loopback port where the connection fails, so the Energization
        // download takes its failure path.
        System.setProperty("app.server", "http://127.0.0.1:1/");
        activity.findViewById(ViewIds.energizationLayout).performClick();
        idleUntil(() -> "Download failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs("DOWNLOAD_FILE_TRACK").getString("energization", "x"));
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.iv_skl2_icon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.pb_energi).getVisibility());

        // Offline, the click is refused with a toast straight away, without any idling.
        online(false);
        activity.findViewById(ViewIds.energizationLayout).performClick();
        assertEquals("It seems you are offline.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedEnergizationDownloadStaysFailedWhenAnSkl1DownloadStartsBeforeItsResultIsShown() {
        logIn();
        online(false);
        MainActivity activity = open();
        online(true);
        // AsyncTasks now queue on the paused executor and run only at runAll, so both downloads
        // are pending together.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The failing address is set only while the Energization download is queued and is
        // restored before SKL1's click, so only the first download can fail.
        System.setProperty("app.server", "http://127.0.0.1:1/");
        activity.findViewById(ViewIds.energizationLayout).performClick();
        System.setProperty("app.server", server.baseUrl());
        activity.findViewById(ViewIds.skl1_layout).performClick();
        // Running both tasks and then idling the main looper delivers both results. SKL1's success
        // must not rewrite the Energization marker.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs("DOWNLOAD_FILE_TRACK").getString("energization", "x"));
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.iv_skl2_icon).getVisibility());
    }

    @Test
    public void downloadUpdateReceiverTakesNoBroadcastsFromOtherApps() {
        logIn();
        online(false);
        open();
        // Every receiver registered for on_download_upate must carry RECEIVER_NOT_EXPORTED. If
        // none is registered, allMatch still passes.
        assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("on_download_upate"))
                .allMatch(w -> (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
    }

    @Test
    public void reachedWeeklyTargetRefusesBothSessions() throws Exception {
        // A second user whose server row already holds SKL1 3 for today. The activity pulls it in
        // and stores No target for SKL1.
        new TrackingPrefs(context()).saveSession("yes", "1002", "pass2", "Ravi Kumar");
        post("app.example/api/kavita1/upload_audio_after_complete.php", "uniqueId", "1002", "SKL1", "3",
                "SKL2", "0", "Energization", "0", "tableName", MONTH + "_" + TODAY.getYear(), "date", "" + TODAY.getDayOfMonth());
        audioDownloaded();
        MainActivity activity = open();
        idleUntil(() -> new DatabaseHelper().getLastRecord().startsWith("3_")
                && "No target".equals(prefs("WEEKLY_TARGET").getString("SKL1Target", "")));

        activity.findViewById(ViewIds.skl1_layout).performClick();
        assertEquals(" Target achieved, Come back next week.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(ViewIds.energizationLayout).performClick();
        assertEquals(" Target achieved, Come back next week.", ShadowToast.getTextOfLatestToast());
        // Both refusals are toasts only, and no session dialog was opened.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sessionStartShowsTheDialogsOfEachStateAndOpensThePlayerOfflineWithHeadsetAndAirplaneMode() throws Exception {
        logIn();
        audioDownloaded();
        MainActivity activity = open();
        idleUntil(() -> "6".equals(prefs("WEEKLY_TARGET").getString("SKL1Target", "")));

        // Online with no headset: only the Wi-Fi and airplane-mode prompt.
        activity.findViewById(ViewIds.skl1_layout).performClick();
        assertEquals("Please turn off Wi-Fi and put your phone on airplane mode to avoid interruptions.", dialogText());

        online(false);
        // Offline with no headset: both the headset prompt and the airplane-mode prompt.
        activity.findViewById(ViewIds.skl1_layout).performClick();
        assertEquals("Please connect your Earphones/Headphones. \n\nTo avoid any interruptions, put your phone on Airplane mode.", dialogText());

        headset(true);
        // Headset in but no airplane mode: only the airplane prompt.
        activity.findViewById(ViewIds.skl1_layout).performClick();
        assertEquals("To avoid any interruptions, put your phone on Airplane mode.", dialogText());

        headset(false);
        ShadowSettings.setAirplaneMode(true);
        // Airplane mode on but no headset: only the headset prompt, which can be cancelled and
        // starts no player.
        activity.findViewById(ViewIds.skl1_layout).performClick();
        assertEquals("Please connect your Earphones/Headphones.", dialogText());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(ViewIds.dialog_button_cancel).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        headset(true);
        // Offline, headset in and airplane mode on: no dialog appears, the player opens for the
        // tapped session and this activity finishes.
        activity.findViewById(ViewIds.energizationLayout).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityPlayerNew.class.getName(), player.getComponent().getClassName());
        assertEquals("Energization", player.getStringExtra("session"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutNeedsTheNetworkThenUploadsOfflineRowsAndClearsEverything() throws Exception {
        logIn();
        DatabaseHelper database = new DatabaseHelper();
        database.createTable(MONTH + "_ofline_" + TODAY.getYear() % 100);
        // Today's offline row holds SKL1 1, and it must reach the server before logout clears the
        // local data.
        database.insertDate("1001");
        database.updateOffline("1001", "1", "0", "0");
        online(false);
        MainActivity activity = open();
        activity.findViewById(ViewIds.logout).performClick();
        // Offline logout is refused before any confirmation dialog is shown.
        assertEquals("Can't logout without internet.", ShadowToast.getTextOfLatestToast());

        online(true);
        activity.findViewById(ViewIds.logout).performClick();
        // Accepting the confirmation starts the upload and then the reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing);

        assertTrue(activity.isFinishing());
        String month = post("backend.example/api/fetch_all_data_for_existing_installer.php", "uniqueId", "1001");
        assertTrue(month, month.contains("\"SKL1\":\"1\""));
        assertTrue(database.getOfflineRecords().isEmpty());
        assertEquals("", new TrackingPrefs(context()).getUniqueId());
        assertFalse(new SessionPrefs(context()).isLoggedIn());
        assertEquals("", new SessionPrefs(context()).getPassword());
        // Login is started from the application context here, so it is read from the application's
        // shadow rather than the activity's.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsAndIconOpenTheirScreensAndBackResetsTheRunFlag() {
        logIn();
        online(false);
        int[] views = {ViewIds.layout_inspire, ViewIds.icon_setting_more, ViewIds.moreDataLayout};
        Class<?>[] screens = {InspireActivity.class, PreferenceActivity2FromMoreScreen.class, MoreDataPage.class};
        // A fresh activity is opened for each view, since each click finishes the one that was
        // opened.
        for (int i = 0; i < views.length; i++) {
            MainActivity activity = open();
            activity.findViewById(views[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
        MainActivity activity = open();
        // Opening the activity stores 657 in runOnce, and back resets it to 0.
        assertEquals(657, prefs("DailyAlarm").getLong("runOnce", 0));
        activity.onBackPressed();
        assertEquals(0, prefs("DailyAlarm").getLong("runOnce", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deactivatedAccountGetsTheFixedDialogWhoseOkOpensLogin() {
        // Logged in as user 1003, the account this test expects to be reported as deactivated.
        new TrackingPrefs(context()).saveSession("yes", "1003", "pass3", "Meena Shah");
        new SessionPrefs(context()).saveLogin("Meena Shah", "1003", "pass3");
        MainActivity activity = open();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog can't be dismissed by cancelling, so OK is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing);
        assertFalse(new SessionPrefs(context()).isAccountActive());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Holds the NetworkInfo seen when going offline so that online(true) can restore it. Being
     * static, it carries across calls.
     */
    private static NetworkInfo network;

    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // online(true) restores only what an earlier online(false) saved. With nothing saved, it
        // sets no active network.
        if (!on) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    private static void headset(boolean on) {
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // A single wired-headphone output device means a connected headset, and an empty list
        // means none.
        shadowOf(audio).setOutputDevices(on ? Collections.singletonList(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()) : Collections.emptyList());
    }

    /** Both session audios in place, as a finished download leaves them. */
    private static void audioDownloaded() throws Exception {
        File folder = new File(context().getFilesDir(), "SwarajSelvitiaFilesN");
        folder.mkdirs();
        // One-byte files are enough here, because the checks need the files to exist alongside the
        // markers below.
        Files.write(new File(folder, "SwaRajSelvitia8_2024_1.mp3").toPath(), new byte[]{1});
        Files.write(new File(folder, "SwaRajSelvitia8_2024_extended_1.mp3").toPath(), new byte[]{1});
        prefs("DOWNLOAD_FILE_TRACK").edit().putString("SKL1", "yesDownloaded").putString("energization", "yesDownloaded").commit();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing, so a dismissed earlier dialog is never
        // read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(ViewIds.dialog_text1)).getText().toString();
    }

    /** A form POST to the stub, as the app's servers get them. */
    private String post(String path, String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            // fields are name, value pairs. For example, (uniqueId, 1001) becomes uniqueId=1001,
            // further pairs are joined with &, and only the values are URL-encoded.
            for (int i = 0; i < fields.length; i += 2) {
                // An odd count makes fields[i + 1] throw, and the catch below rethrows that as
                // IllegalStateException.
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            // Writing a body after setDoOutput turns the default GET into a POST.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any network or encoding failure is rethrown unchecked, so callers and idleUntil
            // lambdas need no try.
            throw new IllegalStateException(e);
        }
    }
}

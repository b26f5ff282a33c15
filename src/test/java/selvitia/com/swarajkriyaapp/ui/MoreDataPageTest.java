/*
 * Checks the More page against the stub server. It covers the week's progress and targets, taken
 * from server totals when online and from local weekly rows when offline. It also covers sync of
 * pending offline rows, logout (which uploads pending rows before it resets), the
 * deactivated-account dialog, the special music list with its offline cache, and navigation.
 * Background work runs on AsyncTask, so tests either wait with waitForTasks or control the order
 * with a paused executor. They then idle the main looper so the results are drawn.
 */
package selvitia.com.swarajkriyaapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.network.DataRequestClient;
import app.offline.storage.DatabaseHelper;
import app.support.ActivityTransitions;
import app.support.SessionPrefs;
import app.support.StringIds;
import app.support.TrackingPrefs;
import app.support.ViewIds;
import selvitia.com.swarajkriyaapp.AppTest;
import selvitia.com.swarajkriyaapp.kriyaplayer.SpecialMusic;
import stub.StubServer;

public class MoreDataPageTest extends AppTest {

    /**
     * Day of the month as a string, the form the date fields of the rows use.
     */
    private static final String TODAY = String.valueOf(LocalDate.now().getDayOfMonth());

    @Test
    public void weekProgressOnlineFromServerTotalsAndTargetsOfflineFromLocalRows() throws Exception {
        logIn();
        String table = LocalDate.now().getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase()
                + "_" + LocalDate.now().getYear();
        // Today's server row holds SKL1 2 and Energization 3. With targets of 6 and 3, SKL1 shows
        // 6 - 2 = 4 more to go and Energization has reached its target.
        new DataRequestClient(context()).uploadOfflineData("[{\"uniqueId\":\"1001\",\"date\":\"" + TODAY
                + "\",\"SKL1\":\"2\",\"SKL2\":\"0\",\"Energization\":\"3\",\"interruption\":\"0\",\"tableName\":\"" + table + "\"}]");
        MoreDataPage page = open();
        waitForTasks();
        // Idling a second of main-looper time also runs anything the page posted with a delay
        // after the tasks finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Asha Rao", text(page, ViewIds.userIdText));
        assertEquals("2", text(page, ViewIds.valueText));
        assertEquals("4 MORE TO GO", text(page, ViewIds.targetText1));
        assertEquals("TARGET ACHIEVED", text(page, ViewIds.targetText2));
        assertEquals("4", text(page, ViewIds.moreToGoText));
        SharedPreferences saved = context().getSharedPreferences("MORE_DATA_DETAILS", 0);
        assertEquals("2", saved.getString("SKL1Value", ""));
        assertEquals("3", saved.getString("EnergizationValue", ""));

        setOnline(false);
        // Offline, the page reads the local weekly row instead. SKL1 6 meets its target of 6, and
        // Energization 1 leaves 3 - 1 = 2 to go.
        new DatabaseHelper().insertWeeklyRecord("1001", TODAY, "6", "0", "1", "0", "yes");
        context().getSharedPreferences("WEEKLY_TARGET", 0).edit().putString("SKL1Target", "6")
                .putString("EnergizationTarget", "3").commit();
        page = open();
        assertEquals("6", text(page, ViewIds.valueText));
        assertEquals("TARGET ACHIEVED", text(page, ViewIds.targetText1));
        assertEquals("2 MORE TO GO", text(page, ViewIds.targetText2));
    }

    @Test
    public void targetLinesAreDrawnWhenTheTargetsArriveAfterTheResultsRedraw() {
        logIn();
        // With a paused executor, the page's tasks run only when told. runNext runs the first
        // task, the looper redraws, and then runAll runs the rest.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        MoreDataPage page = open();
        tasks.runNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // With no sessions yet, the lines show the full targets, 6 and 3.
        assertEquals("6 MORE TO GO", text(page, ViewIds.targetText1));
        assertEquals("3 MORE TO GO", text(page, ViewIds.targetText2));
    }

    @Test
    public void syncUploadsPendingRowsThenRefetchesThemIntoTheLocalTables() {
        logIn();
        setOnline(false);
        MoreDataPage page = open();
        page.findViewById(ViewIds.syncLayout).performClick();
        // Offline, sync is blocked with a dialog instead of a toast.
        assertEquals("Please connect to the internet.", dialogText(ShadowDialog.getLatestDialog()));

        setOnline(true);
        addPendingRow();
        page = open();
        page.findViewById(ViewIds.syncLayout).performClick();
        // The progress layout shows right after the click, before any task has finished.
        assertEquals(View.VISIBLE, page.findViewById(ViewIds.progressLayout).getVisibility());
        idleUntil(() -> "Sync process completed !".equals(ShadowToast.getTextOfLatestToast()));
        waitForTasks();
        assertEquals(View.GONE, page.findViewById(ViewIds.progressLayout).getVisibility());
        // The pending row of 2, 0 and 1 went to the server and came back into the local tables as
        // the same summary.
        assertEquals("2_0_1", new DatabaseHelper().getOfflineSummary());
    }

    @Test
    public void syncOfAUserWithNoRowsThisMonthCompletes() {
        logIn();
        MoreDataPage page = open();
        page.findViewById(ViewIds.syncLayout).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        waitForTasks();
        assertEquals("Sync process completed !", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page.findViewById(ViewIds.progressLayout).getVisibility());
    }

    @Test
    public void syncWhoseUploadTheServerRefusesEndsTheLoadingAndSaysSo() {
        logIn();
        // A row with an empty user id is one the server refuses, which drives the failed-sync
        // path.
        new DatabaseHelper().insertDate("");
        MoreDataPage page = open();
        page.findViewById(ViewIds.syncLayout).performClick();
        waitForTasks();
        assertEquals(View.GONE, page.findViewById(ViewIds.progressLayout).getVisibility());
        // Loading ends on failure too, and the failure toast replaces the completion one.
        assertEquals("Failed to sync, Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutUploadsPendingRowsFirstThenResetsAndOpensLogin() throws Exception {
        logIn();
        addPendingRow();
        context().getSharedPreferences("DailyAlarm", 0).edit().putLong("runOnce", 657).commit();
        MoreDataPage page = open();
        // The first logout attempt goes to an address that fails, so nothing may be cleared and
        // the unique id must survive.
        System.setProperty("app.server", "http://127.0.0.1:1/");
        page.findViewById(ViewIds.logoutLayout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(StringIds.logoutTitle), shadowOf(confirm).getTitle().toString());
        assertEquals(page.getString(StringIds.logoutMessage), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "Failed to logout, Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1001", new TrackingPrefs(context()).getUniqueId());

        System.setProperty("app.server", server.baseUrl());
        page.findViewById(ViewIds.logoutLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(page::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new TrackingPrefs(context()).getUniqueId());
        assertFalse(new SessionPrefs(context()).isLoggedIn());
        assertEquals(0, context().getSharedPreferences("DailyAlarm", 0).getLong("runOnce", -1));
        // Pending logs are empty after logout, and logging in again shows SKL1 2 on the server, so
        // the row was uploaded before the reset.
        assertTrue(new DatabaseHelper().getPendingLogs().isEmpty());
        logIn();
        assertTrue(new DataRequestClient(context()).fetchTargetAchieved().contains("\"SKL1\":\"2\""));
    }

    @Test
    public void deactivatedSessionShowsAFixedDialogWhoseOkMarksTheAccountAndOpensLogin() {
        new TrackingPrefs(context()).saveSession("yes", "1003", "pass3", "Meena Shah");
        new SessionPrefs(context()).saveLogin("Meena Shah", "1003", "pass3");
        MoreDataPage page = open();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(StringIds.deactivatedMessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Back must not close the deactivated dialog; only its OK button does.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new SessionPrefs(context()).isAccountActive());
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void specialListIsStoredWithItsImagesAndOpensSpecialMusicOnlineOrFromTheCacheOffline() throws Exception {
        logIn();
        setOnline(false);
        MoreDataPage page = open();
        // Offline with no stored list, the music row only shows a toast and opens nothing.
        page.findViewById(ViewIds.musicLayout).performClick();
        assertEquals("Turn on data", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        setOnline(true);
        page.findViewById(ViewIds.musicLayout).performClick();
        // peek leaves the intent in place so assertSpecialMusicOpened can take it.
        idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertSpecialMusicOpened(page);
        SharedPreferences list = context().getSharedPreferences("SPECIAL_DATA", 0);
        // The stub's list has three entries. Each is stored as NameN and pathN, numbered from 1,
        // with its audio URL under the server's base URL.
        assertEquals(3, list.getInt("totalCount", 0));
        assertEquals("Morning Calm", list.getString("Name1", ""));
        assertEquals(server.baseUrl() + "api.meditation.example/service/special/morning_calm.mp3", list.getString("path1", ""));
        File image = new File(context().getFilesDir(), "SwarajSelvitiaFilesN/evening_peace.png");
        // The image may arrive after SpecialMusic has been started, so the test waits for the
        // file.
        idleUntil(image::exists);
        assertTrue(image.length() > 0);

        setOnline(false);
        // Offline again, the stored list is enough to open SpecialMusic.
        page.findViewById(ViewIds.musicLayout).performClick();
        assertSpecialMusicOpened(page);
    }

    @Test
    public void emptySpecialListShowsItsToast() throws Exception {
        // Builds a separate stub data folder with the same users and an empty special list, served
        // by a second StubServer.
        Path dir = Files.createTempDirectory("stub");
        Files.createDirectories(dir.resolve("data"));
        Files.copy(Paths.get("stubs/server/data/users.csv"), dir.resolve("data/users.csv"));
        Files.write(dir.resolve("data/special.txt"), new byte[0]);
        // stub.dir is set only while this server starts.
        System.setProperty("stub.dir", dir.toString());
        StubServer empty = StubServer.start(0);
        System.clearProperty("stub.dir");
        try {
            System.setProperty("app.server", empty.baseUrl());
            logIn();
            MoreDataPage page = open();
            page.findViewById(ViewIds.musicLayout).performClick();
            waitForTasks();
            assertEquals("Special audio is not added yet.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, page.findViewById(ViewIds.progressLayout).getVisibility());
        } finally {
            // Stopped in finally so that a failed assertion doesn't leave the server running.
            empty.stop();
        }
    }

    @Test
    public void navigationOpensEachScreenAndReviewUpdateNeedsTheInternet() {
        logIn();
        MoreDataPage page = open();
        // Each assertNextStarted takes the started intent off the queue, so the checks don't see
        // one another's intents.
        assertNextStarted(page, ViewIds.monthlyReviewLayout, ReviewMonthlyUpdatedUiActivity.class);
        assertNextStarted(page, ViewIds.reviewUpdateLayout, ReviewUpdateUiActivity.class);
        assertNextStarted(page, ViewIds.preferenceLayout, PreferenceActivity.class);
        assertNextStarted(page, ViewIds.homeLayout, MainActivity.class);
        page.findViewById(ViewIds.youtubeLayout).performClick();
        Intent youtube = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("www.youtube.com", youtube.getData().getHost());
        page.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        setOnline(false);
        page = open();
        // Unlike monthly review, review update needs the internet and shows a dialog when offline.
        page.findViewById(ViewIds.reviewUpdateLayout).performClick();
        assertEquals("Please turn on the internet.", dialogText(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    private static MoreDataPage open() {
        Intent intent = new Intent(context(), MoreDataPage.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return Robolectric.buildActivity(MoreDataPage.class, intent).setup().get();
    }

    /** Idles until the AsyncTask pool has stayed idle for 300 ms (a task just handed over may not count as active yet). */
    private static void waitForTasks() {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which exposes the active count
        // and the queue checked below.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A one-element array lets the lambda move the idle start time. For example, if the pool
        // is busy at 0 ms and 100 ms and idle from then on, the wait ends at the first check after
        // 400 ms.
        long[] idleSince = {System.currentTimeMillis()};
        idleUntil(() -> {
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                idleSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - idleSince[0] > 300;
        });
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means capabilities with Wi-Fi transport. Offline means empty capabilities on the
        // same active network, not a missing network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Today's offline row with SKL1 2 and Energization 1, waiting for upload. */
    private static void addPendingRow() {
        // Each updateOffline adds its counts in SKL1, SKL2, Energization order, so two SKL1 calls
        // and one Energization call give 2_0_1.
        DatabaseHelper db = new DatabaseHelper();
        db.insertDate("1001");
        db.updateOffline("1001", "1", "0", "0");
        db.updateOffline("1001", "1", "0", "0");
        db.updateOffline("1001", "0", "0", "1");
    }

    private static String text(MoreDataPage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(ViewIds.dialogMessage)).getText().toString();
    }

    private static void assertNextStarted(MoreDataPage page, int view, Class<?> screen) {
        page.findViewById(view).performClick();
        assertEquals(screen.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertSpecialMusicOpened(MoreDataPage page) {
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(SpecialMusic.class.getName(), started.getComponent().getClassName());
        // Compares the whole flag set, so any extra flag on the intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags());
        // The enter and exit animations must be the app's transition pair, set when SpecialMusic
        // is started.
        assertEquals(ActivityTransitions.enterAnim, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
        assertEquals(ActivityTransitions.exitAnim, shadowOf(page).getPendingTransitionExitAnimationResourceId());
    }
}

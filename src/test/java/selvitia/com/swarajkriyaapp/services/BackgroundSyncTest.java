/*
 * Tests the offline-data sync that runs in the background: a network callback that enqueues
 * WorkManager sync work only when the app process is not in the foreground, the
 * SyncOfflineDataWorker run directly, and the SyncOfflineDataService started as a command. Each
 * sync test first puts a row for another day of this month on the server and a local offline
 * session for today. It then checks both directions with assertSynced: today's session reached the
 * server, and the server's row reached the local table.
 */
package selvitia.com.swarajkriyaapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import app.network.DataRequestClient;
import app.offline.storage.DatabaseHelper;
import app.support.TrackingPrefs;
import selvitia.com.swarajkriyaapp.AppTest;

public class BackgroundSyncTest extends AppTest {

    @Before
    public void initWorkManager() throws ReflectiveOperationException {
        // WorkManager keeps its instance in static fields that outlive each test's Application:
        // drop the last one, then initialise it for this Application as its docs say.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The reset loop must run first, because WorkManager.initialize refuses to run while an
        // instance is already set, and that stale instance would belong to an earlier test's
        // Application.
        WorkManager.initialize(context(), new Configuration.Builder().build());
    }

    @Test
    public void networkComingBackWhileInTheBackgroundEnqueuesTheSyncWork() throws Exception {
        logIn();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setNetworkCallbacksEnabled(true);

        // Robolectric's own process for the app is in the foreground: nothing is started.
        network.setDefaultNetworkActive(true);
        assertTrue(syncWork().isEmpty());

        // Marking the process as cached is what makes the next network event count as happening in
        // the background.
        putAppInBackground();
        network.setDefaultNetworkActive(true);
        // Exactly one entry also shows that the foreground event above enqueued nothing under the
        // same tag.
        assertEquals(1, syncWork().size());
        idleUntil(() -> syncWork().get(0).getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, syncWork().get(0).getState());
    }

    @Test
    public void workerUploadsPendingRowsThenFetchesTheServerRecords() throws Exception {
        logIn();
        uploadFromAnotherDevice();
        recordOfflineSession();

        OneTimeWorkRequest request = OneTimeWorkRequest.from(SyncOfflineDataWorker.class);
        WorkManager.getInstance(context()).enqueue(request);
        idleUntil(() -> workState(request).isFinished());

        assertEquals(WorkInfo.State.SUCCEEDED, workState(request));
        assertSynced();
        assertTrue(new TrackingPrefs(context()).isOfflineDataSynced());
    }

    @Test
    public void serviceShowsItsNotificationUploadsThenFetches() throws Exception {
        logIn();
        uploadFromAnotherDevice();
        recordOfflineSession();
        putAppInBackground();

        ServiceController<SyncOfflineDataService> controller = Robolectric.buildService(SyncOfflineDataService.class).create().startCommand(0, 1);
        SyncOfflineDataService service = controller.get();
        // startCommand used start id 1, so stopSelf with that id marks the end of the service's
        // own work.
        idleUntil(() -> shadowOf(service).getStopSelfId() == 1);

        assertEquals("Syncing Offline Data..", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        assertSynced();
        controller.destroy();
        // Unlike the worker path, the service path leaves the synced flag unset even after a
        // complete run and destroy.
        assertFalse(new TrackingPrefs(context()).isOfflineDataSynced());
    }

    private static List<WorkInfo> syncWork() {
        try {
            // Checked exceptions from the future are rethrown as AssertionError, so the lambdas
            // given to idleUntil can call this directly.
            return WorkManager.getInstance(context()).getWorkInfosByTag("SYNC_OFFLINE_WORKER_TAG").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static WorkInfo.State workState(OneTimeWorkRequest request) {
        try {
            return WorkManager.getInstance(context()).getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void putAppInBackground() {
        appProcess().importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    }

    /** Today's session of the player, kept in the offline table while there was no network. */
    private static void recordOfflineSession() {
        DatabaseHelper database = new DatabaseHelper();
        database.insertDate("1001");
        database.updateOffline("1001", "1", "0", "0");
    }

    /** The server already holds another day of this month: an Energization session. */
    private static void uploadFromAnotherDevice() throws Exception {
        LocalDate today = LocalDate.now();
        // The server row is dated day 1, or day 2 when today is the 1st, so it never lands on
        // today's row. The table name is the lower-case English month, an underscore and the
        // four-digit year.
        String row = "[{\"uniqueId\":\"1001\",\"date\":\"" + (today.getDayOfMonth() == 1 ? 2 : 1)
                + "\",\"SKL1\":\"0\",\"SKL2\":\"0\",\"Energization\":\"1\",\"interruption\":\"0\",\"uploadStatus\":\"no\",\"tableName\":\""
                + today.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase() + "_" + today.getYear() + "\"}]";
        new DataRequestClient(context()).uploadOfflineData(row);
    }

    /** Today's local session is on the server, and this month's server records are in the local table. */
    private static void assertSynced() throws Exception {
        String month = new DataRequestClient(context()).fetchForExistingInstaller();
        // The local table holds SKL1 1 from today's offline row and Energization 1 from the
        // server's other-day row, so the review totals read 1_0_1 in SKL1, SKL2, Energization
        // order.
        assertTrue(month, month.contains("{\"date\":\"" + LocalDate.now().getDayOfMonth() + "\",\"SKL1\":\"1\""));
        assertEquals("1_0_1", new DatabaseHelper().getReviewData());
    }
}

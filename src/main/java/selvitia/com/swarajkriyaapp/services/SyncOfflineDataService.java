/*
 * Runs as an IntentService that, while the app is in the background, uploads locally stored
 * offline records and then pulls the server's daily and weekly rows back into the local database.
 * onHandleIntent first promotes the service to the foreground on Android 8 and later. It then
 * checks the session flag in TrackingPrefs so that only one sync runs per session. syncOfflineData
 * does the upload and the fetches, and the two store methods parse the JSON replies and insert
 * each row. The flag is set before work starts and is cleared when there is no network and in
 * onDestroy, so a later start can sync again.
 */
package selvitia.com.swarajkriyaapp.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import selvitia.com.swarajkriyaapp.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.IconResources;
import app.support.NetworkUtils;
import app.support.TrackingPrefs;

import app.network.DataRequestClient;

import app.offline.storage.DatabaseHelper;

import channels.NotificationChannelHelper;

import util.AppLog;
import util.ApiException;

public class SyncOfflineDataService extends IntentService {

    private static final String TAG = SyncOfflineDataService.class.getName();
    /**
     * Holds the per-session "offline data synced" flag and the unique id passed with every
     * inserted row.
     */
    private TrackingPrefs sessionManager;
    private DatabaseHelper database;
    private DataRequestClient apiClient;

    public SyncOfflineDataService() {
        super("SyncOfflineDataService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helpers are built here, before any intent is handled, because onHandleIntent and the
        // sync methods use them without null checks.
        sessionManager = new TrackingPrefs(this);
        database = new DatabaseHelper();
        apiClient = new DataRequestClient(this);
    }


    @Override
    public void onDestroy() {
        // Clearing the flag when the service ends lets the next start in the same session sync
        // again.
        if (sessionManager != null) {
            sessionManager.setOfflineDataSynced(false);
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and the service stops itself
     * once its queue is empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        /*
          Creating Notification Channel and Notification for foreground service
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Minimum importance keeps the required foreground notification quiet. On Android 8
            // and later, a service started with startForegroundService must call startForeground
            // soon, or the system stops it.
            NotificationChannel notificationChannel = NotificationChannelHelper.create(
                    "swarajkriyaapp_syncing_offline_data_71684", "SwaRajSelvitiaApp", NotificationManager.IMPORTANCE_MIN);

            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, notificationChannel.getId())
                    .setOngoing(true)

                    .setSmallIcon(IconResources.syncIcon)
                    .setContentTitle("SwaRaj Selvitia")
                    .setContentText("Syncing Offline Data..")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory("service")
                    .build();

            // Entering the foreground before any network work keeps the service running during the
            // upload.
            startForeground(7122018, notification);

        }


        if (Utility.isAppInBackground(getApplicationContext())) {


            // check if the app is in background or not
            // before making api calls
            if (!sessionManager.isOfflineDataSynced()) {

                // sync offline data only if the data has not been
                // synced so far in the current session in background
                sessionManager.setOfflineDataSynced(true);

                // Without a unique id nothing is synced, and the flag stays set until onDestroy
                // clears it.
                if (sessionManager.getUniqueId().isEmpty()) {
                    return;
                }


                // With no network the flag is cleared so that a later start can retry.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    syncOfflineData();
                } else {

                    // mark that offline data could not be synced successfully
                    sessionManager.setOfflineDataSynced(false);

                }
            }

        }


    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Delegates to IntentService, which queues the intent for onHandleIntent.
        super.onStart(intent, startId);
    }


    /**
     * A non-empty list is sent as one string built by List.toString. Only a reply containing
     * "success" clears the local records and fetches daily and weekly rows. An empty but non-null
     * list skips the upload and fetches only the daily rows, and a null list does nothing.
     */
    public void syncOfflineData() {

        List offlineDataList = database.getOfflineRecords();

        if (offlineDataList != null && offlineDataList.size() > 0) {

            String response;
            try {
                // The call returns the reply synchronously, so this thread waits for the server,
                // which is allowed because it is not the main thread.
                response = apiClient.uploadOfflineDataBg(offlineDataList.toString());

                Log.i("SyncOffLineDataService", "Offline Data Updated on server " + response);

                // Local records are cleared only after the server confirms. A null, empty or other
                // reply keeps them for a later upload.
                if (response != null && response.length() > 0) {

                    // This is a substring match, so any reply text containing "success" counts.
                    if (response.contains("success")) {

                        //Delete Synced Offline Data Records
                        //Since the Data has been successfully submitted to the server
                        database.clearSyncedRecords();
                        database.resetSyncFlags();

                        // fetch the data from web server
                        //After uploading the local data
                        try {

                            // server response containing daily data
                            String response_updated = null;
                            // If either fetch throws, neither reply is stored, because both stores
                            // run after both fetches. The records already cleared stay cleared.
                            response_updated = apiClient.fetchForExistingInstaller();

                            // server response containing this week's rows, each with its month and year
                            String response_updated_monthly = null;
                            response_updated_monthly = apiClient.fetchWeeklyData();

                            if (response_updated != null) {
                                storeServerUpdates(response_updated);
                            }

                            if (response_updated_monthly != null) {
                                storeServerMonthlyUpdates(response_updated_monthly);
                            }
                        } catch (ApiException err) {

                            AppLog.error(TAG, err.toString());

                        }

                    }
                }

            } catch (ApiException err) {

                // An upload failure is only logged, and the local records remain for a later run.
                AppLog.error(TAG, err.toString());

            }


        } else if (offlineDataList != null) {

            // This path builds its own client from the service's context. A null reply is passed
            // on and then ignored by storeServerUpdates.
            DataRequestClient client = new DataRequestClient(this);
            try {
                String response = client.fetchForExistingInstaller();
                storeServerUpdates(response);
            } catch (ApiException err) {
                AppLog.error(TAG, err.toString());
            }
        }

    }


    // convert server response to json and extract it
    private void storeServerUpdates(String response) {

        // Expects a JSON object whose "result" array holds one object per day with the keys date,
        // SKL1, SKL2, Energization and interruption. Each object becomes one row stored under the
        // session's unique id. A reply of exactly "false" means there is nothing to store.
        if (response != null) {

            if (response.length() > 0) {
                if (response.equals("false")) {
                    return;
                }
            }

            // An empty or non-JSON reply, a missing "result", or a row missing a key throws
            // JSONException, which ends the loop. Rows already inserted stay in the database; for
            // example, if the third row lacks SKL2, rows one and two are kept.
            try {
                final JSONObject json_serverdata = new JSONObject(response); //compound object
                final JSONArray json_ARRAYSERVER = json_serverdata.getJSONArray("result");

                for (int count = 0; count < json_ARRAYSERVER.length(); count++) {

                    if (json_ARRAYSERVER.getJSONObject(count) != null) {
                        if (!json_ARRAYSERVER.toString().isEmpty()) {
                            JSONObject jobj = json_ARRAYSERVER.getJSONObject(count);


                            String date_fromServer = jobj.getString("date");
                            String shunt_Selvitia_1_fromServer = jobj.getString("SKL1");
                            String shunt_krya_2_fromServer = jobj.getString("SKL2");
                            String energization_fromServer = jobj.getString("Energization");
                            String interruption_fromServer = jobj.getString("interruption");


                            // A failed insert is only logged, and the loop continues with the next
                            // row.
                            boolean stored = database.insertUpdatedRecord(sessionManager.getUniqueId(), date_fromServer, shunt_Selvitia_1_fromServer, shunt_krya_2_fromServer, energization_fromServer, interruption_fromServer,"yes");

                            if (stored == false){
                                AppLog.debug("DataBase","insertFromServerTheUpdatedValues Failed");
                            }


                        }
                    }
                }
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
    }


    // convert server monthly data to json and extract it
    private void storeServerMonthlyUpdates(String response) {

        // Parses the same way as storeServerUpdates, except that each row must also carry "month"
        // and "year", which are stored alongside the daily fields.
        if (response != null) {

            if (response.length() > 0) {
                if (response.equals("false")) {
                    return;
                }
            }

            // A row missing month or year throws at that row, so it and every later row are
            // skipped while earlier rows stay stored.
            try {
                final JSONObject json_serverdata = new JSONObject(response); //compound object
                final JSONArray json_ARRAYSERVER = json_serverdata.getJSONArray("result");

                for (int count = 0; count < json_ARRAYSERVER.length(); count++) {

                    if (json_ARRAYSERVER.getJSONObject(count) != null){
                        if (!json_ARRAYSERVER.toString().isEmpty()) {
                            JSONObject jobj = json_ARRAYSERVER.getJSONObject(count);


                            String date_fromServer = jobj.getString("date");
                            String shunt_Selvitia_1_fromServer = jobj.getString("SKL1");
                            String shunt_krya_2_fromServer = jobj.getString("SKL2");
                            String energization_fromServer = jobj.getString("Energization");
                            String interruption_fromServer = jobj.getString("interruption");
                            String month_fromServer = jobj.getString("month");
                            String year_fromServer = jobj.getString("year");

                            boolean stored = database.insertUpdatedMonthlyRecord(sessionManager.getUniqueId(), date_fromServer, shunt_Selvitia_1_fromServer, shunt_krya_2_fromServer, energization_fromServer, interruption_fromServer,
                                    month_fromServer, year_fromServer, "yes");

                            if (stored == false) {
                                AppLog.debug("DataBase", "insertFromServerTheUpdatedValues Failed");
                            }


                        }
                    }
                }
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
    }

}

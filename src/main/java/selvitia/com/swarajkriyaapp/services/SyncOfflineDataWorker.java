/*
 * Runs the same offline sync as a WorkManager Worker: it uploads pending local records, then
 * refreshes the local database from the server's daily and weekly replies. doWork guards the run
 * with the session flag in TrackingPrefs and calls syncOfflineData when the network is up. The two
 * store methods parse each JSON reply and insert its rows. It does not check whether the app is in
 * the background or post a foreground notification. It also clears the flag when an upload call
 * fails, when any exception escapes doWork, and when WorkManager stops the work.
 */
package selvitia.com.swarajkriyaapp.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.NetworkUtils;
import app.support.TrackingPrefs;

import app.network.DataRequestClient;

import app.offline.storage.DatabaseHelper;

import util.AppLog;
import util.ApiException;

public class SyncOfflineDataWorker extends Worker {

    private static final String TAG = SyncOfflineDataWorker.class.getName();

    /**
     * Used for the network check and for the client built in the empty-list path of
     * syncOfflineData.
     */
    private final Context context;

    private final TrackingPrefs sessionManager;
    private final DatabaseHelper database;
    private final DataRequestClient apiClient;

    /**
     * WorkManager creates a new worker instance for each run, so these helpers are built once per
     * run.
     */
    public SyncOfflineDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        sessionManager = new TrackingPrefs(context);
        database = new DatabaseHelper();
        apiClient = new DataRequestClient(context);
    }

    @Override
    public void onStopped() {


        // WorkManager calls this when the work is cancelled or its constraints stop holding.
        // Clearing the flag lets a later run sync.
        if (sessionManager != null) {
            sessionManager.setOfflineDataSynced(false);
        }

        super.onStopped();
    }

    /**
     * WorkManager calls doWork on a background thread, so the blocking network calls below are
     * allowed.
     */
    @Override
    public Result doWork() {

        try {

            if (!sessionManager.isOfflineDataSynced()) {

                // mark that offline data has been synced so that if
                // in current session, this will not be called twice
                // even in background
                sessionManager.setOfflineDataSynced(true);

                // An empty unique id ends the run with the flag still set, so later runs in this
                // session skip as well.
                if (sessionManager.getUniqueId().isEmpty()) {
                    return Result.success();
                }

                // With no network, clearing the flag lets the next run try again.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    syncOfflineData();
                } else {

                    // mark that data could not be synced successfully
                    sessionManager.setOfflineDataSynced(false);
                }


            }


        } catch (Exception e) {
            // Any exception that escapes the sync clears the flag so that a later run can retry.
            sessionManager.setOfflineDataSynced(false);
            AppLog.error(TAG, e.toString());

        }

        // Every path, failures included, returns the same Result.success().
        return Result.success();
    }


    /**
     * A non-empty list is uploaded as one List.toString string. A reply containing "success"
     * clears the local records and fetches daily and weekly rows. An empty list only fetches the
     * daily rows, and a null list does nothing.
     */
    public void syncOfflineData() {

        List offlineDataList = database.getOfflineRecords();

        if (offlineDataList != null && offlineDataList.size() > 0) {

            String response;
            try {
                // Returns only after the server replies.
                response = apiClient.uploadOfflineDataBg(offlineDataList.toString());

                Log.i("SyncOffLineDataWorker", "Offline Data Updated on server " + response);

                if (response != null && response.length() > 0) {

                    // This is a substring match, so any reply containing "success" counts.
                    if (response.contains("success")) {

                        //Delete Synced Offline Data Records
                        //Since the Data has been successfully submitted to the server
                        database.clearSyncedRecords();
                        // Records are cleared only after the server confirms. Any other reply
                        // keeps them for a later upload.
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

                AppLog.error(TAG, err.toString());
                // The records stay pending: let a later run upload them again
                sessionManager.setOfflineDataSynced(false);
            }
        } else if (offlineDataList != null) {

            // A fresh client is built from the stored context, and a null reply is ignored by
            // storeServerUpdates.
            DataRequestClient client = new DataRequestClient(context);
            try {
                String response = client.fetchForExistingInstaller();
                storeServerUpdates(response);  // convert server response to json and extract it
            } catch (ApiException err) {
                AppLog.error(TAG, err.toString());
            }
        }

    }

    // convert server response to json and extract it
    private void storeServerUpdates(String response) {

        // Expects a JSON object whose "result" array holds one object per day with the keys date,
        // SKL1, SKL2, Energization and interruption. Each object is inserted under the session's
        // unique id. A reply of exactly "false" stores nothing.
        if (response != null) {

            if (response.length() > 0) {
                if (response.equals("false")) {
                    return;
                }
            }

            // An empty or non-JSON reply, a missing "result", or a row missing a key throws
            // JSONException and ends the loop. Rows inserted before that point stay stored.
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


                            // A failed insert is only logged, and the remaining rows are still
                            // processed.
                            boolean stored = database.insertUpdatedRecord(sessionManager.getUniqueId(), date_fromServer, shunt_Selvitia_1_fromServer, shunt_krya_2_fromServer, energization_fromServer, interruption_fromServer, "yes");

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


    // convert server monthly data to json and extract it
    private void storeServerMonthlyUpdates(String response) {

        // Works like storeServerUpdates, but each row also needs "month" and "year", which are
        // stored with the daily fields.
        if (response != null) {

            if (response.length() > 0) {
                if (response.equals("false")) {
                    return;
                }
            }

            // A row lacking month or year throws there, so that row and all later ones are
            // skipped.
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
                            String month_fromServer = jobj.getString("month");
                            String year_fromServer = jobj.getString("year");


                            boolean stored = database.insertUpdatedMonthlyRecord(sessionManager.getUniqueId(), date_fromServer, shunt_Selvitia_1_fromServer, shunt_krya_2_fromServer,
                                    energization_fromServer, interruption_fromServer, month_fromServer, year_fromServer, "yes");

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

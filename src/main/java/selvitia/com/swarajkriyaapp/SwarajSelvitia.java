/*
 * Application class that keeps a static reference to itself and watches connectivity for the life
 * of the process. onCreate registers either a default-network callback or, on older releases, a
 * connectivity broadcast receiver. Both funnel into handleNetworkChange, which checks connectivity
 * again and starts an offline data sync only when a usable network is present, the session says
 * the user is logged in, and no foreground process belongs to this app. The sync mechanism is
 * chosen by platform level, and onTerminate unregisters whichever listener was stored.
 */
package selvitia.com.swarajkriyaapp;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;

import selvitia.com.swarajkriyaapp.services.SyncOfflineDataService;
import selvitia.com.swarajkriyaapp.services.SyncOfflineDataWorker;

import app.support.SessionPrefs;

public class SwarajSelvitia extends Application {

    /**
     * Set in onCreate by setInstance; getInstance returns null before that point.
     */
    private static SwarajSelvitia instance;
    /**
     * onCreate sets at most one of these two listener fields, depending on the platform level, and
     * the other stays null; onTerminate relies on those nulls.
     */
    private BroadcastReceiver legacyReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;

    public static SwarajSelvitia getInstance() {
        return instance;
    }

    /**
     * Handles network connectivity changes and triggers offline data sync if conditions are met.
     * Logs all key actions and decisions for debugging and monitoring purposes.
     */
    private void handleNetworkChange() {

        // Called for both network gain and network loss, so the state is read again here rather
        // than taken from the event; a loss therefore usually ends in the not-connected branch.
        Log.d("SwarajSelvitiaApp", "handleNetworkChange called");
        boolean isConnected = isNetworkConnected(getApplicationContext());
        Log.i("SwarajSelvitiaApp", "handleNetworkChange: isConnected=" + isConnected);
        if (isConnected) {
            SessionPrefs sessionPrefs = new SessionPrefs(getApplicationContext());
            if (sessionPrefs.isLoggedIn()) {
                Log.i("SwarajSelvitiaApp", "User is logged in and network is connected");
                // Sync starts only while the app is not in the foreground; for example, a network
                // returning while the user is on a screen triggers nothing.
                boolean isAppInBackground = Utility.isAppInBackground(getApplicationContext());
                if (isAppInBackground) {
                    Log.i("SwarajSelvitiaApp", "App is in background, triggering offline sync");
                    try {

                        // On Android 12 and later WorkManager runs the sync, since apps generally
                        // may not start foreground services from the background there. Android 8
                        // to 11 need startForegroundService, and older releases accept a plain
                        // startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            Log.d("SwarajSelvitiaApp", "Enqueuing WorkManager sync task");
                            OneTimeWorkRequest syncWorkRequest = new OneTimeWorkRequest.Builder(SyncOfflineDataWorker.class)
                                    .addTag("SYNC_OFFLINE_WORKER_TAG")
                                    .build();
                            // Each event enqueues a new one-time request with no unique name, so
                            // repeated connectivity changes can queue several sync runs.
                            WorkManager.getInstance(getApplicationContext()).enqueue(syncWorkRequest);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Log.d("SwarajSelvitiaApp", "Starting foreground SyncOfflineDataService");
                            ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), SyncOfflineDataService.class));
                        } else {
                            Log.d("SwarajSelvitiaApp", "Starting background SyncOfflineDataService");
                            startService(new Intent(getApplicationContext(), SyncOfflineDataService.class));
                        }
                        Log.i("SwarajSelvitiaApp", "Offline sync triggered successfully");
                    } catch (Exception e) {
                        // Scheduling failures are logged and swallowed, so a later connectivity
                        // event can try again.
                        Log.e("SwarajSelvitiaApp", "Exception while triggering offline sync", e);
                    }
                } else {
                    Log.i("SwarajSelvitiaApp", "App is not in background, sync not triggered");
                }
            } else {
                Log.i("SwarajSelvitiaApp", "Network not connected or user not logged in, sync not triggered");
            }
        } else {
            Log.i("SwarajSelvitiaApp", "Network not connected or user not logged in, sync not triggered");
        }
    }

    /**
     * Checks if the device is currently connected to the network.
     * Logs connection state and errors for debugging.
     */
    private boolean isNetworkConnected(Context context) {
        // Returns false rather than throwing when the service is missing, when no network is
        // active, or when any call throws.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.e("SwarajSelvitiaApp", "ConnectivityManager is null in isNetworkConnected");
            return false;
        }
        try {
            // From Android 6 the active network's transports decide: a Wi-Fi, cellular or Ethernet
            // transport counts as connected, and null capabilities count as not connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network == null) {
                    Log.d("SwarajSelvitiaApp", "No active network");
                    return false;
                }
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                boolean connected = capabilities != null && (
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                Log.d("SwarajSelvitiaApp", "NetworkCapabilities connected: " + connected);
                return connected;
            } else {
                // Before Android 6 the older NetworkInfo is used, and a network that is still
                // connecting already counts as connected.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                Log.d("SwarajSelvitiaApp", "NetworkInfo connected: " + connected);
                return connected;
            }
        } catch (Exception e) {
            Log.e("SwarajSelvitiaApp", "Exception in isNetworkConnected", e);
            return false;
        }
    }

    /**
     * Stores this object in the static field that getInstance reads.
     */
    protected void setInstance() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SwarajSelvitiaApp", "Application onCreate called");
        // Initialize Firebase
        FirebaseApp.initializeApp(this);
        // Set before the listeners are registered, so getInstance is non-null by the time any
        // connectivity event arrives.
        setInstance();
        // Register network callback or legacy receiver for connectivity changes
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (cm != null) {
                // registerDefaultNetworkCallback needs Android 7, so older releases fall back to
                // the CONNECTIVITY_ACTION broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Log.d("SwarajSelvitiaApp", "Registering NetworkCallback for network monitoring");
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            Log.i("SwarajSelvitiaApp", "Network available (NetworkCallback)");
                            handleNetworkChange();
                        }
                        @Override
                        public void onLost(Network network) {
                            Log.i("SwarajSelvitiaApp", "Network lost (NetworkCallback)");
                            handleNetworkChange();
                        }
                    };
                    // Tracks the system default network; the callback is kept in a field so
                    // onTerminate can unregister the same object.
                    cm.registerDefaultNetworkCallback(networkCallback);
                } else {
                    Log.d("SwarajSelvitiaApp", "Registering legacy BroadcastReceiver for network monitoring");
                    legacyReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Log.i("SwarajSelvitiaApp", "Network change detected (BroadcastReceiver)");
                            handleNetworkChange();
                        }
                    };
                    registerReceiver(legacyReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            } else {
                Log.e("SwarajSelvitiaApp", "ConnectivityManager is null in onCreate");
            }
        } catch (Exception e) {
            // Registration errors are only logged, and the app then runs without
            // connectivity-triggered sync.
            Log.e("SwarajSelvitiaApp", "Exception during network monitoring registration", e);
        }
    }

    @Override
    public void onTerminate() {
        Log.d("SwarajSelvitiaApp", "Application onTerminate called");
        // Unregister network callback or legacy receiver
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Each listener is removed only if onCreate stored it, so a skipped or failed
            // registration is never unregistered.
            if (cm != null && networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d("SwarajSelvitiaApp", "Unregistering NetworkCallback");
                cm.unregisterNetworkCallback(networkCallback);
            }
            if (legacyReceiver != null) {
                Log.d("SwarajSelvitiaApp", "Unregistering legacy BroadcastReceiver");
                unregisterReceiver(legacyReceiver);
            }
        } catch (Exception e) {
            Log.e("SwarajSelvitiaApp", "Exception during network monitoring unregistration", e);
        }
        // The superclass call comes after unregistering and still runs when unregistering throws,
        // because that exception is caught above.
        super.onTerminate();
    }
}

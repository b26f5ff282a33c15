/*
 * Reports whether the device has an active network. It uses the capabilities API on Android M and
 * later and the older NetworkInfo API before that, and any failure counts as offline.
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public abstract class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork == null) {
                    return false;
                }
                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                if (caps == null) {
                    return false;
                }
                // Only a cellular, Wi-Fi or Ethernet transport counts. This checks the link type,
                // not whether the internet can actually be reached.
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) 
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            } else {
                // Fallback for older devices (before Android M)
                @SuppressWarnings("deprecation")
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // On this path, a network that is still connecting also returns true.
                return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            }
        } catch (Exception e) {
            // For example, a null context throws at getSystemService and ends up here, returning
            // false.
            Log.e("NetworkDetector", "Error checking network availability", e);
            return false;
        }
    }
}

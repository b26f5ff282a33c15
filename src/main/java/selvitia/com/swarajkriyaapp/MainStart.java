/*
 * Launch activity that routes the user by the stored session flag: a value of exactly "yes" opens
 * the main screen, and anything else opens login without a transition animation. Alongside this it
 * initialises Firebase and requests a messaging registration token, but navigation and finish do
 * not wait for that request to complete.
 */
package selvitia.com.swarajkriyaapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import selvitia.com.swarajkriyaapp.ui.LoginActivity;
import selvitia.com.swarajkriyaapp.ui.MainActivity;

import app.support.TrackingPrefs;

import util.AppLog;

public class MainStart extends AppCompatActivity {

    private static final String logTag = MainStart.class.getName();
    private String deviceToken="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sessionTracking = new TrackingPrefs(this).getSessionLogin();

        FirebaseApp.initializeApp(this);
        // The token arrives asynchronously; on failure only a warning is logged and the field
        // keeps its initial value.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            AppLog.warn(logTag, "Fetching FCM registration token failed " + task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        deviceToken = task.getResult();
                        AppLog.debug("Device Token Id", "MainStart " + deviceToken);
                    }
                });
        AppLog.debug("SESSIONTARCKING", "MainStart " + sessionTracking);
        Intent intent = null;

        // The comparison is exact and case-sensitive, so "Yes" or "true" still lead to login.
        if (sessionTracking.equals("yes")) {
            intent = new Intent(this, MainActivity.class);
        } else{
            AppLog.debug("LoginCheck", "MainStart");
            intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivity(intent);
        // Finishing removes this router from the back stack, so Back from the next screen does not
        // return here.
        finish();

    }
}

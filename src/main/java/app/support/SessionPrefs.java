/*
 * Stores the login session in the private "AndroidHivePref" preferences through one shared editor.
 * saveLogin records the credentials and both flags, markAccountInactive clears only the active
 * flag, and logout wipes everything but the email and then opens LoginActivity.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import selvitia.com.swarajkriyaapp.ui.LoginActivity;

public class SessionPrefs {

    private final Context mContext;
    private final SharedPreferences pref;
    private final SharedPreferences.Editor editor;

    public SessionPrefs(Context context) {
        this.mContext = context;
        pref = mContext.getSharedPreferences("AndroidHivePref", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.apply();

    }

    /**
     * Sets both flags true and writes with commit, so a read made right afterwards sees the new
     * values.
     */
    public void saveLogin(String userName, String email, String password) {
        editor.putBoolean("IsLoggedIn", true);
        editor.putBoolean("is_account_active", true);
        editor.putString("name", userName);
        editor.putString("email", email);
        editor.putString("password", password);
        editor.commit();
    }


    public void markAccountInactive() {
        editor.putBoolean("is_account_active", false);
        editor.commit();
    }

    public String getEmail() {
        return pref.getString("email", "");
    }


    public String getPassword() {
        return pref.getString("password", "");
    }

    public boolean isAccountActive() {
        // Defaults to true, so a device that never saved a login counts as active.
        return pref.getBoolean("is_account_active", true);
    }


    public boolean isLoggedIn() {
        return pref.getBoolean("IsLoggedIn", false);
    }

    public void logout() {
        // Clearing all data from Shared Preferences, keeping the email
        String email = pref.getString("email", "");
        editor.clear().apply();
        // retaining the email in the settings
        editor.putString("email", email);
        // The editor resets its clear flag once apply runs, so this commit writes back only the
        // email.
        editor.commit();
        // After logout redirect user to Login Activity
        Intent i = new Intent(mContext, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // mContext can be any Context, and starting an activity from outside an Activity needs the
        // new-task flag set above.
        mContext.startActivity(i);
    }

}

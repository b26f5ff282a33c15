/*
 * Keeps sync and session-tracking values in a private "SESSION_TRACKING" preferences file,
 * separate from the login file. Setters commit synchronously, and getters fall back to false or an
 * empty string when a key was never written.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

public class TrackingPrefs {
  private Context context;
  private SharedPreferences pref;
  private SharedPreferences.Editor editor;

  public TrackingPrefs(Context context) {
    this.context = context;
    pref = context.getSharedPreferences("SESSION_TRACKING", Context.MODE_PRIVATE);
    editor = pref.edit();
    editor.apply();

  }

  public void clearSession() {
    // Removes every key, including both sync flags, and writes asynchronously with apply, unlike
    // the setters.
    editor.clear().apply();

  }

  public boolean isOfflineDataSynced() {
    return pref.getBoolean("isOfflineDataSynced", false);
  }

  public String getSessionLogin() {
    return pref.getString("session_login", "");
  }

  public boolean isSyncEngaged() {
    return pref.getBoolean("syncEngaged", false);
  }

  public String getFullUserName() {
    return pref.getString("fullUserName", "");
  }

  public String getUniqueId() {
    return pref.getString("uniqueId", "");
  }

  public void setOfflineDataSynced(boolean isOfflineDataSynced) {
    editor.putBoolean("isOfflineDataSynced", isOfflineDataSynced);
    editor.commit();

  }

  /**
   * Writes the three strings in a single commit, so readers see all of them or none.
   */
  public void saveSession(String sessionLogin, String uniqueId, String password, String fullUserName) {
    editor.putString("session_login", sessionLogin);
    editor.putString("uniqueId", uniqueId);
    editor.putString("fullUserName", fullUserName);

    editor.commit();

  }

  public void setSyncEngaged(boolean syncEngaged) {
    editor.putBoolean("syncEngaged", syncEngaged);
    editor.commit();
  }
}

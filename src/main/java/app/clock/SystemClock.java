/*
 * Provides the current wall-clock time to code that expects the Firebase Installations Clock
 * interface, through one lazily created shared instance.
 */
package app.clock;

import com.google.firebase.installations.time.Clock;

/** A simple wrapper around System.currentTimeMillis() */
public class SystemClock implements Clock {

  private SystemClock() {}

  private static SystemClock instance;

  public static SystemClock getInstance() {
    if (instance == null) {
      instance = new SystemClock();
    }
    return instance;
  }

  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}

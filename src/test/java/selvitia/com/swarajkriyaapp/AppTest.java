/*
 * Base for the Robolectric tests. Every test gets a fresh Application, a new stub server whose
 * base URL is published in the app.server system property, and no leftover database or image
 * loader from the test before. Its static block fixes Retrofit's platform once per VM. The helpers
 * log a stub user in, register the app's process with the shadow ActivityManager, and pump the
 * main looper while other threads finish their work.
 */
package selvitia.com.swarajkriyaapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.support.SessionPrefs;
import app.support.TrackingPrefs;
import stub.StubServer;

/** Runs each test with the app's Application and a fresh stub server that the app is pointed at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        // Retrofit picks its Android platform (callbacks on the main looper, as on a device) only
        // when the VM says it is Dalvik: the host's part, for Retrofit alone.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Initialising the class here, while the property reads Dalvik, makes Retrofit's
            // static platform choice now; the finally restores the real VM name for everything
            // else.
            Class.forName("retrofit2.Platform", true, AppTest.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    protected StubServer server;

    @Before
    public void startServer() throws ReflectiveOperationException {
        // Each test has a new Application and data folder: drop the database the last one opened.
        java.lang.reflect.Field db = app.offline.storage.OfflineDatabase.class.getDeclaredField("instance");
        // getDeclaredField throws if the field is renamed, so every test would then fail in setup.
        db.setAccessible(true);
        db.set(null, null);
        // Drop too the image loader the last one set up, with any loads it still had queued.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        server = StubServer.start(0);
        System.setProperty("app.server", server.baseUrl());
    }

    @After
    public void stopServer() {
        // Cleared before stopping so that no later test inherits this server's address.
        System.clearProperty("app.server");
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the session a successful login leaves (stub user 1001). */
    protected static void logIn() {
        new TrackingPrefs(context()).saveSession("yes", "1001", "pass1", "Asha Rao");
        new SessionPrefs(context()).saveLogin("Asha Rao", "1001", "pass1");
    }

    /** The app's process as the system lists it, in the foreground until a test says otherwise. */
    protected static ActivityManager.RunningAppProcessInfo appProcess() {
        String name = context().getPackageName();
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(name, 1, new String[]{name});
        shadowOf(context().getSystemService(ActivityManager.class)).setProcesses(List.of(app));
        return app;
    }

    /** Runs the main looper until the work the app hands to other threads has come back to it. */
    protected static void idleUntil(java.util.function.BooleanSupplier done) {
        // Gives up after ten seconds without failing; the caller's next assertion then reports
        // what never arrived.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                // The pause lets worker threads run between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last pass runs whatever the final completion posted.
        ShadowLooper.idleMainLooper();
    }
}

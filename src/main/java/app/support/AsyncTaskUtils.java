/*
 * Runs AsyncTasks on the shared THREAD_POOL_EXECUTOR so they can run in parallel. execute passes a
 * null params array, so doInBackground then receives null.
 */
package app.support;

import android.os.AsyncTask;

public abstract class AsyncTaskUtils {

    public static void execute(AsyncTask asyncTask) {
        executeOnPool(asyncTask, null);
    }

    public static void executeOnPool(AsyncTask asyncTask, Object... params) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}

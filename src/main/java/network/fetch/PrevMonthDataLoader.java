/*
 * Fetches the previous month's data for an existing installer, using a single-thread executor
 * instead of AsyncTask. start fires onStart and queues loadAndPost. loadAndPost captures the reply
 * or the ApiException and posts deliverResult to the main looper, where either onError, or
 * onFinish then onResult, is called.
 */
package network.fetch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import selvitia.com.swarajkriyaapp.interfaces.AsyncTaskCompleteListener;

import app.network.DataRequestClient;
import util.AppLog;
import util.ApiException;

/**
 * Runs fetchForExistingInstallerPrevMonth on one background thread and reports to the listener on
 * the main thread.
 */
public class PrevMonthDataLoader {

    private final static String TAG = "PrevMonthDataLoader";
    private final WeakReference<Context> contextRef;
    private final AsyncTaskCompleteListener listener;
    /**
     * Created with the loader, so each instance has its own thread. It is shut down right after
     * the single task is queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public PrevMonthDataLoader(Context context, AsyncTaskCompleteListener listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    // Calls onResult() for a non-empty result, else calls onError()
    private void deliverResult(String result, ApiException error) {

        // result starts as "", so a caught ApiException lands here. onError is skipped when error
        // is null, so an empty reply without an exception reports nothing.
        if (result == null || result.length() <= 0) { // On error
            if (listener != null && error != null) {
                listener.onError(error);
            }

        } else { // On success
            if (listener == null) {
                return;
            }
            // On success, onFinish is always called just before onResult.
            listener.onFinish();
            listener.onResult(result);
        }
    }

    private void loadAndPost() {

        ApiException caught = null;
        String result = "";
        try {
            // contextRef.get() is null once the context has been collected, and that null is
            // passed on as is.
            result = new DataRequestClient(contextRef.get())
                    .fetchForExistingInstallerPrevMonth();
        } catch (ApiException ex) {
            caught = ex;
            AppLog.error(TAG, ex.toString());
        }

        final ApiException error = caught;
        final String finalResult = result;
        // Posting through the main looper makes every listener callback run on the UI thread.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(() -> deliverResult(finalResult, error));
    }

    /**
     * onStart runs on the caller's thread, before the work is queued.
     */
    public void start() {
        if (listener != null)
            listener.onStart();

        executor.execute(this::loadAndPost);
        // After shutdown a second start is rejected with RejectedExecutionException, so each
        // loader runs only once.
        executor.shutdown();
    }
}

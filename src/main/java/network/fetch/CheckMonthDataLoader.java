/*
 * Runs the month-data check off the main thread and hands the reply to an
 * AsyncTaskCompleteListener. start calls onStart and queues loadAndPost on a single-thread
 * executor. loadAndPost posts deliverResult back to the main looper, which calls either onError,
 * or onFinish followed by onResult.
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
 * Runs checkMonthDataExists on one background thread and reports to the listener on the main
 * thread.
 */
public class CheckMonthDataLoader {
    
    private AsyncTaskCompleteListener listener = null;
    private ExecutorService executor = null;
    /**
     * Held weakly so that a queued fetch does not keep the caller's context alive.
     */
    private WeakReference<Context> contextRef = null;
    private final static String TAG = "CheckMonthDataLoader";

    public CheckMonthDataLoader(Context context, AsyncTaskCompleteListener listener) {
        executor = Executors.newSingleThreadExecutor();
        contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    // Calls onResult() for a non-empty result, else calls onError()
    private void deliverResult(String result, ApiException error) {

        // Unlike PrevMonthDataLoader, onError is called even when error is null, as with an empty
        // reply and no exception.
        if (result == null || result.length() <= 0) { // On error
            if (listener != null) {
                listener.onError(error);
            }

        } else { // On success
            if (listener == null) {
                return;
            }
            // On success, onFinish always comes before onResult.
            listener.onFinish();
            listener.onResult(result);
        }
    }

    private void loadAndPost() {

        // contextRef.get() returns null once the context has been collected, and that null is
        // passed on as is.
        DataRequestClient dataRequestClient = new DataRequestClient(contextRef.get());
        // Stays null when the call throws, which sends deliverResult down the error path.
        String result = null;
        ApiException caught = null;
        try {
            result = dataRequestClient.checkMonthDataExists();
        } catch (ApiException ex) {
            caught = ex;
            AppLog.error(TAG, ex.toString());
        }

        final String finalResult = result;
        final ApiException error = caught;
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
        // shutdown lets the queued task finish but rejects later submissions. So start works once
        // per loader, and a second call throws RejectedExecutionException.
        executor.shutdown();
    }
}

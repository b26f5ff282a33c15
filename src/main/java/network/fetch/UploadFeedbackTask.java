/*
 * Uploads one feedback text in the background and reports the outcome to an
 * AsyncTaskCompleteListener. AsyncTask fixes the call order: onStart on the main thread, then the
 * upload on a worker thread that writes its reply into result, then onPostExecute reading result
 * and the returned exception. Success means a non-empty reply and yields onFinish followed by
 * onResult; an exception with an empty reply yields onError alone.
 */
package network.fetch;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import selvitia.com.swarajkriyaapp.interfaces.AsyncTaskCompleteListener;

import app.network.DataRequestClient;
import util.AppLog;
import util.ApiException;

/**
 * Sends feedbackText through uploadFeedback. The result type is the caught ApiException, or null on
 * success.
 */
public class UploadFeedbackTask extends AsyncTask<Void, Void, ApiException> {
    private AsyncTaskCompleteListener listener = null;
    private String result = "";
    private WeakReference<Context> contextRef = null;
    /**
     * Set once in the constructor and passed unchanged to uploadFeedback; the task does not check
     * it for null or empty.
     */
    private String feedbackText;
    private final static String TAG = "UploadFeedbackTask";

    public UploadFeedbackTask(Context context, AsyncTaskCompleteListener listener, String feedbackText) {
        contextRef = new WeakReference<Context>(context);
        this.listener  = listener;
        this.feedbackText = feedbackText;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onStart();
    }

    @Override
    protected ApiException doInBackground(Void... voids) {
        DataRequestClient dataRequestClient = new DataRequestClient(contextRef.get());
        try {
            result = dataRequestClient.uploadFeedback(feedbackText);
            return null;
        } catch (ApiException ex) {
            AppLog.error(TAG, ex.toString());
            return ex;
        }
    }

    @Override
    protected void onPostExecute(ApiException error) {
        // A null or empty reply counts as failure; onError only fires when an exception was
        // caught.
        if (result == null || result.length() <= 0) {
            if (listener != null && error != null) {
                listener.onError(error);
            }
        } else {
            // Only reached with a non-empty reply; with no listener there is nothing to tell.
            if (listener == null) {
                return;
            }
            listener.onFinish();
            listener.onResult(result);
        }
        // Drops the listener so the finished task no longer holds it.
        listener = null;
    }
}

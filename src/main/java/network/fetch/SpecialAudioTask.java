/*
 * Fetches the special audio list in the background and delivers it on the main thread through an
 * AsyncTaskCompleteListener. Unlike the sibling tasks, success means only that no exception was
 * caught, so the reply reaches onResult even when it is empty.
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
 * The result type is the caught ApiException, or null on success; the fetchSpecialAudio reply is
 * kept in result.
 */
public class SpecialAudioTask extends AsyncTask<Void, Void, ApiException> {

    /**
     * Cleared at the end of onPostExecute.
     */
    private AsyncTaskCompleteListener listener = null;
    /**
     * Starts as "" so a failed fetch reads as empty in onPostExecute.
     */
    private String result = "";
    private WeakReference<Context> contextRef = null;
    private final static String TAG = "SpecialAudioTask";

    public SpecialAudioTask(Context context, AsyncTaskCompleteListener listener) {
        contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected ApiException doInBackground(Void... voids) {
        // A context that has been collected is passed through as null.
        DataRequestClient dataRequestClient = new DataRequestClient(contextRef.get());
        try {
            result = dataRequestClient.fetchSpecialAudio();
            return null;
        } catch (ApiException ex) {
            AppLog.error(TAG, ex.toString());
            return ex;
        }
    }

    @Override
    protected void onPostExecute(ApiException error) {
        // Only a caught exception counts as failure; an empty reply (no special audio yet) goes
        // to onResult.
        if (error != null) {
            if (listener != null && error != null) {
                listener.onError(error);
            }
        } else {
            if (listener == null) {
                return;
            }
            // A null reply with no exception is passed to onResult as null, so onResult must
            // accept an empty or null string.
            listener.onFinish();
            listener.onResult(result);
        }
        // Drops the listener so the finished task no longer holds it.
        listener = null;
    }
}

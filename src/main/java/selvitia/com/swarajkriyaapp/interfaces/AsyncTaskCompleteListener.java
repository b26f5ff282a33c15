/*
 * Generic callback for asynchronous work, receiving start, typed result, ApiException error and
 * finish notifications.
 */
package selvitia.com.swarajkriyaapp.interfaces;

import util.ApiException;

public interface AsyncTaskCompleteListener<T> {
    void onError(ApiException apiException);

    void onFinish();

    void onResult(T result);

    void onStart();
}

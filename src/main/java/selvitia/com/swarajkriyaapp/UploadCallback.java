package selvitia.com.swarajkriyaapp;

/**
 * Reports whether an upload succeeded or failed, carrying no details about either outcome.
 */
public interface UploadCallback {
    void onUploadSuccess();
    void onUploadFailure();
}

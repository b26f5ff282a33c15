/*
 * Sends form-encoded POST requests to fixed backend endpoints and returns each raw response body
 * as a string. Each public method fills a parameter map, usually with the unique id from
 * TrackingPrefs. It then passes that map to executeRequest, together with a URL built as
 * ServerConfig.url(base) plus an endpoint path and a RequestType. executeRequest encodes the map
 * with buildQueryString, writes it as the body and reads the reply. It turns every I/O failure
 * into an ApiException that carries a localized message and a short tag.
 */
package app.network;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import selvitia.com.swarajkriyaapp.Utility;

import app.support.StringIds;
import app.support.TrackingPrefs;
import util.AppLog;
import util.ApiException;

public class DataRequestClient {

    /**
     * Used only to look up localized error strings when a request fails.
     */
    private final Context context;
    /**
     * Supplies the unique id that most requests send; this client creates its own TrackingPrefs in
     * the constructor.
     */
    private final TrackingPrefs preferences;

    public DataRequestClient(Context context) {
        this.context = context;
        preferences = new TrackingPrefs(context);
    }

    /**
     * Returns the response body.
     */
    private String executeRequest(Map<String, String> parameters, String url, RequestType requestType
    ) throws ApiException {
        String result;
        // Declared outside the try so the finally block can disconnect whatever was opened; it
        // stays null if parsing the URL fails, and disconnect is then skipped.
        HttpURLConnection connection = null;
        try {
            // Create connection
            URL u = new URL(url);
            // Logs the whole parameter map, values included, before any connection is made.
            AppLog.log("DataRequest", parameters.toString());

            connection = (HttpURLConnection) u.openConnection();
            // Both limits are 40000 ms, that is 40 seconds for connecting and another 40 seconds
            // for each read.
            connection.setConnectTimeout(40000);
            connection.setReadTimeout(40000);
            connection.setRequestMethod("POST");
            // Must be set before getOutputStream, or the connection refuses to provide a request
            // body stream.
            connection.setDoOutput(true);
            connection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.connect();

            // Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, which loses nothing here
            // because URLEncoder output is plain ASCII.
            wr.writeBytes(buildQueryString(parameters));
            wr.flush();
            wr.close();

            // Get Response
            int responseCode = connection.getResponseCode();
            // A status from 200 to 399 is read from the input stream and any other status from the
            // error stream. For example, a 500 reply's body is returned as an ordinary result and
            // not thrown.
            result =
                    Utility.readStream(
                            (responseCode >= 200 && responseCode < 400)
                                    ? connection.getInputStream() : connection.getErrorStream());

            AppLog.log("DataResponse", url + "      " + result);
        } catch (ConnectException e) {
            throw new ApiException(context.getResources().getString(StringIds.connectionError),
                    "Connection Error");
        } catch (MalformedURLException e) {
            throw new ApiException(context.getResources().getString(StringIds.malformedUrlError),
                    "MalformedURLException");
        } catch (ProtocolException e) {
            throw new ApiException(context.getResources().getString(StringIds.connectionError),
                    "ProtocolException");
        } catch (IOException e) {
            // Chooses the tag by message text. Any message containing "time", such as "connect
            // timed out", is tagged TimeoutException. A null message skips both checks and ends at
            // the generic IOException case.
            if (e.getMessage() != null && e.getMessage().contains("time")) {
                throw new ApiException(context.getResources().getString(StringIds.connectionError),
                        "TimeoutException");
            }
            // A failed host-name lookup gets the same connection-error text and TimeoutException
            // tag as a timeout.
            if (e.getMessage() != null && e.getMessage().contains("address associated with hostname")) {
                throw new ApiException(context.getResources().getString(StringIds.connectionError),
                        "TimeoutException");
            }
            throw new ApiException(context.getResources().getString(StringIds.ioError),
                    "IOException");
        } finally {
            // Runs after a successful read and after every ApiException thrown above, so the
            // connection is released on both paths.
            if (connection != null) {
                connection.disconnect();
            }
        }

        new APIResponse();
        switch(requestType) {
            case SESSION_DETAILS:
                break;
            case SPECIAL_AUDIO:
                break;
            case TARGET_ACHIEVED:
                break;
            case CHECK_MONTH_DATA_EXISTS:
                break;
            case FETCH_FOR_EXISTING_INSTALLER:
                break;
            case FETCH_FOR_EXISTING_INSTALLER_PREV_MONTH:
                break;
            case FETCH_WEEKLY_DATA:
                break;
            case UPLOAD_OFFLINE_DATA:
                break;
            case UPLOAD_OFFLINE_DATA_BG:
                break;
            case UPLOAD_OFFLINE_DATA_SUBMIT_LOGS:
                break;
            case UPLOAD_FEEDBACK:
                break;
            case UPLOAD_INTERRUPTION:
                break;
        }
        return result;
    }

    /**
     * Joins URL-encoded key=value pairs with "&" using UTF-8. For example, {uniqueId: "a b"}
     * becomes "uniqueId=a+b". An empty map gives an empty body. Pair order follows HashMap
     * iteration, not insertion order.
     */
    private String buildQueryString(Map<String, String> parameters)
            throws UnsupportedEncodingException {
        StringBuilder encodeBuilder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // The flag puts "&" only between pairs, never before the first one.
            if (first)
                first = false;
            else
                encodeBuilder.append("&");
            // A null key or value makes URLEncoder throw NullPointerException, which no catch
            // clause in executeRequest turns into an ApiException.
            encodeBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            encodeBuilder.append("=");
            encodeBuilder.append(
                    URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return encodeBuilder.toString();
    }

    /**
     * Asks whether the user has records for the previous month; the server replies "exists" when
     * it does.
     */
    public String checkMonthDataExists() throws ApiException {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("uniqueId", preferences.getUniqueId());
        // This endpoint uses a different base address than every other method in this class;
        // ServerConfig.url receives the base and the path is appended to its result.
        return executeRequest(parameters, ServerConfig.url("https://app.example/api/")
                        + "kavita1/check_existence_prev_month.php",
                RequestType.CHECK_MONTH_DATA_EXISTS);
    }

    public String fetchForExistingInstaller() throws ApiException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("uniqueId", preferences.getUniqueId());
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "fetch_all_data_for_existing_installer.php",
                RequestType.FETCH_FOR_EXISTING_INSTALLER);
    }

    /**
     * Same request as fetchForExistingInstaller, with the previous-month path.
     */
    public String fetchForExistingInstallerPrevMonth() throws ApiException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("uniqueId", preferences.getUniqueId());
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "fetch_all_data_for_existing_installer_prev_month.php",
                RequestType.FETCH_FOR_EXISTING_INSTALLER_PREV_MONTH);
    }

    /**
     * Same request again, with the weekly path.
     */
    public String fetchWeeklyData() throws ApiException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("uniqueId", preferences.getUniqueId());
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "fetch_all_data_for_existing_installer_weekly.php",
                RequestType.FETCH_WEEKLY_DATA);
    }

    public String fetchSessionDetails() throws ApiException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("uniqueId", preferences.getUniqueId());
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "fetch_session_details_from_user_login_v2.php",
                RequestType.SESSION_DETAILS);
    }

    /**
     * Sends an empty parameter map, so the request body is an empty string and no unique id is
     * sent.
     */
    public String fetchSpecialAudio() throws ApiException {
        Map<String, String> parameters = new HashMap<>();
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "special_meditation_v2.php",
                RequestType.SPECIAL_AUDIO);
    }

    public String fetchTargetAchieved() throws ApiException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("uniqueId", preferences.getUniqueId());
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "week.php",
                RequestType.TARGET_ACHIEVED);
    }

    /**
     * The feedback text goes in the "message" field next to the unique id; a null text fails
     * during encoding.
     */
    public String uploadFeedback(String feedbackText) throws ApiException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("uniqueId", preferences.getUniqueId());
        parameters.put("message", feedbackText);
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "submit_feedback.php",
                RequestType.UPLOAD_FEEDBACK);
    }

    /**
     * The interruption payload goes in the "interruption" field next to the unique id.
     */
    public String uploadInterruption(String data) throws ApiException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("uniqueId", preferences.getUniqueId());
        parameters.put("interruption", data);
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "upload_interruption.php",
                RequestType.UPLOAD_INTERRUPTION);
    }

    /**
     * Sends only the given JSON under "jsonString", without the unique id; the Bg and SubmitLogs
     * variants below post to the same path with the same field and differ only in log text and
     * RequestType.
     */
    public String uploadOfflineData(String jsonString) throws ApiException {
        AppLog.log("DataRequest", "UploadOfflineData");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("jsonString", jsonString);
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "upload_offline_data_new.php",
                RequestType.UPLOAD_OFFLINE_DATA);
    }

    public String uploadOfflineDataBg(String jsonString) throws ApiException {
        AppLog.log("DataRequest", "UploadOfflineDataBG");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("jsonString", jsonString);
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "upload_offline_data_new.php",
                RequestType.UPLOAD_OFFLINE_DATA_BG);
    }

    public String uploadOfflineDataSubmitLogs(String jsonString) throws ApiException {
        AppLog.log("DataRequest", "UploadOfflineDataSubmitLogs");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("jsonString", jsonString);
        return executeRequest(parameters, ServerConfig.url("https://backend.example/api/")
                        + "upload_offline_data_new.php",
                RequestType.UPLOAD_OFFLINE_DATA_SUBMIT_LOGS);
    }

    /**
     * Package-private; each public method passes exactly one of these constants to executeRequest.
     */
    enum RequestType {
        FETCH_FOR_EXISTING_INSTALLER_PREV_MONTH, FETCH_FOR_EXISTING_INSTALLER,
        UPLOAD_OFFLINE_DATA, UPLOAD_OFFLINE_DATA_BG, UPLOAD_OFFLINE_DATA_SUBMIT_LOGS,
        CHECK_MONTH_DATA_EXISTS, TARGET_ACHIEVED, SESSION_DETAILS, SPECIAL_AUDIO,
        UPLOAD_INTERRUPTION, UPLOAD_FEEDBACK, FETCH_WEEKLY_DATA
    }
}

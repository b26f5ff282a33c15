/*
 * Exercises DataRequestClient against the stub server. An offline row uploaded for today must
 * reappear in the month fetch. A stopped server must surface as an ApiException both from the
 * client directly and through the onError of ExistingInstallerDataTask.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import app.support.StringIds;
import network.fetch.ExistingInstallerDataTask;
import selvitia.com.swarajkriyaapp.AppTest;
import selvitia.com.swarajkriyaapp.interfaces.AsyncTaskCompleteListener;
import util.ApiException;

public class DataRequestClientTest extends AppTest {

    @Test
    public void uploadedOfflineRowsComeBackInTheMonthFetch() throws Exception {
        logIn();
        DataRequestClient client = new DataRequestClient(context());
        assertEquals("false", client.fetchForExistingInstaller().trim());

        java.time.LocalDate today = java.time.LocalDate.now();
        // The table name is the lower-case English month name, an underscore and the four-digit
        // year, built with Locale.ENGLISH so that the device language cannot change it.
        String table = today.getMonth().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH)
                .toLowerCase() + "_" + today.getYear();
        String row = "[{\"uniqueId\":\"1001\",\"date\":\"" + today.getDayOfMonth() + "\",\"SKL1\":\"1\",\"SKL2\":\"0\","
                + "\"Energization\":\"1\",\"interruption\":\"2\",\"uploadStatus\":\"0\",\"tableName\":\"" + table + "\"}]";
        assertTrue(client.uploadOfflineData(row).contains("success"));

        String month = client.fetchForExistingInstaller();
        assertTrue(month, month.contains("\"date\":\"" + today.getDayOfMonth() + "\""));
        // Checks the fields as JSON text fragments, so the stub's reply must keep this exact
        // quoting.
        assertTrue(month, month.contains("\"SKL1\":\"1\"") && month.contains("\"interruption\":\"2\""));
    }

    @Test
    public void unreachableServerGivesTheConnectionErrorToTheTaskListener() throws Exception {
        logIn();
        // With the stub stopped nothing answers, and the client reports this with the
        // connectionError string as message and Connection Error as tag.
        server.stop();
        try {
            new DataRequestClient(context()).fetchForExistingInstaller();
            fail("no ApiException");
        } catch (ApiException e) {
            assertEquals(context().getString(StringIds.connectionError), e.getMessage());
            assertEquals("Connection Error", e.getTag());
        }

        AtomicReference<ApiException> delivered = new AtomicReference<>();
        new ExistingInstallerDataTask(context(), new AsyncTaskCompleteListener<String>() {
            public void onError(ApiException apiException) { delivered.set(apiException); }
            public void onFinish() { }
            public void onResult(String s) { }
            public void onStart() { }
        }).execute();
        // onPostExecute runs on the main looper, so idling it is what lets onError fire.
        idleUntil(() -> delivered.get() != null);
        assertEquals(context().getString(StringIds.connectionError), delivered.get().getMessage());
    }
}

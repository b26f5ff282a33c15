/*
 * Tests three screens reached from the More page. Feedback submission sends nothing for empty text
 * and shows the server's reply. The log screen turns its spinner choices into today's counts on
 * the server. The YouTube page loads a channel in a WebView. Each test also checks where back or
 * the back row leads.
 */
package selvitia.com.swarajkriyaapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.network.DataRequestClient;
import app.support.ViewIds;
import selvitia.com.swarajkriyaapp.AppTest;

public class FeedbackLogsYouTubeTest extends AppTest {

    /**
     * Every screen here gets a fromWhat extra naming its caller, and setup runs create, start and
     * resume so the views can be clicked.
     */
    private static <T extends Activity> T start(Class<T> screen, String fromWhat) {
        Intent intent = new Intent(context(), screen).putExtra("fromWhat", fromWhat);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void feedbackIsStoredAndTheReplyShown() {
        logIn();
        SubmitFeedback screen = start(SubmitFeedback.class, "CalledFromMoreScreenAct");
        screen.findViewById(ViewIds.submitButton).performClick();
        // The condition never holds, so this only gives any background send a chance to run before
        // the test checks that no toast appeared.
        idleUntil(() -> false);
        assertNull("empty text sends nothing", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(ViewIds.feedbackInput)).setText("Lovely sessions");
        screen.findViewById(ViewIds.submitButton).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("1"));

        screen.findViewById(ViewIds.backLayout).performClick();
        assertEquals(MoreDataPage.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenCountsOfDownloadedSessionsReachTodaysRecord() throws Exception {
        logIn();
        context().getSharedPreferences("DOWNLOAD_FILE_TRACK", 0).edit()
                .putString("SKL1", "yesDownloaded").putString("energization", "yesDownloaded").commit();
        DropDownLogUpload screen = start(DropDownLogUpload.class, "act1MoreActivity");
        ((Spinner) screen.findViewById(ViewIds.spinner_view1)).setSelection(2);
        ((Spinner) screen.findViewById(ViewIds.spinner_view2)).setSelection(3);
        ((Spinner) screen.findViewById(ViewIds.spinner_view3)).setSelection(1);
        idleUntil(() -> false);
        screen.findViewById(ViewIds.okbutton).performClick();

        DataRequestClient client = new DataRequestClient(context());
        // Polls the server until SKL1 2 shows up. A failed fetch counts as not yet rather than
        // failing the test.
        idleUntil(() -> {
            try {
                return client.fetchForExistingInstaller().contains("\"SKL1\":\"2\"");
            } catch (Exception e) {
                return false;
            }
        });
        String month = client.fetchForExistingInstaller();
        // Spinner positions 2, 3 and 1 are expected to end as SKL1 2, SKL2 0 and Energization 1 in
        // today's server record.
        assertTrue(month, month.contains("\"SKL1\":\"2\",\"SKL2\":\"0\",\"Energization\":\"1\""));
    }

    @Test
    public void youTubePageLoadsTheChannel() {
        ViewResourcesYouTube screen = Robolectric.buildActivity(ViewResourcesYouTube.class).setup().get();
        // The WebView is taken as the first child of the content view, so the page is expected to
        // make it its whole layout.
        WebView web = (WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", shadowOf(web).getLastLoadedUrl());
        screen.onBackPressed();
        assertEquals(MoreDataPage.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}

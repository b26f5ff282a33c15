/*
 * Robolectric tests that open each review screen (monthly weeks, the month picker, this month,
 * last month and the yearly cards) and check what it shows for data seeded in one of three ways. A
 * test either uploads day rows to the stub through DataRequestClient, inserts rows into the local
 * tables with DatabaseHelper, or starts a one-off HttpServer through replyWith that answers every
 * request with a fixed body. Each test logs in first, builds the screen, then waits with idleUntil
 * until the screen's asynchronous fetch has filled its views. The rows helper lays out a
 * RecyclerView by hand so that its row views exist to be read, and stopFixed shuts down any fixed
 * server after each test.
 */
package selvitia.com.swarajkriyaapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.network.DataRequestClient;
import app.offline.storage.DatabaseHelper;
import app.support.AppColors;
import app.support.StringIds;
import app.support.ViewIds;
import selvitia.com.swarajkriyaapp.AppTest;

public class ReviewScreensTest extends AppTest {

    /**
     * Computed once when the class loads, so every test and helper works from the same day and
     * month.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * The first day of the previous month: a day in March gives the first of February of the same
     * year, while a day in January gives the first of December of the year before, which the
     * last-month test handles with assumeTrue.
     */
    private static final LocalDate LAST_MONTH = TODAY.withDayOfMonth(1).minusMonths(1);
    /**
     * Set only by replyWith and stays null in tests that use the shared stub; stopFixed checks for
     * null before stopping it.
     */
    private HttpServer fixed;

    @Test
    public void monthlyReviewFromMoreListsThisMonthsWeeks() throws Exception {
        logIn();
        // The arguments are SKL1, SKL2, Energization and interruption, so today's week is expected
        // to read 3 Times, matching 1+1+1.
        upload(TODAY, 1, 1, 1, 0);
        // Going through More checks that the More entry starts this screen, and the screen gets
        // the exact intent that More built.
        ReviewMonthlyUpdatedUiActivity review = fromMore(ReviewMonthlyUpdatedUiActivity.class, ViewIds.monthlyReviewLayout);
        RecyclerView weeks = review.findViewById(ViewIds.WEEKS_LIST);
        // The adapter is only set once the fetch returns, so reading rows any earlier would find
        // none.
        idleUntil(() -> weeks.getAdapter() != null);

        assertEquals(monthName(TODAY).toUpperCase(), text(review, ViewIds.MONTH_TITLE));
        // weekOf picks the row whose date range holds today's day of the month.
        assertEquals("3 Times", weekOf(weeks, TODAY.getDayOfMonth()));
        assertBackToMore(review);
    }

    @Test
    public void reviewUpdateSelectsThisMonthAndRefetchesTheTappedOne() throws Exception {
        logIn();
        // Day 5 of the year is always January 5, so tapping January later must show this upload,
        // as 1+1 = 2 Times.
        upload(TODAY.withDayOfYear(5), 1, 1, 0, 0);
        ReviewUpdateUiActivity review = fromMore(ReviewUpdateUiActivity.class, ViewIds.reviewUpdateLayout);
        RecyclerView months = review.findViewById(ViewIds.monthsRecycler);
        RecyclerView weeks = review.findViewById(ViewIds.weeksRecycler);
        idleUntil(() -> months.getAdapter() != null && weeks.getAdapter() != null);

        List<TextView> cells = rows(months, ViewIds.MONTH_LABEL);
        // There is one month cell for each month of the year so far, January through the current
        // one; in April, for example, that is 4 cells.
        assertEquals(TODAY.getMonthValue(), cells.size());
        assertEquals("Jan", cells.get(0).getText().toString());
        int selected = review.getColor(AppColors.SELECTED_MONTH_COLOR);
        // Month values start at 1, so the current month's cell is at index month minus 1.
        assertEquals(selected, cells.get(TODAY.getMonthValue() - 1).getCurrentTextColor());
        assertEquals(monthName(TODAY).toUpperCase(), text(review, ViewIds.monthTitle));
        List<TextView> ranges = rows(weeks, ViewIds.weekDate);
        // The last week's range must end at the month's length: "-30 )" for a 30-day month and
        // "-31 )" for a 31-day month.
        assertTrue(ranges.get(ranges.size() - 1).getText().toString().endsWith("-" + TODAY.lengthOfMonth() + " )"));

        // Keeping the old adapter lets the wait below notice when the refetch for January replaces
        // it.
        RecyclerView.Adapter before = weeks.getAdapter();
        ((View) cells.get(0).getParent()).performClick();
        // The title changes right away, before the January refetch has finished.
        assertEquals("JANUARY", text(review, ViewIds.monthTitle));
        idleUntil(() -> weeks.getAdapter() != before);
        assertEquals("2 Times", weekOf(weeks, 5));
        // After the tap, the January cell carries the selected colour. When today is in January,
        // this is the same cell that was checked before.
        assertEquals(selected, rows(months, ViewIds.MONTH_LABEL).get(0).getCurrentTextColor());
        assertBackToMore(review);
    }

    @Test
    public void thisMonthOnlineFromTheServerAndSendsTheLeaderMessage() throws Exception {
        logIn();
        // SKL1 is 2 and SKL2 is 0, so the SKL view below reads 2 Times, with Energization at 1 and
        // interruption at 3.
        upload(TODAY, 2, 0, 1, 3);
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        // Both views read "Times" only once the server reply has been applied, so the wait covers
        // the whole fetch.
        idleUntil(() -> text(review, ViewIds.INTERRUPTION_VIEW).endsWith("Times")
                && text(review, ViewIds.SKL_VIEW).endsWith("Times"));
        assertEquals("2 Times", text(review, ViewIds.SKL_VIEW));
        assertEquals("1 Times", text(review, ViewIds.ENERGIZATION_VIEW));
        assertEquals("3 Times", text(review, ViewIds.INTERRUPTION_VIEW));

        ((EditText) review.findViewById(ViewIds.MESSAGE_INPUT)).setText("Practised daily");
        review.findViewById(ViewIds.SEND_BUTTON).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Whatever the send does is reported in a toast. The count in brackets is whatever the
        // stub returns for this one message.
        assertEquals("Message sent to your leader (1 stored)", ShadowToast.getTextOfLatestToast());
        // A successful send empties the message box.
        assertEquals("", text(review, ViewIds.MESSAGE_INPUT));

        review.findViewById(ViewIds.MORE_LAYOUT).performClick();
        assertEquals(MoreDataPage.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thisMonthOfflineFromTheLocalTablesAndTheSendAlerts() {
        logIn();
        // The network is switched off before the screen is built, so it reads the local tables
        // instead of the server.
        goOffline();
        DatabaseHelper db = new DatabaseHelper();
        // By the expectations below, the fourth argument (4) fills SKL, the sixth (2) fills
        // Energization and the seventh (5) fills Interruption. The fifth argument (1) is not added
        // to SKL.
        db.insertServerRecord("1001", "1", "4", "1", "2", "5", "yes");
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();

        assertEquals("4 Times", text(review, ViewIds.SKL_VIEW));
        assertEquals("2 Times", text(review, ViewIds.ENERGIZATION_VIEW));
        assertEquals("5 Times", text(review, ViewIds.INTERRUPTION_VIEW));
        // Offline, Send shows an alert dialog instead of sending anything.
        review.findViewById(ViewIds.SEND_BUTTON).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Please check the internet.", ((TextView) alert.findViewById(ViewIds.ALERT_MESSAGE)).getText().toString());
    }

    @Test
    public void lastMonthOnlineIsCachedAndOfflineComesFromTheLocalTables() throws Exception {
        logIn();
        // Two days of last month are uploaded, giving SKL1 2+1 = 3, SKL2 1, Energization 1 and
        // interruption 4. Only those two days count as practised.
        upload(LAST_MONTH, 2, 1, 1, 4);
        upload(LAST_MONTH.plusDays(1), 1, 0, 0, 0);
        ReviewLastMonthActivity online = Robolectric.buildActivity(ReviewLastMonthActivity.class).setup().get();
        idleUntil(() -> text(online, ViewIds.SKL1_VIEW).endsWith("Times")
                && text(online, ViewIds.MISSED_DAYS_VIEW).endsWith("Times")
                && text(online, ViewIds.INTERRUPTION_VIEW).endsWith("Times"));
        assertEquals("3 Times", text(online, ViewIds.SKL1_VIEW));
        assertEquals("1 Times", text(online, ViewIds.SKL2_VIEW));
        assertEquals("1 Times", text(online, ViewIds.ENERGIZATION_VIEW));
        assertEquals("4 Times", text(online, ViewIds.INTERRUPTION_VIEW));
        // Missed days are the month's length less the two uploaded days, for example "28 Times"
        // for a 30-day month.
        assertEquals((LAST_MONTH.lengthOfMonth() - 2) + " Times", text(online, ViewIds.MISSED_DAYS_VIEW));
        // The online fetch stores the SKL1 total as a string in shared preferences under
        // monthlySKL1.
        assertEquals("3", context().getSharedPreferences("REVIEW_LAST_MONTH_DATA", Context.MODE_PRIVATE).getString("monthlySKL1", ""));

        // The local tables are those of this year: in January last month has none.
        assumeTrue(LAST_MONTH.getYear() == TODAY.getYear());
        // From here on the screen reads the local tables, which hold only this year's months.
        goOffline();
        DatabaseHelper db = new DatabaseHelper();
        // Day 1 has SKL1 2, SKL2 0, Energization 1 and interruption 1.
        db.insertExistingRecord("1001", "1", "2", "0", "1", "1", "yes");
        // Day 2 is all zeros. It is the one missed day expected below, because offline the days
        // with no row are not counted, unlike online.
        db.insertExistingRecord("1001", "2", "0", "0", "0", "0", "yes");
        ReviewLastMonthActivity offline = Robolectric.buildActivity(ReviewLastMonthActivity.class).setup().get();
        // The expected 2 comes from the table rows, not from the "3" that the online run cached.
        assertEquals("2 Times", text(offline, ViewIds.SKL1_VIEW));
        assertEquals("1 Times", text(offline, ViewIds.ENERGIZATION_VIEW));
        assertEquals("1 Times", text(offline, ViewIds.INTERRUPTION_VIEW));
        assertEquals("1 Times", text(offline, ViewIds.MISSED_DAYS_VIEW));
    }

    @Test
    public void yearlyCardsOnePerMonthSoFarWithPlaceholdersUntilFetched() throws Exception {
        logIn();
        upload(TODAY, 2, 0, 1, 3);
        CardViewActivity cards = Robolectric.buildActivity(CardViewActivity.class).setup().get();
        RecyclerView list = cards.findViewById(ViewIds.recycler_view);
        // The titles are blank placeholders until the fetch fills them, so a non-blank first title
        // means the fetch is done.
        idleUntil(() -> !rows(list, ViewIds.itemTitle).get(0).getText().toString().isBlank());
        List<TextView> titles = rows(list, ViewIds.itemTitle);
        // There is one card for each month so far this year.
        assertEquals(TODAY.getMonthValue(), titles.size());
        assertEquals("January", titles.get(0).getText().toString());
        TextView thisMonth = titles.get(titles.size() - 1);
        // The card view is the title's grandparent, and the test reads the counts from it.
        View card = (View) thisMonth.getParent().getParent();
        assertEquals(monthName(TODAY), thisMonth.getText().toString());
        // From the upload of 2, 0, 1 and 3: the subtitle shows SKL1 (2), the detail shows
        // Energization (1) and the status shows interruption (3).
        assertEquals("2 Times", ((TextView) card.findViewById(ViewIds.itemSubtitle)).getText().toString());
        assertEquals("1 Times", ((TextView) card.findViewById(ViewIds.itemDetail)).getText().toString());
        assertEquals("3 Times", ((TextView) card.findViewById(ViewIds.itemStatus)).getText().toString());

        // Offline nothing is fetched: the placeholders shown first stay.
        goOffline();
        // A fresh screen built while offline keeps the placeholder cards it shows before any
        // fetch.
        CardViewActivity offline = Robolectric.buildActivity(CardViewActivity.class).setup().get();
        List<TextView> placeholders = rows(offline.findViewById(ViewIds.recycler_view), ViewIds.itemStatus);
        assertEquals(TODAY.getMonthValue(), placeholders.size());
        assertEquals("0 Times", placeholders.get(0).getText().toString());
    }

    @Test
    public void countsWithABlankOrMissingFieldShowNoDataForIt() throws Exception {
        logIn();
        // Split on "_", this body gives "3", "" and "1" with no fourth value. The blank second
        // field must show the NO_DATA text where the screen shows it.
        replyWith("3__1");
        ReviewActivity thisMonth = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        // The wait is on the last field that is present, so the whole reply has been applied.
        idleUntil(() -> text(thisMonth, ViewIds.ENERGIZATION_VIEW).endsWith("Times"));
        assertEquals("3 Times", text(thisMonth, ViewIds.SKL_VIEW));
        assertEquals("1 Times", text(thisMonth, ViewIds.ENERGIZATION_VIEW));

        ReviewLastMonthActivity lastMonth = Robolectric.buildActivity(ReviewLastMonthActivity.class).setup().get();
        idleUntil(() -> text(lastMonth, ViewIds.SKL1_VIEW).endsWith("Times"));
        assertEquals("3 Times", text(lastMonth, ViewIds.SKL1_VIEW));
        assertEquals(context().getString(StringIds.NO_DATA), text(lastMonth, ViewIds.SKL2_VIEW));
        assertEquals("1 Times", text(lastMonth, ViewIds.ENERGIZATION_VIEW));
    }

    @Test
    public void monthlyReviewKeepsColonsInItemsAndShowsAMonthWithoutWeeks() throws Exception {
        logIn();
        // Only the first colon separates the month from its items. The item's parts are split on
        // "@", so the URL's own colon survives and its middle part shows as the week date.
        replyWith("June:Week 1@https://a.example/1@3");
        ReviewMonthlyUpdatedUiActivity review = Robolectric.buildActivity(ReviewMonthlyUpdatedUiActivity.class).setup().get();
        RecyclerView weeks = review.findViewById(ViewIds.WEEKS_LIST);
        idleUntil(() -> weeks.getAdapter() != null);
        assertEquals("( https://a.example/1 )", rows(weeks, ViewIds.weekDate).get(0).getText().toString());

        // With no colon, the body is read as a month name with an empty week list.
        replyWith("July");
        ReviewMonthlyUpdatedUiActivity empty = Robolectric.buildActivity(ReviewMonthlyUpdatedUiActivity.class).setup().get();
        RecyclerView none = empty.findViewById(ViewIds.WEEKS_LIST);
        idleUntil(() -> none.getAdapter() != null);
        assertEquals("JULY", text(empty, ViewIds.MONTH_TITLE));
        assertEquals(0, none.getAdapter().getItemCount());
    }

    @Test
    public void reviewUpdateShowsBlankMonthsAndNoWeeksForEmptyReplies() throws Exception {
        logIn();
        // An empty body still gives one month cell per month so far, each with blank text, and no
        // week rows.
        replyWith("");
        ReviewUpdateUiActivity review = Robolectric.buildActivity(ReviewUpdateUiActivity.class).setup().get();
        RecyclerView months = review.findViewById(ViewIds.monthsRecycler);
        RecyclerView weeks = review.findViewById(ViewIds.weeksRecycler);
        idleUntil(() -> months.getAdapter() != null && weeks.getAdapter() != null);
        List<TextView> cells = rows(months, ViewIds.MONTH_LABEL);
        assertEquals(TODAY.getMonthValue(), cells.size());
        assertTrue(cells.get(0).getText().toString().isBlank());
        assertEquals(0, weeks.getAdapter().getItemCount());
    }

    @Test
    public void yearlyScreensSkipMalformedMonths() throws Exception {
        logIn();
        // The months are split on ",". "february" has no colon, the third entry has an empty name
        // and "march" has only two counts, so only January is kept on both screens.
        replyWith("january:1_2_3_4,february,:1_2_3_4,march:1_2");
        CardViewActivity cards = Robolectric.buildActivity(CardViewActivity.class).setup().get();
        RecyclerView list = cards.findViewById(ViewIds.recycler_view);
        idleUntil(() -> !rows(list, ViewIds.itemTitle).get(0).getText().toString().isBlank());
        List<TextView> titles = rows(list, ViewIds.itemTitle);
        assertEquals(1, titles.size());
        assertEquals("January", titles.get(0).getText().toString());

        ReviewUpdateUiActivity review = Robolectric.buildActivity(ReviewUpdateUiActivity.class).setup().get();
        RecyclerView months = review.findViewById(ViewIds.monthsRecycler);
        idleUntil(() -> months.getAdapter() != null);
        assertEquals(1, rows(months, ViewIds.MONTH_LABEL).size());
    }

    /** Points the app at a server that answers every request with the given text. */
    private void replyWith(String body) throws Exception {
        // Any server from an earlier call is stopped first, so only one fixed server runs at a
        // time.
        stopFixed();
        // Port 0 makes the system choose a free loopback port; the chosen port is then read back
        // from getAddress.
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // For the HTTP server, a length of -1 means the response has no body, which is how an
            // empty reply is sent.
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        fixed.start();
        // The app reads this property as its base URL, so every request from then on reaches this
        // server.
        System.setProperty("app.server", "http://127.0.0.1:" + fixed.getAddress().getPort() + "/");
    }

    @After
    public void stopFixed() {
        // Stopping with a delay of 0 does not wait for exchanges that are still open.
        if (fixed != null) fixed.stop(0);
    }

    /** Opens More, taps the given entry and starts the screen it asks for. */
    private static <T extends Activity> T fromMore(Class<T> screen, int entry) {
        MoreDataPage more = Robolectric.buildActivity(MoreDataPage.class).setup().get();
        more.findViewById(entry).performClick();
        Intent started = shadowOf(more).getNextStartedActivity();
        // The test fails here if the More entry starts some other screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static void assertBackToMore(Activity screen) {
        // Back from these screens explicitly starts MoreDataPage, and the next line checks that.
        screen.onBackPressed();
        assertEquals(MoreDataPage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Stores one day for user 1001 on the stub, as the app's offline upload does. */
    private static void upload(LocalDate day, int skl1, int skl2, int energization, int interruption) throws Exception {
        // One row in the stub's upload format, with every value as a string. The table name is the
        // lowercase month, "_" and the four-digit year, so a day in March of year Y goes to
        // march_Y.
        String row = "[{\"uniqueId\":\"1001\",\"date\":\"" + day.getDayOfMonth() + "\",\"SKL1\":\"" + skl1 + "\",\"SKL2\":\"" + skl2
                + "\",\"Energization\":\"" + energization + "\",\"interruption\":\"" + interruption + "\",\"uploadStatus\":\"0\","
                + "\"tableName\":\"" + monthName(day).toLowerCase() + "_" + day.getYear() + "\"}]";
        // The upload must be accepted, or every expectation that depends on it would fail in a
        // less obvious way.
        assertTrue(new DataRequestClient(context()).uploadOfflineData(row).contains("success"));
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network keeps existing but gets an empty capabilities object, which the
        // offline tests show the screens treat as no connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    private static String monthName(LocalDate day) {
        // English full month names are used whatever the default locale is, to match the English
        // titles the screens show.
        return day.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The count shown on the week row whose date range holds the given day. */
    private static String weekOf(RecyclerView weeks, int day) {
        for (TextView range : rows(weeks, ViewIds.weekDate)) {
            // The character class strips "(", spaces and ")", so "( 1-7 )" becomes "1-7" and
            // splits into 1 and 7; day 5 then falls inside it.
            String[] fromTo = range.getText().toString().replaceAll("[( )]", "").split("-");
            if (Integer.parseInt(fromTo[0]) <= day && day <= Integer.parseInt(fromTo[1])) {
                // The count view is looked up on the same row as the matching range.
                return ((TextView) ((View) range.getParent()).findViewById(ViewIds.weekCount)).getText().toString();
            }
        }
        // If no row's range holds the day, the test fails with the day in the message.
        throw new AssertionError("no week holds day " + day);
    }

    /** Lays the list out and returns the given view of each row. */
    private static List<TextView> rows(RecyclerView list, int id) {
        // A 20000-pixel-tall exact measure lets the list lay out and bind every row, not only the
        // ones that fit a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must contain a TextView with this id; any other kind of view fails the
            // cast.
            views.add((TextView) list.getChildAt(i).findViewById(id));
        }
        return views;
    }
}

/*
 * Checks the monthly tables and offline queue of DatabaseHelper on the app's real SQLite file
 * under Robolectric. Each test starts from the empty database that AppTest leaves, writes through
 * the helper's insert and update calls, and reads back totals as underscore-joined strings such as
 * 1_0_1. The last test removes this month's tables behind the helper's back to check that updates
 * then fail quietly.
 */
package app.offline.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import selvitia.com.swarajkriyaapp.AppTest;
import selvitia.com.swarajkriyaapp.Utility;

public class DatabaseHelperTest extends AppTest {

    private DatabaseHelper db;

    @Before
    public void openStore() {
        // After AppTest has dropped the last test's database
        db = new DatabaseHelper();
    }

    @Test
    public void sessionRecordedTodayShowsInTheWeekAndMonthTotals() {
        String today = Utility.getCurrentDay();
        assertTrue(db.insertRecord("1001", today));
        assertFalse("one row a day", db.insertRecord("1001", today));
        assertTrue(db.updateComplete("1001", "1", "0", "0"));
        // Updates add to the day's counters: 1,0,0 then 0,0,1 sum to 1,0,1, which both
        // getLastRecord and getReviewData report as 1_0_1.
        assertTrue(db.updateComplete("1001", "0", "0", "1"));
        assertTrue(db.updateTableOnInterruption("1001", "2"));

        assertEquals("1_0_1", db.getLastRecord());
        assertEquals("1_0_1", db.getReviewData());
        assertEquals("2", db.getInterruptionCount());
    }

    @Test
    public void offlineRowsArePendingUntilCleared() throws Exception {
        assertTrue(db.insertDate("1001"));
        assertTrue(db.updateOffline("1001", "1", "0", "0"));
        // getOfflineRecords returns a raw List whose elements are JSONObject rows, hence the cast.
        List rows = db.getOfflineRecords();
        assertEquals(1, rows.size());
        JSONObject row = (JSONObject) rows.get(0);
        assertEquals("1001", row.getString("uniqueId"));
        assertEquals("1", row.getString("SKL1"));

        assertTrue(db.clearOfflineData());
        assertEquals(0, db.getOfflineRecords().size());
    }

    @Test
    public void serverRowsLandInTheirMonthTables() {
        Calendar now = Calendar.getInstance(Locale.US);
        Calendar last = Calendar.getInstance(Locale.US);
        last.add(Calendar.MONTH, -1);
        String lastMonth = last.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);

        // Summing this month's two server rows gives 1,0,1, with interruptions 0 plus 3, which are
        // the totals checked below; the last-month row stays out of them.
        assertTrue(db.insertServerRecord("1001", "1", "1", "0", "0", "0", "yes"));
        assertTrue(db.insertUpdatedRecord("1001", "2", "0", "0", "1", "3", "yes"));
        // The nine-argument form names the month and year: last month's table, not this one.
        boolean lastMonthTable = db.insertUpdatedRecord("1001", "3", "1", "1", "1", "0",
                lastMonth, String.valueOf(last.get(Calendar.YEAR)), "yes");
        // When this month is January, last month belongs to the previous year, and the test then
        // expects the insert to report false.
        assertEquals("last month's table exists when it is in this year",
                last.get(Calendar.YEAR) == now.get(Calendar.YEAR), lastMonthTable);

        assertEquals("1_0_1", db.getReviewData());
        assertEquals("3", db.getInterruptionCount());
    }

    @Test
    public void monthTablesHaveEnglishNamesInAnyLanguage() {
        Locale language = Locale.getDefault();
        // A French default locale would name months in French; the helper must still write to the
        // English-named table, and finally restores the caller's locale for the tests that follow.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertTrue(db.insertRecord("1001", Utility.getCurrentDay()));
            assertTrue(db.updateComplete("1001", "1", "0", "0"));
            assertEquals("1_0_0", db.getLastRecord());
        } finally {
            Locale.setDefault(language);
        }
    }

    @Test
    public void countingIntoAMissingMonthTableFailsWithoutThrowing() {
        assertTrue(db.insertDate("1001"));
        String month = Calendar.getInstance(Locale.US).getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH).toLowerCase();
        // year % 100 keeps the last two digits, matching the table names month_NN and
        // month_ofline_NN dropped below.
        int year = Calendar.getInstance(Locale.US).get(Calendar.YEAR) % 100;
        android.database.sqlite.SQLiteDatabase file = context().openOrCreateDatabase("swaraj_selvitia_new", 0, null);
        file.execSQL("DROP TABLE " + month + "_" + year);
        file.execSQL("DROP TABLE " + month + "_ofline_" + year);
        file.close();

        assertFalse(db.updateComplete("1001", "1", "0", "0"));
        assertFalse(db.updateOffline("1001", "1", "0", "0"));
    }
}

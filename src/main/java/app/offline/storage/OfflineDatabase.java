/*
 * Stores the app's daily counters in an on-device SQLite database. Each calendar month gets a
 * table named from its lowercase English name and two-digit year, plus a parallel "_ofline" table,
 * and a log_details table records actions. One lazily built instance owns an SQLiteOpenHelper, and
 * callers must call open() before any other method, because every query goes through the database
 * field that open() sets; open() and close() are reference-counted. Update methods read today's
 * stored counter text, add the incoming value and write the row back with uploadStatus "no", which
 * getUnsyncedRecords later selects. Read methods sum whole months, or a week split across month
 * tables, into underscore-joined strings.
 */
package app.offline.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import selvitia.com.swarajkriyaapp.SwarajSelvitia;
import selvitia.com.swarajkriyaapp.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppLog;

/**
 * Callers reach the single instance through getInstance(). Table names are rebuilt from the clock
 * on each call, so the same method hits a different table once the month changes.
 */
public class OfflineDatabase {
    /**
     * Null until open() runs. Every read and write below dereferences it, so a call made before
     * open() either throws or, inside a try, falls through to the method's failure value such as
     * false, -1 or "false".
     */
    private SQLiteDatabase database;
    /**
     * Built once in the constructor and kept for the object's life. close() closes it, and a later
     * open() gets a fresh connection from it because isOpen() is then false.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Number of open() calls not yet matched by close(). Both methods are synchronized on this
     * object, so the counter changes one call at a time.
     */
    private int openCount =0;
    /**
     * Set on the first getInstance() call and returned unchanged afterwards.
     */
    private static OfflineDatabase instance;
    private OfflineDatabase(Context context) {
        // Version 3 makes the helper call onCreate on a new database file and onUpgrade when the
        // file was written by version 1 or 2.
        dbHelper = new DbHelper(context, "swaraj_selvitia_new", null, 3);
    }

    /**
     * An inner, non-static class so its callbacks can call the outer createTables and
     * dropAllTables on the database handed to them.
     */
    private class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the month tables for the current year and log_details on the first use of a
            // new file.
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Three version steps are handled, 1 to 2, 1 to 3 and 2 to 3, and each one drops and
            // then recreates. Any other pair of versions leaves the schema as it is. dropAllTables
            // removes only the current month's pair and log_details, and createTables uses IF NOT
            // EXISTS, so tables for the other months keep their existing rows and columns.
            if (newVersion == 2) {
                if (oldVersion == 1) {
                    dropAllTables(db);
                    onCreate(db);
                }
            } else if (newVersion == 3) {
                if (oldVersion == 2 || oldVersion == 1) {
                    dropAllTables(db);
                    onCreate(db);
                }
            }
        }
    }


    /**
     * Returns true when at least one row's date matches the given text under LIKE. A plain date
     * without % or _ behaves as an equality test, apart from ASCII case. The cursor is closed on
     * both outcomes. A missing table makes query throw, and this method does not catch that.
     */
    private boolean hasEntryForDate(String tableName, String date) {
        boolean hasEntry = false;
        String selection = "date like ?";
        Cursor cursor = database.query(tableName, null, selection, new String[]{date}, null, null, "uniqueId");
        if (cursor != null && cursor.getCount() > 0) {
            // Record exists with the specified date
            hasEntry = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return hasEntry;
    }

    /**
     * Table names come from the clock at upgrade time, in the same form getTableName uses, so only
     * the current month's two tables are dropped. An exception is logged and swallowed, and
     * endTransaction in the finally rolls back any drop, because setTransactionSuccessful was
     * never reached.
     */
    private void dropAllTables(SQLiteDatabase db) {
        String month = Calendar.getInstance(Locale.US).getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        // The % 100 yields a number without a leading zero, so a year ending in 05 gives the
        // suffix "5", and every name builder in this class follows the same rule.
        int year = Calendar.getInstance(Locale.US).get(Calendar.YEAR) % 100;
        String tableName = month.toLowerCase() + "_" + year;
        String offlineTableName = month.toLowerCase() + "_ofline" + "_" + year;
        try {
            // Start transaction
            db.beginTransaction();

            // Drop the current month's tables and the log table
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            db.execSQL("DROP TABLE IF EXISTS " + offlineTableName);
            db.execSQL("DROP TABLE IF EXISTS " + "log_details");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.error("Error in transaction", e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates both tables for each of the twelve months of the current two-digit year, plus
     * log_details. Month names are the English ones, lowercased, as every lookup uses.
     */
    private void createTables(SQLiteDatabase db) {
        // Months are taken from English DateFormatSymbols, so table names do not depend on the
        // device locale.
        List<String> months = new ArrayList<>();
        try {
            DateFormatSymbols monthsArray = new DateFormatSymbols(Locale.ENGLISH);
            for (String month : monthsArray.getMonths()) {
                // Add the month to the list
                AppLog.debug("weeklyData", "month = " + month);
                months.add(month);
            }
            // Each month's pair is created in its own transaction. The catch sits outside the
            // loop, so an exception in one month ends that month's transaction and skips the later
            // months and log_details in this call.
            for (int i = 0; i < months.size(); i++) {
                String month = months.get(i);
                // The year is read again for every month, so all tables share one suffix unless
                // the clock crosses into a new year during the loop.
                int year = Calendar.getInstance(Locale.US).get(Calendar.YEAR) % 100;
                // Construct the table names
                String tableName = month.toLowerCase() + "_" + year;
                String offlineTableName = month.toLowerCase() + "_ofline" + "_" + year;
                AppLog.debug("weeklyData", "TABLE_MARCH" + tableName);
                try {
                    // Start transaction
                    db.beginTransaction();
                    // Create the monthly tables
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(uniqueId TEXT NOT NULL, date TEXT NOT NULL PRIMARY KEY, SKL1 TEXT NOT NULL, SKL2 TEXT NOT NULL, Energization TEXT NOT NULL, interruption TEXT NOT NULL, uploadStatus TEXT NOT NULL, updateTimeStatus TEXT NOT NULL);");
                    // The offline variant has the same columns plus tableName, which
                    // insertOfflineRegistration fills in.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + offlineTableName + "(uniqueId TEXT NOT NULL, date TEXT NOT NULL PRIMARY KEY, SKL1 TEXT NOT NULL, SKL2 TEXT NOT NULL, Energization TEXT NOT NULL, interruption TEXT NOT NULL, uploadStatus TEXT NOT NULL, tableName TEXT NOT NULL, updateTimeStatus TEXT NOT NULL);");

                    // Commit the transaction
                    db.setTransactionSuccessful();
                } finally {
                    // End transaction
                    db.endTransaction();
                }
            }
            // sr_no is AUTOINCREMENT, so each log row gets an increasing number. That number is
            // the row id insertLogDetails returns.
            db.beginTransaction();
            db.execSQL("CREATE TABLE IF NOT EXISTS log_details(sr_no INTEGER PRIMARY KEY AUTOINCREMENT, uniqueId TEXT NOT NULL, date TEXT NOT NULL, action_perform TEXT NOT NULL, time TEXT NOT NULL);");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.error("Error in transaction", e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The helper is built from the application context taken from the app's singleton, not from
     * any screen's context.
     */
    public static OfflineDatabase getInstance() {
        if (instance == null)
            instance = new OfflineDatabase(SwarajSelvitia.getInstance().getApplicationContext());
        return instance;
    }

    /**
     * The index is 0-based: 0 gives "January" and 11 gives "December". Any index outside that
     * range gives "invalid", which getWeeklyTotals compares against after lowercasing and treats
     * as "no table".
     */
    private String getMonthName(int monthIndex) {
        String monthName = "invalid";
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.ENGLISH);
        String[] months = dfs.getMonths();
        if (monthIndex >= 0 && monthIndex <= 11) {
            monthName = months[monthIndex];
        }
        return monthName;
    }

    /**
     * Reads the clock at call time. For March in a year ending in 24, false gives "march_24" and
     * true gives "march_ofline_24". The result is not quoted, and callers concatenate it straight
     * into SQL text.
     */
    private String getTableName(boolean offline) {
        String month = Calendar.getInstance(Locale.US).getDisplayName(Calendar.MONTH,
                Calendar.LONG,
                Locale.ENGLISH
        );
        int year = Calendar.getInstance(Locale.US).get(Calendar.YEAR) % 100;
        String tableName = "";
        if (offline) {
             tableName = month.toLowerCase() + "_ofline" + "_" + year;
        } else {
             tableName = month.toLowerCase() + "_" + year;
        }

        return tableName;
    }

    /**
     * The only builder that quotes its result. month "March" with a year ending in 24 gives the
     * quoted identifier "march_24", quotes included.
     */
    private String getYearTableName(String month, int year) {
        int twoDigitYear = year % 100;
        String tableName = month.toLowerCase() + "_" + twoDigitYear;
        return quoteIdentifier(tableName);
    }

    /**
     * Wraps the name in SQL double quotes and doubles any quote inside it, so the whole thing
     * stays one identifier. The name a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Compares against tbl_name in sqlite_master exactly as stored, so the name must be passed
     * unquoted, as march_24 and not as the quoted form from getYearTableName. Returns true when at
     * least one matching row exists.
     */
    boolean tableExists(String tableName) {
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
        }
        return false;
    }




    /**
     * A connection that is already open is reused, but the counter rises on every call. Each
     * open() therefore needs its own close() before the connection is really closed.
     */
    public synchronized void open() {
        if ((database == null) || (!database.isOpen())) {
           database = dbHelper.getWritableDatabase();
        }
        openCount++;
    }

    /**
     * Adds interruptionVal to today's stored interruption in the current month table and marks the
     * row unsynced with a fresh timestamp. It only updates, so when today has no row, update
     * changes nothing and the method returns false; the row must first be created, for example by
     * insertRegistration or saveRecord. Non-numeric text in either value throws inside parseInt,
     * is caught, and leaves the result false.
     */
    boolean updateInterruption(String uniqueId, String interruptionVal) {
        String date = Utility.getCurrentDay();
        String storedInterruption = "";
        boolean result = false;
        try {
            String myTable = getTableName(false);
            String condition = "date" + " like ?";
            Cursor cursor = database.query(myTable, null, condition, new String[]{date}, null, null, "uniqueId");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Only the first matching row is read. Under the primary key there is at most
                    // one row for a plain date.
                    storedInterruption = cursor.getString(cursor.getColumnIndexOrThrow("interruption"));
                    cursor.close();
                }
            }
            AppLog.debug("InterruptionTest", "value........" + storedInterruption);

            ContentValues values = new ContentValues();
            values.put("uniqueId", uniqueId);
            values.put("uploadStatus", "no");
            values.put("updateTimeStatus", "" + Calendar.getInstance(Locale.US).getTime());
            // Example: a stored "3" and an incoming "2" put the integer 5. SQLite's TEXT affinity
            // then stores it back as the text "5".
            if (storedInterruption != null && !storedInterruption.isEmpty()) {
                values.put("interruption", Integer.parseInt(interruptionVal) + Integer.parseInt(storedInterruption));
            } else {
                // Taken when no row was found or the stored text is empty. The incoming string is
                // written unchanged.
                values.put("interruption", interruptionVal);
            }
            // Returns true only when at least one row matched the exact date and was rewritten.
            if (database.update(myTable, values, "date=?", new String[]{date}) > 0) {
                result = true;
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
        }
        return result;
    }

    /**
     * The same accumulate-and-mark update as updateInterruption, but on the current month's
     * offline table. It returns false right away when today has no row and also on any exception.
     * Otherwise the update count decides the result.
     */
    boolean updateOfflineInterruption(String uniqueId, String interruptionVal) {
        String date = Utility.getCurrentDay();
        String storedInterruption = "";
        boolean result = true;
        try {
            String tableNameOffline = getTableName(true);
            String selection = "date" + " like ?";
            AppLog.debug("INSERT_QUERY", "TABLE_OFLLINE =" + tableNameOffline + " KEY_DATE = date" + " date = " + date);
            Cursor cursor = database.query(tableNameOffline, null, selection, new String[]{date}, null, null, "uniqueId");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                storedInterruption = cursor.getString(cursor.getColumnIndexOrThrow("interruption"));
                AppLog.debug("InterruptionTest", "value........" + storedInterruption);

                ContentValues values = new ContentValues();
                values.put("uniqueId", uniqueId);
                values.put("uploadStatus", "no");
                values.put("updateTimeStatus", "" + Calendar.getInstance(Locale.US).getTime());
                if (storedInterruption != null && !storedInterruption.isEmpty()) {
                    values.put("interruption", Integer.parseInt(interruptionVal) + Integer.parseInt(storedInterruption));
                } else {
                    values.put("interruption", interruptionVal);
                }
                if (database.update(tableNameOffline, values, "date=?", new String[]{date}) > 0) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                return false;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    /**
     * Raises exactly one counter per call, picked by the first argument equal to "1" in the order
     * SKL1, SKL2, Energization. For example, ("1", "1", "0") bumps SKL1 only. Any other value,
     * such as "2", bumps nothing, yet the update still rewrites uniqueId, uploadStatus and the
     * timestamp. As with updateInterruption, there is no insert: a missing row gives false.
     */
    boolean updateCounts(String uniqueId, String skl1Val, String skl2Val, String energization) {
        String date = Utility.getCurrentDay();
        boolean result;
        try {
            // The read and the write share one transaction, so an exception between them rolls
            // back the whole change.
            database.beginTransaction();
            String tableName = getTableName(false);
            ContentValues values = new ContentValues();
            values.put("uniqueId", uniqueId);
            values.put("uploadStatus", "no");
            values.put("updateTimeStatus", "" + Calendar.getInstance(Locale.US).getTime());
            String storedSkl1 = "";
            String storedSkl2 = "";
            String storedEnergization = "";

            String cond = "date" + " like ?";
            Cursor cursor = database.query(tableName, null, cond, new String[]{date}, null, null, "uniqueId");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Example: a stored SKL1 of "4" plus the incoming "1" writes 5. An empty
                    // stored value writes "1" as it is.
                    if (skl1Val.equals("1")) {
                        storedSkl1 = cursor.getString(cursor.getColumnIndexOrThrow("SKL1"));

                        if (storedSkl1 != null && !storedSkl1.isEmpty()) {
                            values.put("SKL1", Integer.parseInt(skl1Val) + Integer.parseInt(storedSkl1));
                        } else {
                            values.put("SKL1", skl1Val);
                        }
                    } else if (skl2Val.equals("1")) {
                        storedSkl2 = cursor.getString(cursor.getColumnIndexOrThrow("SKL2"));
                        if (storedSkl2 != null && !storedSkl2.isEmpty()) {
                            values.put("SKL2", Integer.parseInt(skl2Val) + Integer.parseInt(storedSkl2));
                        } else {
                            values.put("SKL2", skl2Val);
                        }
                    } else if (energization.equals("1")) {
                        storedEnergization = cursor.getString(cursor.getColumnIndexOrThrow("Energization"));
                        if (storedEnergization != null && !storedEnergization.isEmpty()) {
                            values.put("Energization", Integer.parseInt(energization) + Integer.parseInt(storedEnergization));
                        } else {
                            values.put("Energization", energization);
                        }
                    }
                    cursor.close();
                }
            }
            // With no row for today, update returns 0 and the result is false. The transaction is
            // still marked successful, because there is nothing to roll back.
            result = database.update(tableName, values, "date=?", new String[]{date}) > 0;
            database.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            // Commits when setTransactionSuccessful was reached and rolls back when an exception
            // skipped it.
            database.endTransaction();
        }
        return result;
    }

    /**
     * The same single-counter rule as updateCounts, applied to the current month's offline table.
     * The result is true only when the update changed a row.
     */
    boolean updateOfflineCounts(String uniqueId, String skl1Val, String skl2Val, String energization) {
        String date = Utility.getCurrentDay();
        boolean result = false;
        try {
            database.beginTransaction();
            String tableName = getTableName(true);
            String cond = "date" + " like ?";
            Cursor cursor = database.query(tableName, null, cond, new String[]{date}, null, null, "uniqueId");
            ContentValues values = new ContentValues();
            values.put("uniqueId", uniqueId);
            values.put("uploadStatus", "no");
            values.put("updateTimeStatus", "" + Calendar.getInstance(Locale.US).getTime());
            String storedSkl1 = "";
            String storedSkl2 = "";
            String storedEnergization = "";

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (skl1Val.equals("1")) {
                        storedSkl1 = cursor.getString(cursor.getColumnIndexOrThrow("SKL1"));

                        if (storedSkl1 != null && !storedSkl1.isEmpty()) {
                            values.put("SKL1", Integer.parseInt(skl1Val) + Integer.parseInt(storedSkl1));
                        } else {
                            values.put("SKL1", skl1Val);
                        }
                    } else if (skl2Val.equals("1")) {
                        storedSkl2 = cursor.getString(cursor.getColumnIndexOrThrow("SKL2"));
                        if (storedSkl2 != null && !storedSkl2.isEmpty()) {
                            values.put("SKL2", Integer.parseInt(skl2Val) + Integer.parseInt(storedSkl2));
                        } else {
                            values.put("SKL2", skl2Val);
                        }
                    } else if (energization.equals("1")) {
                        storedEnergization = cursor.getString(cursor.getColumnIndexOrThrow("Energization"));
                        if (storedEnergization != null && !storedEnergization.isEmpty()) {
                            values.put("Energization", Integer.parseInt(energization) + Integer.parseInt(storedEnergization));
                        } else {
                            values.put("Energization", energization);
                        }
                    }
                    cursor.close();
                }
            }
            if (database.update(tableName, values, "date=?", new String[]{date}) > 0) {
                result = true;
            } else {
                result = false;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }


    /**
     * The helper is closed only when the last outstanding open() is matched. Extra close() calls
     * clamp the counter at zero, so the next open() starts the count again from one.
     */
    public synchronized void close() {
        // Decrement the open counter
        openCount--;

        // If no other threads are using the database, close it
        if (openCount <= 0) {
            openCount = 0;
            dbHelper.close();
        }
    }

    /**
     * Picks the schema by name: "april_ofline_24" gets the extra tableName column and "april_24"
     * does not. The name goes into the SQL unquoted, so it must be a valid plain identifier. IF
     * NOT EXISTS means an existing table is left unchanged and the method still returns true. Only
     * an SQL error gives false.
     */
    boolean createMonthTable(String tableName) {
        boolean result;
        try {
            database.beginTransaction();
            if (tableName.contains("_ofline_")) {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " ( uniqueId TEXT NOT NULL, date TEXT NOT NULL PRIMARY KEY, SKL1 TEXT NOT NULL, SKL2 TEXT NOT NULL, Energization TEXT NOT NULL, interruption TEXT NOT NULL, uploadStatus TEXT NOT NULL, tableName TEXT NOT NULL, updateTimeStatus TEXT NOT NULL);");
            } else {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " ( uniqueId TEXT NOT NULL, date TEXT NOT NULL PRIMARY KEY, SKL1 TEXT NOT NULL, SKL2 TEXT NOT NULL, Energization TEXT NOT NULL, interruption TEXT NOT NULL, uploadStatus TEXT NOT NULL, updateTimeStatus TEXT NOT NULL);");
            }

            database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            AppLog.error("Error in transaction", e.toString());
            result = false;
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Deletes every row of the current month's offline table and leaves other months alone.
     * Returns true after commit, and false when the delete throws, for example when the table does
     * not exist.
     */
    boolean clearOfflineTable() {
        boolean result = false;
        try {
            database.beginTransaction();
            String tableName = getTableName(true);
            database.execSQL("delete from " + tableName);
            database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * The same full delete as clearOfflineTable, on the current month's main table.
     */
    boolean clearTable() {
        boolean result = false;
        try {
            database.beginTransaction();
            String tableName = getTableName(false);
            database.execSQL("delete from " + tableName);
            database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Empties the log. Because sr_no is AUTOINCREMENT, SQLite keeps its sequence, so later rows
     * keep numbering from the highest value ever used.
     */
    boolean clearLogDetails() {
        boolean result = false;
        try {
            database.beginTransaction();
            database.execSQL("delete from " + "log_details");
            database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Builds one JSONObject per row of the current month's offline table whose uploadStatus
     * matches 'no' under LIKE, so "NO" matches too. Returns an empty list when no row matches.
     * Returns null when the query throws, for example because the table does not exist yet.
     */
    List getUnsyncedRecords() {
        String classFuncName = "Fetching JSONValues from Offline Table ";
        List resList = new ArrayList<>();
        JSONObject jsonObjectTemp;
        String tableName = getTableName(true);
        try {
            String whereClause = "uploadStatus like 'no'";
            Cursor cursor = database.query(tableName, null, whereClause, null, null, null, "uniqueId");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            jsonObjectTemp = new JSONObject();
                            String columnName, value;
                            // Columns are copied by position. In the offline schema, indexes 0
                            // through 7 are uniqueId, date, SKL1, SKL2, Energization,
                            // interruption, uploadStatus and tableName, so updateTimeStatus at
                            // index 8 is not included.
                            for (int i = 0; i <= 7; i++) {
                                columnName = cursor.getColumnName(i);
                                value = cursor.getString(i);
                                try {
                                    // Every value goes into the JSON as the string the cursor
                                    // returns, counters included.
                                    jsonObjectTemp.put(columnName, value);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            resList.add(jsonObjectTemp);
                        } while (cursor.moveToNext());
                        AppLog.debug(classFuncName, "resList = " + resList.toString());
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resList = null;
        }
        return resList;
    }

    /**
     * Returns "skl1_skl2_energ": the totals for the Sunday-to-Saturday week containing today, each
     * day looked up by its day-of-month number in the month table that holds it. The week is split
     * where its month or year changes. Returns "false" when a month number cannot be resolved to a
     * name, and also on an exception that reaches the outer catch.
     */
    String getWeeklyTotals() {
        List listOfDates = new ArrayList();
        List listOfMonths = new ArrayList();
        List listOfYears = new ArrayList();
        List listOfDatesFromOldMonths = new ArrayList();
        List listOfDatesFromCurrentMonths = new ArrayList();
        try {
            // Get current date
            Calendar c = Calendar.getInstance(Locale.US);
            // The pattern has no leading zeros, so the day token "5" is the same text that
            // insertOfflineRegistration stores as a date.
            SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy", Locale.US);
            String mondayDate = "",
                    tuesdayDate = "",
                    wednesdayDate = "",
                    thursdayDate = "",
                    fridayDate = "",
                    saturdayDate = "",
                    sundayDate = "";
            // The seven empty strings only give the array its size. Every slot is overwritten in
            // the loop below, and slot 0 holds Sunday.
            String weeklyDatesArr[] = new String[]{mondayDate,
                    tuesdayDate,
                    wednesdayDate,
                    thursdayDate,
                    fridayDate,
                    saturdayDate,
                    sundayDate};
            // In Calendar, DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. On a Wednesday (4)
            // this moves the calendar back three days to Sunday, and the loop then formats Sunday
            // through Saturday.
            c.add(Calendar.DATE, -c.get(Calendar.DAY_OF_WEEK) + 1);
            for (int i = 0; i < 7; i++) {
                weeklyDatesArr[i] = sdf.format(c.getTime());
                c.add(Calendar.DATE, 1);
                // Splits each formatted date into day, month number and four-digit year. The three
                // lists stay parallel, so index i always refers to the i-th day of the week.
                StringTokenizer st = new StringTokenizer(weeklyDatesArr[i], "/");
                if (st.hasMoreTokens()) {
                    listOfDates.add(st.nextToken());
                    listOfMonths.add(st.nextToken());
                    listOfYears.add(st.nextToken());
                }
            }
            AppLog.debug("weeklyData", "" + Arrays.toString(weeklyDatesArr));
            // Get Calendar instance
            Calendar calendar = Calendar.getInstance(Locale.US);
            for (int i = 1; i <= 7; i++) {
                // Set the calendar to each day of the week
                calendar.set(Calendar.DAY_OF_WEEK, i);
                AppLog.debug("weeklyData", "" + calendar.getTime());
            }
            AppLog.debug("weeklyData", "" + listOfDates);
            AppLog.debug("weeklyData", "" + listOfMonths);
            AppLog.debug("weeklyData", "" + listOfYears);
            boolean AllYearsAreEqual = true;
            // daysInFirstYear counts the leading days that share the first day's year and stops at
            // the first day of a new year. The last three days of one year followed by four of the
            // next give daysInFirstYear = 3.
            int daysInFirstYear = 0;
            for (Object item : listOfYears) {
                if (!item.equals(listOfYears.get(0))) {
                    AllYearsAreEqual = false;
                    break;
                } else {
                    daysInFirstYear++;
                }
            }
            AppLog.debug("weeklyData", "Year " + AllYearsAreEqual + " y =" + daysInFirstYear);

            // Different years within one week happen only in the week that contains a new year, so
            // December and January are both present.
            if (!AllYearsAreEqual) {
                // The last two characters of the earlier year go through parseInt, which drops any
                // leading zero. "05" becomes 5, matching the % 100 suffix used when the tables
                // were created.
                String previousLastYearTemp = (String) listOfYears.get(daysInFirstYear - 1);
                previousLastYearTemp = previousLastYearTemp.substring(previousLastYearTemp.length() - 2);
                int previousLastYear = Integer.parseInt(previousLastYearTemp);
                String year = (String) listOfYears.get(daysInFirstYear);
                year = year.substring(year.length() - 2);
                int currentYear = Integer.parseInt(year);
                boolean AllMonthsAreEqual = true;
                // daysInFirstMonth counts the leading days that share the first day's month, and it
                // is also the split index. A week of 30, 31, 1, 2, 3, 4, 5 gives daysInFirstMonth =
                // 2, so indexes 0 and 1 go to the earlier month's table and 2 through 6 to the
                // current one.
                int daysInFirstMonth = 0;
                for (Object item : listOfMonths) {
                    if (!item.equals(listOfMonths.get(0))) {
                        AllMonthsAreEqual = false;
                        break;
                    } else {
                        daysInFirstMonth++;
                    }
                }
                AppLog.debug("weeklyData", "Months " + AllMonthsAreEqual + " m =" + daysInFirstMonth);

                // The month number is 1-based, so it is reduced by one before getMonthName. "12"
                // gives index 11, and the result "december" gets the earlier year's suffix.
                if (!AllMonthsAreEqual) {
                    String differentMonthsTemp = (String) listOfMonths.get(daysInFirstMonth - 1);
                    int oldMonth = Integer.parseInt(differentMonthsTemp);
                    String differentMonthsName = getMonthName(oldMonth - 1).toLowerCase();
                    if (differentMonthsName.equals("invalid")) {
                        differentMonthsName = "";
                    } else {
                        differentMonthsName += "_" + previousLastYear;
                    }
                    AppLog.debug("weeklyData", "####### " + differentMonthsName);
                    if (!differentMonthsName.isEmpty()) {
                        // Indexes below the split belong to the earlier month's table, and the
                        // rest, starting at the split, to the later month's table.
                        for (int i = 0; i < daysInFirstMonth; i++) {
                            String day = (String) listOfDates.get(i);
                            AppLog.debug("weeklyData", "* " + day);
                            listOfDatesFromOldMonths.add(day);
                        }
                        AppLog.debug("weeklyData", "listOfDatesFromOldMonths " + listOfDatesFromOldMonths);
                        for (int i = daysInFirstMonth; i < 7; i++) {
                            String day = (String) listOfDates.get(i);
                            AppLog.debug("weeklyData", "* " + day);
                            listOfDatesFromCurrentMonths.add(day);
                        }
                        AppLog.debug("weeklyData", "listOfDatesFromCurrentMonths " + listOfDatesFromCurrentMonths);
                        // The first day after the split names the later month, which carries the
                        // new year's suffix.
                        String newMonth = (String) listOfMonths.get(daysInFirstMonth);
                        int currentMonth = Integer.parseInt(newMonth);
                        String currentMonthName = getMonthName(currentMonth - 1).toLowerCase();
                        if (currentMonthName.equals("invalid")) {
                            currentMonthName = "";
                        } else {
                            currentMonthName += "_" + currentYear;
                        }
                        AppLog.debug("weeklyData", "get Data of that month + current month " + currentMonthName + " & " + differentMonthsName);
                        int skl1 = 0, skl2 = 0, energ = 0;
                        // One query per day, and a day without a row adds 0. Unlike the loop for
                        // the later month, this one has no SQLiteException catch. A missing table
                        // for the earlier month therefore reaches the outer catch, and the method
                        // returns "false".
                        for (int i = 0; i < listOfDatesFromOldMonths.size(); i++) {
                            String skl1Val = "0";
                            String skl2Val = "0";
                            String energVal = "0";
                            String selection = "date = ?";
                            Cursor cursor = database.query(differentMonthsName, null, selection, new String[]{(String) listOfDatesFromOldMonths.get(i)}, null, null, "uniqueId");
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    skl1Val = cursor.getString(cursor.getColumnIndexOrThrow("SKL1"));
                                    skl2Val = cursor.getString(cursor.getColumnIndexOrThrow("SKL2"));
                                    energVal = cursor.getString(cursor.getColumnIndexOrThrow("Energization"));
                                    cursor.close();
                                }
                            }
                            // The counters are stored as text, so parseInt converts them here. A
                            // non-numeric value throws and also ends in "false".
                            skl1 += Integer.parseInt(skl1Val);
                            skl2 += Integer.parseInt(skl2Val);
                            energ += Integer.parseInt(energVal);
                        }

                        // Here a missing table for the later month is only logged, and its days
                        // count as zero.
                        for (int i = 0; i < listOfDatesFromCurrentMonths.size(); i++) {
                            String skl1Val = "0";
                            String skl2Val = "0";
                            String energVal = "0";
                            try {
                                String selection = "date like ?";
                                Cursor cursor = database.query(currentMonthName, null, selection, new String[]{(String) listOfDatesFromCurrentMonths.get(i)}, null, null, "uniqueId");
                                if (cursor != null) {
                                    if (cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        skl1Val = cursor.getString(cursor.getColumnIndexOrThrow("SKL1"));
                                        skl2Val = cursor.getString(cursor.getColumnIndexOrThrow("SKL2"));
                                        energVal = cursor.getString(cursor.getColumnIndexOrThrow("Energization"));
                                        cursor.close();
                                    }
                                }
                            } catch (SQLiteException e) {
                                AppLog.warn("SQLiteException", e.getMessage());
                            }

                            skl1 += Integer.parseInt(skl1Val);
                            skl2 += Integer.parseInt(skl2Val);
                            energ += Integer.parseInt(energVal);
                        }
                        // Example: earlier-month days totalling 2, 0, 1 and later-month days
                        // totalling 3, 1, 0 return "5_1_1".
                        return (skl1 + "_" + skl2 + "_" + energ);
                    } else {
                        return "false";
                    }
                } else {
                    String currentMonthName = Calendar.getInstance(Locale.US).getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH).toLowerCase();

                    if (!currentMonthName.isEmpty()) {
                        AppLog.debug("weeklyData", "AllMonthsAreEqual " + currentMonthName);
                        int skl1 = 0, skl2 = 0, energ = 0;
                        for (int i = 0; i < listOfDates.size(); i++) {
                            String skl1Val = "0";
                            String skl2Val = "0";
                            String energVal = "0";
                            try {
                                String selection = "date = ?";
                                Cursor cursor = database.query(currentMonthName, null, selection, new String[]{(String) listOfDates.get(i)}, null, null, "uniqueId");
                                if (cursor != null) {
                                    if (cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        skl1Val = cursor.getString(cursor.getColumnIndexOrThrow("SKL1"));
                                        skl2Val = cursor.getString(cursor.getColumnIndexOrThrow("SKL2"));
                                        energVal = cursor.getString(cursor.getColumnIndexOrThrow("Energization"));
                                        cursor.close();
                                    }
                                }
                            } catch (SQLiteException e) {
                                AppLog.warn("SQLiteException", e.getMessage());
                            }
                            skl1 += Integer.parseInt(skl1Val);
                            skl2 += Integer.parseInt(skl2Val);
                            energ += Integer.parseInt(energVal);
                        }
                        return (skl1 + "_" + skl2 + "_" + energ);
                    } else {
                        return "false";
                    }
                }
            } else {
                // Inside one year, both month tables use the current year's suffix, read from the
                // clock and not from the date list.
                String year = Calendar.getInstance(Locale.US).get(Calendar.YEAR) + "";
                year = year.substring(year.length() - 2);
                int currentYear = Integer.parseInt(year);
                AppLog.debug("SwarajSelvitiaDB", "weekly:all years are SAME");
                boolean AllMonthsAreEqual = true;
                int daysInFirstMonth = 0;
                for (Object item : listOfMonths) {
                    if (!item.equals(listOfMonths.get(0))) {
                        AllMonthsAreEqual = false;
                        break;
                    } else {
                        daysInFirstMonth++;
                    }
                }
                AppLog.debug("SwarajSelvitiaDB", "weekly: Months " + AllMonthsAreEqual + " m =" + daysInFirstMonth);

                // The same split as in the cross-year branch. The earlier month's number is
                // reduced by one to index getMonthName, and both names get the same year.
                if (!AllMonthsAreEqual) {
                    String differentMonthsTemp = (String) listOfMonths.get(daysInFirstMonth - 1);
                    int oldMonth = Integer.parseInt(differentMonthsTemp);
                    String differentMonthsName = getMonthName(oldMonth - 1).toLowerCase();
                    if (differentMonthsName.equals("invalid")) {
                        differentMonthsName = "";
                    } else {
                        differentMonthsName += "_" + currentYear;
                    }
                    AppLog.debug("weeklyData", "####### differentMonthsName = " + differentMonthsName);
                    if (!differentMonthsName.isEmpty()) {
                        // subList returns views backed by listOfDates, not copies. With
                        // daysInFirstMonth = 2 the earlier month gets indexes 0 and 1 and the
                        // current month 2 through 6.
                        listOfDatesFromOldMonths = listOfDates.subList(0, daysInFirstMonth);
                        listOfDatesFromCurrentMonths = listOfDates.subList(daysInFirstMonth, 7);
                        AppLog.debug("weeklyData", "listOfDatesFromCurrentMonths " + listOfDatesFromCurrentMonths);
                        String newMonth = (String) listOfMonths.get(daysInFirstMonth);
                        int currentMonth = Integer.parseInt(newMonth);
                        String currentMonthName = getMonthName(currentMonth - 1).toLowerCase();
                        if (currentMonthName.equals("invalid")) {
                            currentMonthName = "";
                        } else {
                            currentMonthName += "_" + currentYear;
                        }
                        AppLog.debug("weeklyData", "get Data of that month + current month " + currentMonthName + " & " + differentMonthsName);
                        int skl1 = 0, skl2 = 0, energ = 0;
                        // Builds one ? for each date, so two dates give "date IN (?,?)". Each
                        // month table is then summed with a single aggregate query instead of a
                        // query per day.
                        if (!listOfDatesFromOldMonths.isEmpty()) {
                            StringBuilder selectionSb = new StringBuilder();
                            for (int i = 0; i < listOfDatesFromOldMonths.size(); i++) {
                                selectionSb.append("?");
                                if (i < listOfDatesFromOldMonths.size() - 1) {
                                    selectionSb.append(",");
                                }
                            }
                            String selection = "date IN (" + selectionSb.toString() + ")";
                            // The list holds the String tokens from StringTokenizer, so toArray
                            // can produce a String[].
                            String[] selectionArgs = (String[]) listOfDatesFromOldMonths.toArray(new String[0]);

                            // SUM adds the TEXT counters numerically, because SQLite converts
                            // numeric text during arithmetic.
                            String[] columns = new String[]{"SUM(SKL1) AS total_skl1", "SUM(SKL2) AS total_skl2", "SUM(Energization) AS total_energ"};

                            try {
                                Cursor cursor = database.query(differentMonthsName, columns, selection, selectionArgs, null, null, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    int totalSkl1 = cursor.getInt(cursor.getColumnIndexOrThrow("total_skl1"));
                                    int totalSkl2 = cursor.getInt(cursor.getColumnIndexOrThrow("total_skl2"));
                                    int totalEnerg = cursor.getInt(cursor.getColumnIndexOrThrow("total_energ"));
                                    // The first table's totals are assigned, and the later month's
                                    // totals are added on top below.
                                    skl1 = totalSkl1;
                                    skl2 = totalSkl2;
                                    energ = totalEnerg;
                                    cursor.close();
                                }
                            } catch (SQLiteException e) {
                                AppLog.warn("SQLiteException", e.getMessage());
                            }

                        }
                        if (!listOfDatesFromCurrentMonths.isEmpty()) {
                            StringBuilder selectionSb = new StringBuilder();
                            for (int i = 0; i < listOfDatesFromCurrentMonths.size(); i++) {
                                selectionSb.append("?");
                                if (i < listOfDatesFromCurrentMonths.size() - 1) {
                                    selectionSb.append(",");
                                }
                            }
                            String selection = "date IN (" + selectionSb.toString() + ")";
                            String[] selectionArgs = (String[]) listOfDatesFromCurrentMonths.toArray(new String[0]);
                            String[] columns = new String[]{"SUM(SKL1) AS total_skl1", "SUM(SKL2) AS total_skl2", "SUM(Energization) AS total_energ"};
                            try {
                                // A missing table is logged, and the earlier month's totals are
                                // still returned.
                                Cursor cursor = database.query(currentMonthName, columns, selection, selectionArgs, null, null, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    int totalSkl1 = cursor.getInt(cursor.getColumnIndexOrThrow("total_skl1"));
                                    int totalSkl2 = cursor.getInt(cursor.getColumnIndexOrThrow("total_skl2"));
                                    int totalEnerg = cursor.getInt(cursor.getColumnIndexOrThrow("total_energ"));
                                    skl1 += totalSkl1;
                                    skl2 += totalSkl2;
                                    energ += totalEnerg;
                                    cursor.close();
                                }
                            } catch (SQLiteException e) {
                                AppLog.warn("SQLiteException", e.getMessage());
                            }
                        }
                        return (skl1 + "_" + skl2 + "_" + energ);
                    } else {
                        return "false";
                    }
                } else {
                    // The whole week falls in the current month of the current year, so one table
                    // with seven placeholders covers it.
                    String currentMonthName = Calendar.getInstance(Locale.US).getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH).toLowerCase();
                    currentMonthName += "_" + currentYear;
                    if (!currentMonthName.isEmpty() && !listOfDates.isEmpty()) {
                        StringBuilder selectionSb = new StringBuilder();
                        for (int i = 0; i < listOfDates.size(); i++) {
                            selectionSb.append("?");
                            if (i < listOfDates.size() - 1) {
                                selectionSb.append(",");
                            }
                        }
                        String selection = "date IN (" + selectionSb + ")";
                        String[] selectionArgs = (String[]) listOfDates.toArray(new String[0]);
                        String[] columns = new String[]{"SUM(SKL1) AS total_skl1", "SUM(SKL2) AS total_skl2", "SUM(Energization) AS total_energ"};
                        int skl1 = 0, skl2 = 0, energ = 0;
                        AppLog.debug("weeklyData", "AllMonthsAreEqual " + currentMonthName);
                        try {
                            Cursor cursor = database.query(currentMonthName, columns, selection, selectionArgs, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int totalSkl1 = cursor.getInt(cursor.getColumnIndexOrThrow("total_skl1"));
                                skl2 = cursor.getInt(cursor.getColumnIndexOrThrow("total_skl2"));
                                energ = cursor.getInt(cursor.getColumnIndexOrThrow("total_energ"));
                                skl1 = totalSkl1;
                                cursor.close();
                            }
                        } catch (SQLiteException e) {
                            AppLog.warn("SQLiteException", e.getMessage());
                        }
                        // When the table is missing, the logged exception leaves all three sums at
                        // 0, and the result is "0_0_0".
                        return (skl1 + "_" + skl2 + "_" + energ);
                    } else {
                        return "false";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "false";
    }

    /**
     * Moving the calendar back a month also moves the year back in January, so January looks in
     * december of the previous two-digit year. A row counts only when all three counters are
     * exactly the text "0". Returns the count as a string, and "0" when the table is missing,
     * because the exception is caught.
     */
    String countZeroRowsPreviousMonth() {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.add(Calendar.MONTH, -1);
        // "MMMM" with Locale.US gives the full English month name, and lowercasing it matches the
        // names used when the tables were created.
        SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMM", Locale.US);
        String previousMonthName = monthDateFormat.format(cal.getTime()).toLowerCase();
        String year = cal.get(Calendar.YEAR) % 100 + "";
        previousMonthName += "_" + year;
        int count = 0;
        try {
            Cursor cursor = database.query(previousMonthName, null, null, null, null, null, "uniqueId");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            String skl1 = cursor.getString(cursor.getColumnIndexOrThrow("SKL1"));
                            String skl2 = cursor.getString(cursor.getColumnIndexOrThrow("SKL2"));
                            String energization = cursor.getString(cursor.getColumnIndexOrThrow("Energization"));
                            if (skl1.equals("0") && skl2.equals("0") && energization.equals("0")) {
                                count++;
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count + "";
    }

    /**
     * Sums the interruption column over the whole previous month, with the same January rollback
     * as countZeroRowsPreviousMonth. Returns "0" when the query throws.
     */
    String getPreviousMonthInterruptions() {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.add(Calendar.MONTH, -1);
        SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMM", Locale.US);
        String previousMonthTableName = monthDateFormat.format(cal.getTime()).toLowerCase();
        String year = cal.get(Calendar.YEAR) % 100 + "";
        previousMonthTableName += "_" + year;
        Cursor cursor;
        int previousMonthTotalInterruption = 0;
        try {
            String query = "SELECT SUM(interruption) FROM " + previousMonthTableName;
            cursor = database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    previousMonthTotalInterruption = cursor.getInt(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return previousMonthTotalInterruption + "";
    }

    /**
     * There is no try here, so a missing current-month table throws SQLiteException straight to
     * the caller.
     */
    String getCurrentMonthInterruptions() {
        String query = "SELECT SUM(interruption) FROM " + getTableName(false);
        int currentMonthInterruptions = 0;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                currentMonthInterruptions = cursor.getInt(0);
                cursor.close();
            }
        }
        return currentMonthInterruptions + "";
    }

    /**
     * Returns the previous month's SKL1, SKL2 and Energization sums joined by underscores. A
     * failed query leaves "0_0_0".
     */
    String getPreviousMonthTotals() {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.add(Calendar.MONTH, -1);
        SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMM", Locale.US);
        String previousMonthTableName = monthDateFormat.format(cal.getTime()).toLowerCase();
        String year = cal.get(Calendar.YEAR) % 100 + "";
        previousMonthTableName += "_" + year;
        int previousMonthTotalSkl1 = 0, previousMonthTotalSkl2 = 0, previousMonthTotalEnergization = 0;
        try {
            String query = "SELECT SUM(SKL1),SUM(SKL2),SUM(Energization) FROM " + previousMonthTableName + ";";
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    previousMonthTotalSkl1 = cursor.getInt(0);
                    previousMonthTotalSkl2 = cursor.getInt(1);
                    previousMonthTotalEnergization = cursor.getInt(2);
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (previousMonthTotalSkl1 + "_" + previousMonthTotalSkl2 + "_" + previousMonthTotalEnergization);
    }

    /**
     * The same sums for the current month. As in getCurrentMonthInterruptions, exceptions from the
     * query reach the caller.
     */
    String getCurrentMonthTotals() {
        String query = "SELECT SUM(SKL1),SUM(SKL2),SUM(Energization) FROM " + getTableName(false);
        int currentMonthTotalSkl1 = 0, currentMonthTotalSkl2 = 0, currentMonthTotalEnergization = 0;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                currentMonthTotalSkl1 = cursor.getInt(0);
                currentMonthTotalSkl2 = cursor.getInt(1);
                currentMonthTotalEnergization = cursor.getInt(2);
                cursor.close();
            }
        }
        return (currentMonthTotalSkl1 + "_" + currentMonthTotalSkl2 + "_" + currentMonthTotalEnergization);
    }


    /**
     * Adds a row with all counters set to zero for this uniqueId and date to the current month
     * table. Returns -1 when a row with both values already exists. Because date alone is the
     * primary key, the same date under a different uniqueId makes insertOrThrow throw, and that is
     * also caught as -1. On success it returns the new row id.
     */
    long insertRegistration(String uniqueId, String date) {
        String TABLE = getTableName(false);
        try {
            AppLog.debug("INSERT_QUERY", "insertRegistrationDetails");
            String whereClause = "uniqueId=? AND date = ?;";
            Cursor cursor = database.query(TABLE, null, whereClause, new String[]{uniqueId, date}, null, null, "uniqueId");
            ContentValues values = new ContentValues();
            values.put("uniqueId", uniqueId);
            values.put("date", date);
            values.put("SKL1", "0");
            values.put("SKL2", "0");
            values.put("Energization", "0");
            values.put("interruption", "0");
            values.put("uploadStatus", "no");
            // A freshly registered row has an empty timestamp. The update methods fill it in
            // later.
            values.put("updateTimeStatus", "");
            if (cursor != null && cursor.getCount() > 0) {
                AppLog.debug("INSERT_QUERY", "ValueAlreadyExists");
                cursor.close();
                return -1;
            } else {
                AppLog.debug("INSERT_QUERY", "ValuesNotPresent insert first time.....");
                if (cursor != null) {
                    cursor.close();
                }
                return database.insertOrThrow(TABLE, null, values);
            }
        } catch (Exception e) {
            AppLog.debug("INSERT_QUERY", e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Adds a row with all counters set to zero to the current month's offline table for today's
     * day-of-month, such as "7". When that day already has a row, it returns true without writing.
     * hasEntryForDate runs outside the try, so a missing offline table throws to the caller.
     */
    boolean insertOfflineRegistration(String uniqueId) {
        boolean result = true;
        Calendar calendar = Calendar.getInstance(Locale.US);
        String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        String date = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        int fullYear = Calendar.getInstance(Locale.US).get(Calendar.YEAR);
        int year = fullYear % 100;

        // The stored table name carries the full four-digit year
        String dateName = month.toLowerCase() + "_" + fullYear;
        String offlineName = month.toLowerCase() + "_ofline" + "_" + year;
        AppLog.debug("INSERT_QUERY1234", "TABLE_LOG_DETAILS12345 =" + uniqueId);

        if (hasEntryForDate(offlineName, date)) {
            // Record exists with the specified date
            return true;
        }

        ContentValues values = new ContentValues();
        values.put("uniqueId", uniqueId);
        values.put("date", date);
        values.put("SKL1", "0");
        values.put("SKL2", "0");
        values.put("Energization", "0");
        values.put("interruption", "0");
        values.put("uploadStatus", "no");
        values.put("tableName", dateName);
        values.put("updateTimeStatus", "");

        try {
            database.beginTransaction();
            // Row ids start at 1, so any successful insert compares above zero.
            if (database.insertOrThrow(offlineName, null, values) > 0) {
                result = true;
            } else {
                result = false;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * An upsert by date into the current month table. It returns the new row id when it inserts,
     * the number of rows changed when it updates, and -1 after an exception. The existence check
     * and the write share one transaction.
     */
    long insertOrUpdateRecord(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String uploadStatus) {
        String TABLE = getTableName(false);
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("uniqueId", uniqueId);
            values.put("date", date);
            values.put("SKL1", skl1);
            values.put("SKL2", skl2);
            values.put("Energization", energization);
            values.put("interruption", interruption);
            values.put("uploadStatus", uploadStatus);
            values.put("updateTimeStatus", "" + Calendar.getInstance(Locale.US).getTime());
            database.beginTransaction();
            if (!hasEntryForDate(TABLE, date)) {
                result = database.insertOrThrow(TABLE, null, values);
            } else {
                result = database.update(TABLE, values, "date=?", new String[]{date});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Inserts only, into the previous month's table, with January falling back to December of the
     * previous year. A date that already has a row violates the primary key and returns -1.
     */
    long insertPreviousMonthRecord(String uniqueId, String date, String skl1Val, String skl2Val, String energization, String interruption, String uploadStatus) {
        long result = -1;
        try {
            Calendar calendar = Calendar.getInstance(Locale.US);
            calendar.add(Calendar.MONTH, -1);
            String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
            int year = calendar.get(Calendar.YEAR) % 100;
            String TABLE = month.toLowerCase() + "_" + year;
            ContentValues values = new ContentValues();
            values.put("uniqueId", uniqueId);
            values.put("date", date);
            values.put("SKL1", skl1Val);
            values.put("SKL2", skl2Val);
            values.put("Energization", energization);
            values.put("interruption", interruption);
            values.put("uploadStatus", uploadStatus);
            values.put("updateTimeStatus", "" + Calendar.getInstance(Locale.US).getTime());
            database.beginTransaction();
            result = database.insertOrThrow(TABLE, null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * An upsert by date into the current month table. Returns true when the update or insert
     * changed a row, and false on any exception, after rolling back.
     */
    boolean saveRecord(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String uploadStatus) {
        boolean result = true;
        ContentValues values = new ContentValues();
        values.put("uniqueId", uniqueId);
        values.put("date", date);
        values.put("SKL1", skl1);
        values.put("SKL2", skl2);
        values.put("Energization", energization);
        values.put("interruption", interruption);
        values.put("uploadStatus", uploadStatus);
        values.put("updateTimeStatus", "" + Calendar.getInstance(Locale.US).getTime());
        try {
            database.beginTransaction();
            String TABLE = getTableName(false);
            String cond = "date" + " like ?";
            Cursor cursor = database.query(TABLE, null, cond, new String[]{date}, null, null, "uniqueId");
            if (cursor != null && cursor.getCount() > 0) {
                if (database.update(TABLE, values, "date=?", new String[]{date}) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                cursor.close();
            } else {
                if (database.insertOrThrow(TABLE, null, values) > 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * A single insert that runs outside any transaction. The date is written as zero-padded
     * dd/MM/yyyy and the time as 24-hour HH:mm:ss. Returns the new sr_no, or -1 when the insert
     * throws.
     */
    long insertLogDetails(String uniqueId, String action) {
        String TABLE = "log_details";
        try {
            AppLog.debug("INSERT_QUERY", "insertLogData");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            Date now = new Date();
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            ContentValues values = new ContentValues();
            values.put("uniqueId", uniqueId);
            values.put("date", dateFormat.format(now) + "");
            // Concatenating with "" turns a null action into the text "null", so the NOT NULL
            // column is never given a null.
            values.put("action_perform", action + "");
            values.put("time", timeFormat.format(now) + "");
            long rowId = database.insertOrThrow(TABLE, null, values);
            Log.i("INSERT_QUERY", "TABLE_LOG_DETAILS =" + TABLE);
            for (String key : values.keySet()) {
                Log.d("ContentValuesPrint", key + " = " + values.get(key));
            }
            AppLog.debug("INSERT_QUERY", "TABLE_LOG_DETAILS =" + TABLE);
            return rowId;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Same upsert as saveRecord, but into the month table named by month and year. A year that
     * is not an integer, or a table that does not exist, ends in the catch and returns false.
     */
    boolean saveRecordForYear(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String month, String year, String uploadStatus) {
        boolean result = true;
        ContentValues values = new ContentValues();
        values.put("uniqueId", uniqueId);
        values.put("date", date);
        values.put("SKL1", skl1);
        values.put("SKL2", skl2);
        values.put("Energization", energization);
        values.put("interruption", interruption);
        values.put("uploadStatus", uploadStatus);
        values.put("updateTimeStatus", "" + Calendar.getInstance(Locale.US).getTime());
        try {
            database.beginTransaction();
            // Only the last two digits of the year matter, so a four-digit year and its two-digit
            // form name the same quoted table, which can be passed as is to query, update and
            // insert.
            String tableName = getYearTableName(month, Integer.parseInt(year));
            String cond = "date" + " like ?";
            Cursor cursor = database.query(tableName, null, cond, new String[]{date}, null, null, "uniqueId");
            if (cursor != null && cursor.getCount() > 0) {
                if (database.update(tableName, values, "date=?", new String[]{date}) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                cursor.close();
            } else {
                if (database.insertOrThrow(tableName, null, values) > 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }
}

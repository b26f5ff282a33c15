/*
 * Wraps every OfflineDatabase operation in an open, delegate and close sequence, so callers never
 * manage the connection themselves. Each public method brackets exactly one OfflineDatabase call
 * with open() and a close() in finally, so the close runs even when the call throws. Where
 * OfflineDatabase returns a row id, the method turns it into a boolean by treating -1 as failure.
 * Many methods only forward to another method here, so changing a behaviour means changing the
 * method that does the work.
 */
package app.offline.storage;

import java.util.List;

/**
 * The local store the screens and services call. Each call opens OfflineDatabase, delegates and
 * closes it again. Where several names do one thing, one method does the work and the others hand
 * to it.
 */
public class DatabaseHelper {
    /**
     * Obtained once in the constructor. Every method opens and closes this same object rather than
     * holding it open between calls.
     */
    private final OfflineDatabase offlineDatabase;

    public DatabaseHelper() {
        offlineDatabase = OfflineDatabase.getInstance();
    }

    public boolean tableExists(String tableName) {
        offlineDatabase.open();
        try {
            return offlineDatabase.tableExists(tableName);
        } finally {
            offlineDatabase.close();
        }
    }

    /**
     * Creates the named table through createMonthTable, whatever name is given, and returns
     * OfflineDatabase's boolean unchanged.
     */
    public boolean createTable(String tableName) {
        offlineDatabase.open();
        try {
            return offlineDatabase.createMonthTable(tableName);
        } finally {
            offlineDatabase.close();
        }
    }

    /**
     * insertRegistration returns a row id. Only -1 maps to false, so any other id, including 0,
     * reports success.
     */
    public boolean insertRecord(String uniqueId, String date) {
        offlineDatabase.open();
        try {
            return offlineDatabase.insertRegistration(uniqueId, date) != -1;
        } finally {
            offlineDatabase.close();
        }
    }

    /**
     * Writes through insertOfflineRegistration, which is a different call from insertRecord's.
     * insertDateIntoOfflineTable is an alias of this method.
     */
    public boolean insertDate(String uniqueId) {
        offlineDatabase.open();
        try {
            return offlineDatabase.insertOfflineRegistration(uniqueId);
        } finally {
            offlineDatabase.close();
        }
    }

    public boolean insertDateIntoOfflineTable(String uniqueId) {
        return insertDate(uniqueId);
    }

    /**
     * Returns the raw id from insertLogDetails without mapping -1, so a caller must check for -1
     * itself. writeLog forwards here.
     */
    public long insertLogData(String uniqueId, String action) {
        offlineDatabase.open();
        try {
            return offlineDatabase.insertLogDetails(uniqueId, action);
        } finally {
            offlineDatabase.close();
        }
    }

    public long writeLog(String uniqueId, String action) {
        return insertLogData(uniqueId, action);
    }

    /**
     * Goes through updateCounts, while updateOffline uses updateOfflineCounts. Both pass the three
     * count strings on unchanged.
     */
    public boolean updateComplete(String uniqueId, String skl1, String skl2, String energization) {
        offlineDatabase.open();
        try {
            return offlineDatabase.updateCounts(uniqueId, skl1, skl2, energization);
        } finally {
            offlineDatabase.close();
        }
    }

    public boolean updateOffline(String uniqueId, String skl1, String skl2, String energization) {
        offlineDatabase.open();
        try {
            return offlineDatabase.updateOfflineCounts(uniqueId, skl1, skl2, energization);
        } finally {
            offlineDatabase.close();
        }
    }

    /**
     * The two interruption updates differ only in the OfflineDatabase call: updateInterruption
     * here, updateOfflineInterruption below.
     */
    public boolean updateTableOnInterruption(String uniqueId, String value) {
        offlineDatabase.open();
        try {
            return offlineDatabase.updateInterruption(uniqueId, value);
        } finally {
            offlineDatabase.close();
        }
    }

    public boolean updateTableOnInterruptionOfflineTable(String uniqueId, String value) {
        offlineDatabase.open();
        try {
            return offlineDatabase.updateOfflineInterruption(uniqueId, value);
        } finally {
            offlineDatabase.close();
        }
    }

    /**
     * Returns whatever getWeeklyTotals yields. getOfflineSummary forwards here, so both give the
     * same string.
     */
    public String getLastRecord() {
        offlineDatabase.open();
        try {
            return offlineDatabase.getWeeklyTotals();
        } finally {
            offlineDatabase.close();
        }
    }

    public String getOfflineSummary() {
        return getLastRecord();
    }

    /**
     * Returns the raw List from getUnsyncedRecords. getPendingLogs forwards here, so both names
     * yield the same records.
     */
    public List getOfflineRecords() {
        offlineDatabase.open();
        try {
            return offlineDatabase.getUnsyncedRecords();
        } finally {
            offlineDatabase.close();
        }
    }

    public List getPendingLogs() {
        return getOfflineRecords();
    }

    /**
     * clearData, clearWeeklyTable and clearSyncedRecords all end in OfflineDatabase.clearTable, so
     * all three clear the same data.
     */
    public boolean clearData() {
        offlineDatabase.open();
        try {
            return offlineDatabase.clearTable();
        } finally {
            offlineDatabase.close();
        }
    }

    public boolean clearWeeklyTable() {
        return clearData();
    }

    public boolean clearSyncedRecords() {
        return clearData();
    }

    /**
     * Ends in clearOfflineTable; clearMonthlyTable forwards here.
     */
    public boolean clearOfflineData() {
        offlineDatabase.open();
        try {
            return offlineDatabase.clearOfflineTable();
        } finally {
            offlineDatabase.close();
        }
    }

    public boolean clearMonthlyTable() {
        return clearOfflineData();
    }

    /**
     * clearYearlyTable and resetSyncFlags both forward here, so either one runs clearLogDetails.
     */
    public boolean clearLogs() {
        offlineDatabase.open();
        try {
            return offlineDatabase.clearLogDetails();
        } finally {
            offlineDatabase.close();
        }
    }

    public boolean clearYearlyTable() {
        return clearLogs();
    }

    public boolean resetSyncFlags() {
        return clearLogs();
    }

    /**
     * insertOrUpdateRecord returns a row id, so -1 maps to false and every other value to true.
     * All seven values pass through as strings.
     */
    public boolean insertServerRecord(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String uploadStatus) {
        offlineDatabase.open();
        try {
            return offlineDatabase.insertOrUpdateRecord(uniqueId, date, skl1, skl2, energization, interruption, uploadStatus) != -1;
        } finally {
            offlineDatabase.close();
        }
    }

    /**
     * This seven-argument form saves through saveRecord, and insertWeeklyRecord forwards here. The
     * overload below adds month and year and uses a different OfflineDatabase method.
     */
    public boolean insertUpdatedRecord(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String uploadStatus) {
        offlineDatabase.open();
        try {
            return offlineDatabase.saveRecord(uniqueId, date, skl1, skl2, energization, interruption, uploadStatus);
        } finally {
            offlineDatabase.close();
        }
    }

    public boolean insertWeeklyRecord(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String uploadStatus) {
        return insertUpdatedRecord(uniqueId, date, skl1, skl2, energization, interruption, uploadStatus);
    }

    /**
     * The nine-argument overload, chosen by argument count, saves through saveRecordForYear.
     * insertUpdatedMonthlyRecord and insertMonthlyRecord both forward here.
     */
    public boolean insertUpdatedRecord(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String month, String year, String uploadStatus) {
        offlineDatabase.open();
        try {
            return offlineDatabase.saveRecordForYear(uniqueId, date, skl1, skl2, energization, interruption, month, year, uploadStatus);
        } finally {
            offlineDatabase.close();
        }
    }

    public boolean insertUpdatedMonthlyRecord(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String month, String year, String uploadStatus) {
        return insertUpdatedRecord(uniqueId, date, skl1, skl2, energization, interruption, month, year, uploadStatus);
    }

    public boolean insertMonthlyRecord(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String month, String year, String uploadStatus) {
        return insertUpdatedRecord(uniqueId, date, skl1, skl2, energization, interruption, month, year, uploadStatus);
    }

    /**
     * insertPreviousMonthRecord returns a row id, which maps to a boolean through the same -1
     * check as insertServerRecord.
     */
    public boolean insertExistingRecord(String uniqueId, String date, String skl1, String skl2, String energization, String interruption, String uploadStatus) {
        offlineDatabase.open();
        try {
            return offlineDatabase.insertPreviousMonthRecord(uniqueId, date, skl1, skl2, energization, interruption, uploadStatus) != -1;
        } finally {
            offlineDatabase.close();
        }
    }

    /**
     * The readers from here down each return one string straight from OfflineDatabase, with no
     * parsing or caching.
     */
    public String getReviewData() {
        offlineDatabase.open();
        try {
            return offlineDatabase.getCurrentMonthTotals();
        } finally {
            offlineDatabase.close();
        }
    }

    public String getInterruptionCount() {
        offlineDatabase.open();
        try {
            return offlineDatabase.getCurrentMonthInterruptions();
        } finally {
            offlineDatabase.close();
        }
    }

    public String getLastMonthSkills() {
        offlineDatabase.open();
        try {
            return offlineDatabase.getPreviousMonthTotals();
        } finally {
            offlineDatabase.close();
        }
    }

    public String getLastMonthInterruptionCount() {
        offlineDatabase.open();
        try {
            return offlineDatabase.getPreviousMonthInterruptions();
        } finally {
            offlineDatabase.close();
        }
    }

    /**
     * The zero-row count comes back as a String and is passed on unparsed.
     */
    public String getLastMonthMissedDays() {
        offlineDatabase.open();
        try {
            return offlineDatabase.countZeroRowsPreviousMonth();
        } finally {
            offlineDatabase.close();
        }
    }
}

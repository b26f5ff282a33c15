/*
 * Wraps a platform AccessibilityRecord so callers can set scroll, index and item-count properties
 * through one object. Instance setters forward to the wrapped record. The static setters act on a
 * record passed in directly and never touch a wrapper. Equality and hashing follow the wrapped
 * record, and two wrappers around null records count as equal.
 */
package app.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {
    private final AccessibilityRecord record;

    /**
     * Accepts any Object and casts it, so a non-record argument fails here with
     * ClassCastException; a null argument is kept, and any later instance setter then throws
     * NullPointerException.
     */
    public AccessibilityRecordCompat(Object object) {
        this.record = (AccessibilityRecord) object;
    }

    /**
     * Takes a record from the platform's obtain() and wraps it.
     */
    public static AccessibilityRecordCompat obtain()
    {
        return new AccessibilityRecordCompat(AccessibilityRecord.obtain());
    }

    /**
     * The static helpers need no wrapper and work on whatever raw record the caller holds.
     */
    public static void setMaxScrollX(AccessibilityRecord accessibilityRecord, int maxScrollX) {
        accessibilityRecord.setMaxScrollX(maxScrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord accessibilityRecord, int maxScrollY) {
        accessibilityRecord.setMaxScrollY(maxScrollY);
    }

    public static void setSource(AccessibilityRecord accessibilityRecord, View view, int virtualDescendantId)
    {
        accessibilityRecord.setSource(view, virtualDescendantId);
    }

    public void setFromIndex(int fromIndex) {
        this.record.setFromIndex(fromIndex);
    }

    public void setItemCount(int itemCount) {
        this.record.setItemCount(itemCount);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AccessibilityRecordCompat)) {
            return false;
        }
        AccessibilityRecordCompat accessibilityRecordCompat = (AccessibilityRecordCompat)object;
        if (this.record == null) {
            if (accessibilityRecordCompat.record != null) {
                return false;
            }
        } else if (!this.record.equals(accessibilityRecordCompat.record)) {
            return false;
        }
        return true;
    }

    public void setScrollable(boolean scrollable)
    {
        this.record.setScrollable(scrollable);
    }

    public void setToIndex(int toIndex)
    {
        this.record.setToIndex(toIndex);
    }

    /**
     * Returns 0 for a null record and otherwise the record's own hash, so two wrappers that equals
     * treats as equal always hash alike.
     */
    @Override
    public int hashCode() {
        if (this.record == null) {
            return 0;
        }
        return this.record.hashCode();
    }
}

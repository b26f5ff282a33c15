/*
 * Lets network failures reach listeners as one checked type; the tag is fixed at construction and
 * getTag only reads it.
 */
package util;

/** A failed server call: a message for the user and a short tag naming the failure. */
public class ApiException extends Exception {

    private final String tag;

    public ApiException(String message, String tag) {
        super(message);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}

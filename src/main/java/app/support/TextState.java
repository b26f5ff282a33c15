/*
 * Holds one private text value that starts as an empty string, not null.
 */
package app.support;

public class TextState {

    private String text = "";

}

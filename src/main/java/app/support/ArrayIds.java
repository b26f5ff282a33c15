/*
 * Holds a single fixed integer identifier, spinner_data, as a static field.
 */
package app.support;

public abstract class ArrayIds {
    public static int spinner_data = 2130903040;
}

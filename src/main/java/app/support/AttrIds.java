/*
 * Holds two fixed integer literals, attrA and attrB, as static fields.
 */
package app.support;

public abstract class AttrIds {
    public static int attrA = 2130771996;
    public static int attrB = 2130771997;
}

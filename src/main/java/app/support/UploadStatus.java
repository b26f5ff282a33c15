/*
 * Both flags are mutable statics that start false until code sets them.
 */
package app.support;

/** Upload flags shared by the player screen and the player service. */
public class UploadStatus {

    public static boolean active;

    public static boolean success;
}

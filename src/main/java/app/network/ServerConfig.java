/*
 * Maps each server URL onto an optional override base, and re-reads the property on every call.
 */
package app.network;

/**
 * The one server setting: the system property "app.server" (a base such as
 * http://127.0.0.1:8089/) points every server URL the code names at that base, keeping the
 * URL's host as the first path segment. Unset, each URL is used exactly as written.
 */
public final class ServerConfig {

    private ServerConfig() {
    }

    public static String url(String url) {
        String base = System.getProperty("app.server");
        if (base == null || base.isEmpty()) {
            return url;
        }
        return (base.endsWith("/") ? base : base + "/") + url.replaceFirst("^https?://", "");
    }
}

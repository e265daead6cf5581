package io.moderne.cli.utils;

import java.net.URL;

import kong.unirest.Unirest;

public class HttpUtils {
    private HttpUtils() {}

    /**
     * Makes the shared Unirest client skip certificate checks when asked, or check them again.
     */
    public static void maybeSkipSsl(boolean skipSsl) {
        // reset() puts the whole shared config back to defaults, so it runs only when the current
        // SSL setting differs from the one asked for.
        if (Unirest.config().isVerifySsl() == skipSsl) {
            Unirest.config().reset().verifySsl(!skipSsl);
        }
    }

    public static String urlWithPath(URL url, String path) {
        String base = url.toString();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}

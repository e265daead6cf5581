/*
 * Settings shared by HTTP tools: URL, certificate skipping and connectivity-check skipping.
 */
package io.moderne.dx.config;

import java.net.URL;

public interface HttpToolConfiguration {
    URL getUrl();

    boolean isSkipSsl();

    boolean isSkipValidateConnectivity();
}

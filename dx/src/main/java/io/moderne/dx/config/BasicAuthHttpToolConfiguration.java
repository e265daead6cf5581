/*
 * Adds a username and password to an HTTP tool's settings and builds the Basic Authorization
 * header from them.
 */
package io.moderne.dx.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.openrewrite.internal.StringUtils;

public interface BasicAuthHttpToolConfiguration extends HttpToolConfiguration {
    String getUsername();

    String getPassword();

    default boolean hasBasicAuthCredentials() {
        return !StringUtils.isBlank(getUsername()) && !StringUtils.isBlank(getPassword());
    }

    default String createEncodedBasicAuthHeader() {
        // Encodes username:password as UTF-8, then Base64.
        return "Basic " + Base64.getEncoder().encodeToString((getUsername() + ":" + getPassword()).getBytes(StandardCharsets.UTF_8));
    }
}

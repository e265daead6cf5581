package io.moderne.cli.config;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.With;
import org.openrewrite.internal.lang.Nullable;

/**
 * Equality and hashing use only host, so tenants that differ only in apiHost, authorization or
 * skipSsl are equal.
 */
@Value
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@With
public class Tenant {
    URL host;

    URL apiHost;

    @Nullable
    String authorization;

    boolean skipSsl;

    /**
     * Two {@link Tenant} are considered equal iff their {@link Tenant#host} is equal.
     *
     * @return the host of this tenant
     */
    @EqualsAndHashCode.Include
    public URL getHost() {
        return host;
    }

    /**
     * @return apiHost if set, default calculated apiHost otherwise
     */
    public URL getApiHost() {
        // Null apiHost is derived on every call and never stored.
        if (apiHost == null) {
            try {
                return URI.create(host.getProtocol() + "://api." + host.getHost()).toURL();
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }
        return apiHost;
    }
}

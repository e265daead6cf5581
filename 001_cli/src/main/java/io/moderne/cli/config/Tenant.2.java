package io.moderne.cli.config;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.With;
import org.openrewrite.internal.lang.Nullable;

@Value
@With
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Tenant {
    @EqualsAndHashCode.Include
    URL host;
    URL apiHost;
    @Nullable
    String authorization;
    boolean skipSsl;

    public URL getApiHost() {
        if(apiHost == null) {
            try {
                return URI.create(this.host.getProtocol() + "://api." + this.host.getHost()).toURL();
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }
        return apiHost;
    }
}

/*
 * Adapts OpenRewrite's HttpSender to its own Unirest instance, so certificate checking and socket
 * timeout are set per sender rather than on Unirest's shared configuration. send copies the
 * method, URL, headers and any body onto a Unirest request and wraps the status and bytes in an
 * OpenRewrite response.
 */
package io.moderne.cli.http;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Map;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.ipc.http.HttpSender;

/**
 * Sends OpenRewrite's HTTP requests (poms and jars of recipe artifacts) through Unirest.
 */
public class UnirestHttpSender implements HttpSender {
    private final boolean skipSsl;
    private final UnirestInstance unirest;

    public UnirestHttpSender(boolean skipSsl) {
        this(skipSsl, null);
    }

    private UnirestHttpSender(boolean skipSsl, @Nullable Duration socketTimeout) {
        this.skipSsl = skipSsl;
        this.unirest = Unirest.spawnInstance();
        unirest.config().verifySsl(!skipSsl);
        if (socketTimeout != null) {
            unirest.config().socketTimeout((int) socketTimeout.toMillis());
        }
    }

    /**
     * Builds a new sender with its own Unirest instance rather than changing this one, keeping the
     * skipSsl setting.
     */
    public UnirestHttpSender withSocketTimeout(Duration socketTimeout) {
        return new UnirestHttpSender(skipSsl, socketTimeout);
    }

    @Override
    public Response send(Request request) {
        HttpRequestWithBody http = unirest.request(request.getMethod().name(), request.getUrl().toString());
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            http.header(header.getKey(), header.getValue());
        }
        byte[] entity = request.getEntity();
        // A null or zero-length entity sends no body at all.
        HttpResponse<byte[]> response = entity == null || entity.length == 0 ? http.asBytes() : http.body(entity).asBytes();
        byte[] body = response.getBody();
        // The body is already fully in memory, so closing the response has nothing to release.
        return new Response(response.getStatus(), body == null ? null : new ByteArrayInputStream(body), () -> {
        });
    }
}

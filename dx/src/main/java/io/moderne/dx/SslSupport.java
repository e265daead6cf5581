/*
 * Configures a WebClient builder to connect through a Reactor Netty client whose TLS context
 * accepts every server certificate without checking it.
 */
package io.moderne.dx;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import javax.net.ssl.SSLException;

import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

public class SslSupport {
    private SslSupport() {}

    /**
     * Makes the client trust any certificate.
     */
    public static WebClient.Builder disableSslVerification(WebClient.Builder builder) {
        try {
            SslContext sslContext = SslContextBuilder.forClient()
                    .trustManager(InsecureTrustManagerFactory.INSTANCE)
                    .build();
            HttpClient httpClient = HttpClient.create().secure(ssl -> ssl.sslContext(sslContext));
            // This connector replaces any connector set on the builder earlier.
            return builder.clientConnector(new ReactorClientHttpConnector(httpClient));
        } catch (SSLException e) {
            // SSLException is checked, so building the context wraps it in an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}

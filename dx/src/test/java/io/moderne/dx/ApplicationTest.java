/*
 * Launches the whole application in-process through main, with user.home redirected to a temporary
 * folder. It then checks the health and metrics endpoints and where the configuration root lands,
 * and that two configurations stop startup.
 */
package io.moderne.dx;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Starts the service as its users do, through {@link Application#main}.
 */
class ApplicationTest {
    static String userHome;
    static Path home;

    /**
     * Runs before any start so the configuration root is resolved under the temporary home; the
     * real value is kept for restoring.
     */
    @BeforeAll
    static void home() throws Exception {
        userHome = System.getProperty("user.home");
        home = Files.createTempDirectory("dx-home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", userHome);
    }

    /**
     * Port 0 lets the OS pick a free port, and closing the socket frees it again, so the port is
     * likely, not certain, to still be free when used.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void startsWithHealthAndMetricsAndSkipsConnectivityChecksWhenAsked() throws Exception {
        int port = freePort();
        // A port with nothing listening, used as an unreachable Maven repository; the skip flag
        // lets startup go on regardless.
        int closed = freePort();
        Application.main(new String[]{"--server.port=" + port,
                "--moderne.dx.maven[0].url=http://localhost:" + closed,
                "--moderne.dx.maven[0].skipValidateConnectivity=true"});

        WebTestClient client = WebTestClient.bindToServer().baseUrl("http://localhost:" + port).build();
        client.get().uri("/actuator/health").exchange().expectStatus().isOk().expectBody().jsonPath("$.status").isEqualTo("UP");
        assertThat(client.get().uri("/actuator/prometheus").exchange().expectStatus().isOk()
                .expectBody(String.class).returnResult().getResponseBody()).contains("application_ready_time_seconds");
        assertThat(home.resolve(".moderne/dx")).isEqualTo(io.moderne.cli.config.ConfigurationDirectory.getRootDir());
    }

    @Test
    void refusesToStartWithAnUnreachableRepository() throws Exception {
        int closed = freePort();
        assertThatThrownBy(() -> Application.main(new String[]{"--server.port=" + freePort(),
                "--moderne.dx.maven[0].url=http://localhost:" + closed}))
                .hasStackTraceContaining("Connection verification errored");
    }

    @Test
    void refusesToStartWithBothOrganizationSources() {
        assertThatThrownBy(() -> Application.main(new String[]{"--server.port=0",
                "--moderne.dx.organization.url=http://localhost:1/graphql",
                "--moderne.dx.organization.reposCsv=repos.csv"}))
                .hasStackTraceContaining("organization.url and organization.reposCsv are mutually exclusive");
    }
}

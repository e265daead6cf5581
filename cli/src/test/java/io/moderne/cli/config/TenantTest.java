/*
 * Checks that a tenant's API host defaults to the app host with an api. prefix, and that
 * withApiHost overrides it without changing equality.
 */
package io.moderne.cli.config;

import java.net.URI;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class TenantTest {

    @Test
    void apiHostIsDerivedUnlessSet() throws Exception {
        Tenant tenant = new Tenant(URI.create("https://app.example.com").toURL(), null, null, false);
        assertThat(tenant.getApiHost()).hasToString("https://api.app.example.com");

        Tenant explicit = tenant.withApiHost(URI.create("http://localhost:8080").toURL());
        assertThat(explicit.getApiHost()).hasToString("http://localhost:8080");
        assertThat(explicit).isEqualTo(tenant);
    }
}

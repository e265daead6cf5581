/*
 * Binds the moderne.dx properties into one validated, immutable object. Null-safe helpers supply
 * sync defaults, read the recipe flag, and merge both repository kinds.
 */
package io.moderne.dx.config;

import io.moderne.dx.validators.connectivity.CanConnect;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@Value
@ConfigurationProperties("moderne.dx")
public class DxConfiguration {

    /**
     * Each element is checked by the CanConnect validator at binding time.
     */
    List<@CanConnect ArtifactoryConfiguration> artifactory;

    List<@CanConnect MavenConfiguration> maven;

    String licenseKey;

    List<String> token;

    List<ScmConfiguration> scm;

    OrganizationConfiguration organization;

    ArtifactSync artifactSync;

    StorageConfig storage;

    RecipeConfig recipe;

    /**
     * A missing artifactSync block gives the same default as a block without an interval.
     */
    public Duration artifactSyncInterval() {
        return this.artifactSync == null ? ArtifactSync.DEFAULT_INTERVAL : this.artifactSync.interval();
    }

    public LocalDate getArtifactSyncSince() {
        return this.artifactSync == null ? ArtifactSync.DEFAULT_SINCE : this.artifactSync.since();
    }

    /**
     * An unset recipe block or an unset flag both read as false.
     */
    public boolean isUseOnlyConfigured() {
        return this.recipe != null && Boolean.TRUE.equals(this.recipe.useOnlyConfigured());
    }

    /**
     * Builds a new list on each call, Maven entries first; either list may be absent and is then
     * skipped.
     */
    public List<ArtifactRepository> artifactRepositories() {
        List<ArtifactRepository> out = new ArrayList<>();
        if (maven != null) {
            out.addAll(maven);
        }
        if (artifactory != null) {
            out.addAll(artifactory);
        }
        return out;
    }
}

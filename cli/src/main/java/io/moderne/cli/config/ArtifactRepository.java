/*
 * Turns one configured recipe repository into Maven settings with a single profile that is active
 * by default and holds that repository. It adds a catch-all mirror onto the repository only when
 * default remote repositories are disabled. It adds a server entry carrying the HTTP header only
 * when a header is set.
 */
package io.moderne.cli.config;

import java.net.URL;
import java.util.Collections;

import lombok.Value;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.internal.RawRepositories;

/**
 * A Maven repository that recipe jars are resolved from.
 */
@Value
public class ArtifactRepository {
    /**
     * One id is shared by the repository, profile, active profile, mirror and server, so the
     * settings entries refer to one another.
     */
    private static final String ID = "moderne-recipes";

    URL url;

    boolean skipSsl;

    @Nullable
    MavenSettings.HttpHeader header;

    /**
     * @param enableDefaultRemoteRepositories when false, every other repository is mirrored onto this one.
     * @return settings with one active profile holding this repository.
     */
    public MavenSettings toMavenSettings(boolean enableDefaultRemoteRepositories) {
        RawRepositories repositories = new RawRepositories();
        // Both the release and the snapshot policies are enabled, so artifacts of either kind
        // resolve from this URL.
        repositories.setRepositories(Collections.singletonList(new RawRepositories.Repository(ID, url.toString(),
                new RawRepositories.ArtifactPolicy("true"), new RawRepositories.ArtifactPolicy("true"))));
        return new MavenSettings(null,
                new MavenSettings.Profiles(Collections.singletonList(new MavenSettings.Profile(ID, null, repositories))),
                new MavenSettings.ActiveProfiles(Collections.singletonList(ID)),
                enableDefaultRemoteRepositories ? null : new MavenSettings.Mirrors(Collections.singletonList(
                        new MavenSettings.Mirror(ID, url.toString(), "*", null, null))),
                header == null ? null : new MavenSettings.Servers(Collections.singletonList(new MavenSettings.Server(ID, null, null,
                        new MavenSettings.ServerConfiguration(Collections.singletonList(header), null)))));
    }
}

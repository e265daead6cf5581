package io.moderne.dx.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.openrewrite.internal.lang.Nullable;

/**
 * Configuration of a Maven repository.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MavenConfiguration implements ArtifactRepository {

    /**
     * URL of the repository.
     */
    URL url;

    /**
     * A username to authenticate to the repository.
     */
    @Nullable
    @ToString.Exclude
    transient String username;

    /**
     * A password to authenticate to the repository.
     */
    @Nullable
    @ToString.Exclude
    transient String password;

    /**
     * A path to the local repository. Defaults to {@code .moderne-maven} in the user's home directory.
     */
    @Nullable
    String localRepository;

    @Setter
    boolean valid;

    /**
     * Skip SSL verification when connecting to the Maven repository.
     */
    boolean skipSsl;

    /**
     * Skip validating connectivity to the Maven repository at configuration validation time.
     */
    boolean skipValidateConnectivity;

    /**
     * Whether to allow downloads from remote repository's release repositories.
     */
    @Nullable
    Boolean releases;

    /**
     * Whether to allow downloads from remote repository's snapshot repositories.
     */
    @Nullable
    Boolean snapshots;

    /**
     * Whether this repository is a source of ASTs.
     */
    @Nullable
    Boolean astSource;

    /**
     * Whether to allow recipe installation from this repository. To disallow this, you must explicitly set this to false.
     */
    @Nullable
    Boolean recipeSource;

    public Path getLocalRepository() {
        // A null value falls back to .moderne-maven under the user.home directory. A relative path
        // is resolved against the working directory wherever it is used.
        return localRepository == null ?
                Paths.get(System.getProperty("user.home")).resolve(".moderne-maven") :
                Paths.get(localRepository);
    }

    /**
     * Only an explicit false disables this. Null means allowed, so an omitted setting permits
     * downloads.
     */
    public Boolean getReleases() {
        return releases == null || releases;
    }

    /**
     * Same default as releases: null and true both allow snapshot downloads.
     */
    public Boolean getSnapshots() {
        return snapshots == null || snapshots;
    }

    /**
     * Null counts as true, unlike getAstSource, which returns the raw value and may return null.
     */
    public boolean isAstSource() {
        return astSource == null || astSource;
    }

    /**
     * Only an explicit false disallows recipe installation from this repository.
     */
    @Override
    public boolean isRecipeSource() {
        return recipeSource == null || recipeSource;
    }

    @Override
    public URI getUri() {
        // toURI rejects URLs that are not valid URIs, such as ones with unencoded spaces. The
        // checked exception is rethrown unchecked.
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isSkipSsl() {
        return skipSsl;
    }

    @Override
    public boolean isSkipValidateConnectivity() {
        return skipValidateConnectivity;
    }

    /**
     * Returns the raw value, so null stays null. Use isAstSource for the defaulted answer.
     */
    public Boolean getAstSource() {
        return astSource;
    }

    public Boolean getRecipeSource() {
        return recipeSource;
    }
}

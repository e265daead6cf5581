/*
 * Settings for one Artifactory server used as an artifact source: credentials, the AQL filters
 * that locate AST files, TLS and connectivity switches, and whether it also supplies recipes.
 */
package io.moderne.dx.config;

import jakarta.validation.constraints.NotEmpty;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.openrewrite.internal.lang.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ArtifactoryConfiguration implements ArtifactRepository {

    URL url;
    /**
     * Credentials are left out of toString and, being transient, out of Java serialization.
     */
    @Nullable
    @ToString.Exclude
    transient String username;
    @Nullable
    @ToString.Exclude
    transient String password;

    /**
     * Query parameters to be used when querying for AST files in the artifactory server.
     */

    @NotEmpty(message = "Artifactory query must be provided. See https://docs.example/administrator-documentation/dx/how-to-guides/configure-dx-with-artifactory-access")
    List<String> astQueryFilters;

    boolean valid;
    boolean skipSsl;

    boolean skipValidateConnectivity;

    /**
     * Boxed so that an absent setting can be told apart from an explicit false.
     */
    @Nullable Boolean recipeSource;

    /**
     * Any filter list, even an empty one, marks this server as an AST source.
     */
    public boolean isAstSource() {
        return astQueryFilters != null;
    }

    @Override
    public URI getUri() {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            // Wraps the checked exception so callers of the interface need not handle it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isRecipeSource() {
        // Unset counts as true; only an explicit false turns recipe sourcing off.
        return recipeSource == null || recipeSource;
    }

    /**
     * Requires isAstSource() to be true; the assert is only checked when assertions are enabled.
     */
    public String getAqlQuery(ZonedDateTime newestAst) {
        assert astQueryFilters != null;
        // Joins the filters with commas, adds a modified-after clause in ISO offset format, and
        // returns only name, repo, path and modified.
        return "items.find({" + String.join(",", astQueryFilters) +
               ",\"modified\":{\"$gt\":\"" + newestAst.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) +
               "\"}}).include(\"name\",\"repo\",\"path\",\"modified\")";
    }
}

/*
 * Contract for a server that artifacts are fetched from: basic-auth HTTP settings plus a URI form
 * and a recipe-source flag.
 */
package io.moderne.dx.config;

import java.net.URI;
import java.net.URL;

public interface ArtifactRepository extends BasicAuthHttpToolConfiguration {
    @Override
    URL getUrl();
    URI getUri();

    @Override
    String getUsername();

    @Override
    String getPassword();

    @Override
    boolean isSkipSsl();

    boolean isRecipeSource();
}
